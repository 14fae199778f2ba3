// Stand-in host runtime (not a real API): the Velocity stand-in's event manager; @Subscribe dispatch by parameter type on one event thread.
package standin.velocity;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Events implements EventManager {
    private static final Logger LOG = Logger.getLogger("Velocity");

    private record Handler(Object plugin, Object listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Velocity Event Executor");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void register(Object plugin, Object listener) {
        Set<String> seen = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class) && !m.isSynthetic() && m.getParameterCount() == 1
                        && seen.add(m.getName() + '(' + m.getParameterTypes()[0].getName())) {
                    m.setAccessible(true);
                    handlers.add(new Handler(plugin, listener, m));
                }
            }
        }
    }

    @Override
    public void unregisterListener(Object plugin, Object listener) {
        handlers.removeIf(h -> h.plugin == plugin && h.listener == listener);
    }

    /** Runs the event's handlers on the event thread; the future completes with the event afterwards. */
    public <E> CompletableFuture<E> fire(E event) {
        return fire(event, null);
    }

    /** As {@link #fire(Object)}, but only handlers registered by {@code onlyPlugin} (null = all). */
    <E> CompletableFuture<E> fire(E event, Object onlyPlugin) {
        CompletableFuture<E> done = new CompletableFuture<>();
        pending.incrementAndGet();
        try {
            executor.execute(() -> {
                try {
                    dispatch(event, onlyPlugin);
                    done.complete(event);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                } finally {
                    pending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException stopped) {
            pending.decrementAndGet();
            done.complete(event);
        }
        return done;
    }

    private void dispatch(Object event, Object onlyPlugin) {
        // Handlers run in the order they were registered, ignoring any @Subscribe order, and all
        // on the one event thread; Velocity sorts handlers by their post order and can run them on
        // several threads.
        for (Handler h : handlers) {
            if ((onlyPlugin != null && h.plugin != onlyPlugin) || !h.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                LOG.log(Level.SEVERE, "Couldn't pass " + event.getClass().getSimpleName() + " to "
                        + h.listener.getClass().getName(), cause);
            }
        }
    }

    boolean busy() {
        return pending.get() > 0;
    }

    void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
    }
}
