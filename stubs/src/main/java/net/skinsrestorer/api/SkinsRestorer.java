// SkinsRestorer stand-in (not the real plug-in): the API object the provider hands out.
package net.skinsrestorer.api;

import net.skinsrestorer.api.storage.PlayerStorage;

public interface SkinsRestorer {
    PlayerStorage getPlayerStorage();
}
