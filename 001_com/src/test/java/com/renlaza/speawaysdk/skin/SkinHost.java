/*
 * Boots a PaperServer in the given directory with the SDK plug-in enabled from plugin.yml, after
 * writing a skins.yml whose Mojang profile, session and textures base URLs all point at the given
 * MojangServer, with a one-second maximum wait.
 */
package com.renlaza.speawaysdk.skin;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.plugin.java.JavaPlugin;
import standin.mojang.MojangServer;
import standin.paper.PaperServer;

/** Starts the Paper stand-in with the SDK loaded from its plugin.yml, skins.yml pointing at the Mojang stand-in. */
public final class SkinHost {
    private SkinHost() {
    }

    public static PaperServer start(Path dir, MojangServer mojang) throws Exception {
        Path data = dir.resolve("plugins/RenlazaSDK");
        Files.createDirectories(data);
        // Written before the server starts so the file is already in the plug-in's data folder
        // when the plug-in is enabled.
        Files.writeString(data.resolve("skins.yml"), "mojang:\n  max-wait-seconds: 1\n"
                + "  profile-base-url: " + mojang.url() + "\n  session-base-url: " + mojang.url()
                + "\n  textures-base-url: " + mojang.url() + "\n");
        PaperServer server = PaperServer.start(dir);
        // Loading alone does not start the plug-in; enable must follow before the server is handed
        // back.
        JavaPlugin sdk = server.loadPlugin("plugin.yml");
        server.enable(sdk);
        return server;
    }
}
