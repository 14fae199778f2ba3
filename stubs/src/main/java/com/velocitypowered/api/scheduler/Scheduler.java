// Stand-in for the Velocity API type com.velocitypowered.api.scheduler.Scheduler (only the members the SDK calls).
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}
