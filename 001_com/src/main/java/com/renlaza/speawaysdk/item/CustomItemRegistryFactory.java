/*
 * Chooses one CustomItemRegistry for the whole process by probing which item plugins' API classes
 * can be loaded, then caches it. create checks the volatile cache without locking; on a miss it
 * takes the class lock, checks again, and runs detect once, so every caller gets the same
 * instance. detect combines Nexo availability from NexoItemResolver with a Class.forName probe for
 * ItemsAdder and maps the four combinations to a multi-provider, single-provider or no-op
 * registry.
 */
package com.renlaza.speawaysdk.item;

import com.renlaza.speawaysdk.item.impl.ItemsAdderItemProvider;
import com.renlaza.speawaysdk.item.impl.MultiProviderRegistry;
import com.renlaza.speawaysdk.item.impl.NexoItemProvider;
import com.renlaza.speawaysdk.item.impl.NexoItemResolver;
import com.renlaza.speawaysdk.item.impl.NoopCustomItemRegistry;

import java.util.logging.Logger;

/**
 * Инфраструктурная фабрика: один раз детектит наличие API Nexo/ItemsAdder/обоих
 * и возвращает соответствующую реализацию {@link CustomItemRegistry}.
 *
 * <p>Результат кеширован: реализация определяется лениво при первом вызове
 * {@link #create(Logger)}.
 */
public final class CustomItemRegistryFactory {

    /**
     * Volatile so that a registry set inside the synchronized block is seen fully built by threads
     * reading it on the unlocked fast path.
     */
    private static volatile CustomItemRegistry cached;

    private CustomItemRegistryFactory() {
        // Утилитарный класс
    }

    /**
     * Возвращает провайдер кастомных предметов, актуальный для текущего сервера.
     * Идемпотентно и потокобезопасно: вызов после первого разрешения возвращает
     * кешированную реализацию.
     *
     * @param logger логгер для записи сообщений о выборе провайдера
     * @return активный {@link CustomItemRegistry}
     */
    public static CustomItemRegistry create(Logger logger) {
        // Reading into a local means the null check and the return use one read of the volatile
        // field.
        CustomItemRegistry local = cached;
        if (local != null) {
            return local;
        }
        synchronized (CustomItemRegistryFactory.class) {
            // Another thread may have finished detect while this one waited for the lock. Without
            // this second check detect would run again, and callers could end up holding different
            // instances.
            if (cached != null) {
                return cached;
            }
            // Only the logger from the first resolving call is ever used; loggers passed on later
            // calls are ignored.
            cached = detect(logger);
            return cached;
        }
    }

    private static CustomItemRegistry detect(Logger logger) {
        boolean nexo = NexoItemResolver.isNexoAvailable();
        boolean itemsAdder = isClassAvailable("dev.lone.itemsadder.api.CustomStack");

        // The combined case must be tested first, or the Nexo-only branch would win. For example,
        // nexo=true and itemsAdder=true gives a MultiProviderRegistry with the Nexo provider
        // listed first.
        if (nexo && itemsAdder) {
            logger.fine("Both Nexo and ItemsAdder detected. Using multi-provider registry.");
            return new MultiProviderRegistry(new NexoItemProvider(), new ItemsAdderItemProvider());
        }
        if (nexo) {
            logger.fine("Nexo detected. Using Nexo item provider.");
            return new NexoItemProvider();
        }
        if (itemsAdder) {
            logger.fine("ItemsAdder detected. Using ItemsAdder item provider.");
            return new ItemsAdderItemProvider();
        }

        logger.fine("No custom item provider detected. Using no-op registry.");
        return new NoopCustomItemRegistry();
    }

    /**
     * Class.forName also initializes the class. Only ClassNotFoundException becomes false; other
     * errors during loading or initialization propagate out of create.
     */
    private static boolean isClassAvailable(String fqn) {
        try {
            Class.forName(fqn);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
