// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.audience.Audience;

/** A connection in the configuration phase: a profile and an audience, no player yet. */
public interface PlayerConfigurationConnection extends PlayerCommonConnection {
    PlayerProfile getProfile();
    Audience getAudience();
}
