// Stand-in for the Velocity API type com.velocitypowered.api.scheduler.ScheduledTask (only the members the SDK calls).
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
