package com.renlaza.speawaysdk.kit;

import com.renlaza.speawaysdk.hotbar.HotbarProfileManager;
import com.renlaza.speawaysdk.hotbar.impl.SimpleHotbarProfileManager;
import com.renlaza.speawaysdk.kit.impl.SimpleInventoryKitEditor;
import com.renlaza.speawaysdk.setup.SetupSession;
import com.renlaza.speawaysdk.setup.SetupSessionManager;
import com.renlaza.speawaysdk.setup.SetupSessions;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;
import standin.paper.PaperServer;

/** The consumer plug-in of the kit, hotbar and setup tests: builds the SDK's editor, hotbar manager and setup manager and wires their events, as a plug-in would. */
public final class KitConsumer extends JavaPlugin implements Listener {
    public InventoryKitEditor editor;
    public HotbarProfileManager hotbar;
    public SetupSessionManager<SetupSession> setup;
    /** What handleInteract returned, one entry per PlayerInteractEvent. */
    public final List<Boolean> handled = new CopyOnWriteArrayList<>();

    /** Starts the Paper stand-in in the folder with this plug-in loaded and enabled. */
    public static KitConsumer start(Path dir) {
        PaperServer server = PaperServer.start(dir);
        KitConsumer consumer = (KitConsumer) server.loadPlugin("kit/consumer.yml");
        server.enablePlugins();
        return consumer;
    }

    @Override
    public void onEnable() {
        editor = new SimpleInventoryKitEditor();
        getServer().getPluginManager().registerEvents(new InventoryKitEditorListener(editor), this);
        hotbar = new SimpleHotbarProfileManager();
        getServer().getPluginManager().registerEvents(this, this);
        setup = SetupSessions.createDefaultManager(this);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        handled.add(hotbar.handleInteract(event));
    }
}
