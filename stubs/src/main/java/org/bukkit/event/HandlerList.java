// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, by priority. Every list made is kept for the static unregister calls. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> byPriority = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) {
            byPriority.put(p, new ArrayList<>());
        }
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> list = byPriority.get(listener.getPriority());
        if (list.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        list.add(listener);
        baked = null;
    }

    public void registerAll(java.util.Collection<RegisteredListener> listeners) {
        for (RegisteredListener l : listeners) register(l);
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (byPriority.get(listener.getPriority()).remove(listener)) baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> list : byPriority.values()) {
            changed |= list.removeIf(l -> l.getPlugin().equals(plugin));
        }
        if (changed) baked = null;
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> list : byPriority.values()) {
            changed |= list.removeIf(l -> l.getListener().equals(listener));
        }
        if (changed) baked = null;
    }

    public synchronized void bake() {
        if (baked != null) return;
        List<RegisteredListener> all = new ArrayList<>();
        for (EventPriority p : EventPriority.values()) all.addAll(byPriority.get(p));
        baked = all.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] current = baked;
        if (current == null) {
            bake();
            current = baked;
        }
        return current;
    }

    public static void unregisterAll() {
        for (HandlerList h : ALL) {
            synchronized (h) {
                for (List<RegisteredListener> list : h.byPriority.values()) list.clear();
                h.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) h.unregister(listener);
    }

    /** Every registration the plug-in has, over all events. */
    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (HandlerList h : ALL) {
            synchronized (h) {
                for (List<RegisteredListener> list : h.byPriority.values()) {
                    for (RegisteredListener l : list) {
                        if (l.getPlugin().equals(plugin)) out.add(l);
                    }
                }
            }
        }
        return out;
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        return new ArrayList<>(ALL);
    }

    /**
     * A helper that Bukkit's HandlerList does not have: it orders listeners by priority alone,
     * from LOWEST to MONITOR, which is the order bake already uses when it joins the priority
     * lists.
     */
    static Comparator<RegisteredListener> order() {
        return Comparator.comparing(RegisteredListener::getPriority);
    }
}
