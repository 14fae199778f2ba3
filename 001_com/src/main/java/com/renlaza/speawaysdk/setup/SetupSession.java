/*
 * Setup session contract: supplies its timeout and an optional hook on expiry.
 */
package com.renlaza.speawaysdk.setup;

import java.time.Duration;

import org.bukkit.entity.Player;

/**
 * 开发者实现：一个会话。
 */
public interface SetupSession {

    Duration timeout(int key);

    default void onTimeout(Player player, int key) {
    }

}
