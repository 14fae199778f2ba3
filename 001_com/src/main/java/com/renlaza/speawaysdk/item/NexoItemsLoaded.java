/*
 * Runs a callback when Nexo's items-loaded event fires, without a compile-time dependency on Nexo.
 * subscribe looks up the event class by name through NexoItemResolver.nexoClass, checks that it is
 * a Bukkit Event, and registers an executor owned by the given plugin. When the event fires, the
 * callback runs on the server's main thread, and any RuntimeException it throws is logged rather
 * than propagated.
 */
package com.renlaza.speawaysdk.item;

import com.renlaza.speawaysdk.item.impl.NexoItemResolver;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Хук на событие {@code NexoItemsLoadedEvent}: запускает коллбэк, когда Nexo загрузил
 * свои предметы. Класс события ищется рефлексией, поэтому Nexo на сервере не обязателен.
 * Обработчик регистрируется с приоритетом {@code MONITOR}.
 */
public final class NexoItemsLoaded {

    private static final String EVENT = "com.nexomc.nexo.api.events.NexoItemsLoadedEvent";

    private NexoItemsLoaded() {
        throw new AssertionError("NexoItemsLoaded is a static utility");
    }

    /**
     * Подписать плагин на `NexoItemsLoadedEvent` с заданным коллбэком.
     * Коллбэк выполняется в основном потоке; его исключения логируются.
     *
     * @return {@code true}, если хук был установлен; {@code false}, если класс события
     *         не найден или не является событием Bukkit — коллбэк в этом случае
     *         не будет вызван
     */
    public static boolean subscribe(@NotNull Plugin renlazaSdk, @NotNull Runnable onLoaded) {
        Class<?> eventClass = NexoItemResolver.nexoClass(EVENT).orElse(null);
        // The isAssignableFrom check is what makes the unchecked cast below hold. A class that
        // exists but does not extend Event also returns false.
        if (eventClass == null || !Event.class.isAssignableFrom(eventClass)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Event> typedEvent = (Class<? extends Event>) eventClass;

        // Пустой слушатель нужен только как владелец регистрации; обработку выполняет лямбда ниже.
        Listener marker = new Listener() {};

        // Each call creates a new marker and a new registration, so subscribing twice runs the
        // callback twice per event. MONITOR makes it run after handlers of every other priority.
        Bukkit.getPluginManager().registerEvent(typedEvent, marker, EventPriority.MONITOR, (listener, rawEvent) -> {
            // Skips any event passed in that is not an instance of the resolved class.
            if (!typedEvent.isInstance(rawEvent)) {
                return;
            }
            Runnable task = () -> {
                try {
                    onLoaded.run();
                } catch (RuntimeException ex) {
                    renlazaSdk.getLogger().log(Level.WARNING, "Refresh after Nexo loaded its items failed", ex);
                }
            };
            // On the main thread the callback runs at once, inside event dispatch; from another
            // thread runTask defers it to a later server tick on the main thread.
            if (Bukkit.isPrimaryThread()) {
                task.run();
            } else {
                Bukkit.getScheduler().runTask(renlazaSdk, task);
            }
        }, renlazaSdk);
        return true;
    }
}
