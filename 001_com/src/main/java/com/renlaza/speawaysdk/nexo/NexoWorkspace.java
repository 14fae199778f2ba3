/*
 * Builds Nexo folder paths beneath the server's plugins folder using only Path.resolve, so
 * nothing is created or checked on disk.
 */
package com.renlaza.speawaysdk.nexo;

import java.nio.file.Path;

/**
 * Where Nexo's folders are, relative to the given plugins folder.
 */
public final class NexoWorkspace {

    private NexoWorkspace() {
    }

    /** {@code plugins/Nexo}. */
    public static Path nexoRoot(Path pluginsDir) {
        return pluginsDir.resolve("Nexo");
    }

    /** {@code plugins/Nexo/pack/external_packs}: zips Nexo merges into its own pack. */
    public static Path externalPacks(Path pluginsDir) {
        return nexoRoot(pluginsDir).resolve("pack").resolve("external_packs");
    }

    /** {@code plugins/Nexo/pack/assets}. */
    public static Path packAssets(Path pluginsDir) {
        return nexoRoot(pluginsDir).resolve("pack").resolve("assets");
    }

    /** {@code plugins/Nexo/glyphs/renlaza}. */
    public static Path glyphsRenlaza(Path pluginsDir) {
        return nexoRoot(pluginsDir).resolve("glyphs").resolve("renlaza");
    }

    /** {@code plugins/Nexo/items/renlaza}. */
    public static Path itemsRenlaza(Path pluginsDir) {
        return nexoRoot(pluginsDir).resolve("items").resolve("renlaza");
    }
}
