// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package io.papermc.paper.connection;

import net.kyori.adventure.text.Component;

/** A client connection in the configuration or game phase. */
public interface PlayerCommonConnection {
    void disconnect(Component component);
}
