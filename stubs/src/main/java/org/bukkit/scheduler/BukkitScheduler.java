// Paper/Bukkit stand-in (not the real API): written from the SDK's calls; behaviour lives in standin.paper.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread at tick boundaries (sync) or on worker threads (async). Delays and
 * periods are in ticks; a task scheduled with delay 0 runs at the next tick.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task) throws IllegalArgumentException;
    void runTask(Plugin plugin, Consumer<? super BukkitTask> task) throws IllegalArgumentException;
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) throws IllegalArgumentException;
    void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) throws IllegalArgumentException;
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;
    void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) throws IllegalArgumentException;
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) throws IllegalArgumentException;
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException;
    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) throws IllegalArgumentException;
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException;
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
    boolean isCurrentlyRunning(int taskId);
    boolean isQueued(int taskId);
    List<BukkitTask> getPendingTasks();
}
