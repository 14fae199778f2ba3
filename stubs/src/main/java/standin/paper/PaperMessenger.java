// Paper stand-in server (not a real API): the in-memory server behind the org.bukkit stand-in types.
package standin.paper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Plug-in channels. Names must be namespace:name (lower case), except "BungeeCord", which stands for
 * bungeecord:main; the core's own channels (minecraft:register...) are reserved.
 */
public final class PaperMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new LinkedHashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    /** Checks the name and gives its canonical form. */
    public static String validateAndCorrectChannel(String channel) {
        if (channel == null) throw new IllegalArgumentException("Channel cannot be null");
        if (channel.equals("BungeeCord")) return "bungeecord:main";
        if (channel.length() > MAX_CHANNEL_SIZE) {
            throw new IllegalArgumentException("Channel must contain less than " + MAX_CHANNEL_SIZE + " characters (attempted " + channel.length() + ")");
        }
        if (channel.indexOf(':') == -1) {
            throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        }
        if (!channel.toLowerCase(Locale.ROOT).equals(channel)) {
            throw new IllegalArgumentException("Channel must be entirely lowercase (attempted to use " + channel + ")");
        }
        return channel;
    }

    /**
     * Only minecraft:register and minecraft:unregister count as reserved here, while Bukkit
     * reserves every channel containing minecraft except minecraft:brand.
     */
    @Override
    public boolean isReservedChannel(String channel) {
        String c = validateAndCorrectChannel(channel);
        return c.equals("minecraft:register") || c.equals("minecraft:unregister");
    }

    private void checkNotReserved(String channel) {
        if (isReservedChannel(channel)) throw new IllegalArgumentException("Channel '" + channel + "' is reserved");
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        checkNotReserved(channel);
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(validateAndCorrectChannel(channel));
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<String> set = outgoing.get(plugin);
        if (set != null) set.remove(validateAndCorrectChannel(channel));
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // There is no null check on the plug-in here or in the outgoing registration; Bukkit
        // throws IllegalArgumentException for a null plug-in.
        checkNotReserved(channel);
        if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
        Incoming registration = new Incoming(plugin, validateAndCorrectChannel(channel), listener);
        if (incoming.contains(registration)) {
            throw new IllegalArgumentException("This registration already exists");
        }
        incoming.add(registration);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, validateAndCorrectChannel(channel), listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        incoming.removeIf(r -> r.plugin.equals(plugin) && r.channel.equals(c));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.plugin.equals(plugin));
    }

    @Override
    public synchronized Set<String> getOutgoingChannels() {
        Set<String> all = new HashSet<>();
        outgoing.values().forEach(all::addAll);
        return Set.copyOf(all);
    }

    @Override
    public synchronized Set<String> getOutgoingChannels(Plugin plugin) {
        return Set.copyOf(outgoing.getOrDefault(plugin, Set.of()));
    }

    @Override
    public Set<String> getIncomingChannels() {
        Set<String> all = new HashSet<>();
        for (Incoming r : incoming) all.add(r.channel);
        return Set.copyOf(all);
    }

    @Override
    public Set<String> getIncomingChannels(Plugin plugin) {
        Set<String> all = new HashSet<>();
        for (Incoming r : incoming) if (r.plugin.equals(plugin)) all.add(r.channel);
        return Set.copyOf(all);
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(validateAndCorrectChannel(channel));
    }

    @Override
    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        String c = validateAndCorrectChannel(channel);
        for (Incoming r : incoming) if (r.plugin.equals(plugin) && r.channel.equals(c)) return true;
        return false;
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        String c = validateAndCorrectChannel(channel);
        String asGiven = c.equals("bungeecord:main") ? "BungeeCord" : c;
        for (Incoming r : incoming) {
            if (!r.channel.equals(c)) continue;
            try {
                r.listener.onPluginMessageReceived(channel.equals("BungeeCord") ? "BungeeCord" : asGiven, source, message);
            } catch (Throwable t) {
                r.plugin.getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.plugin, t);
            }
        }
    }
}
