/*
 * Runs one kind of action named in a config, such as EFFECT, for a player with the action's
 * payload text; problems with the payload go to the context as warnings.
 */
package com.renlaza.speawaysdk.action;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface ConfigActionHandler {

    @NotNull String identifier();

    void execute(@NotNull Player player, @NotNull String payload, @NotNull ActionExecutionContext context);
}
