/*
 * Re-verifies a license at a fixed interval on its own daemon thread, for Paper and Velocity
 * alike. Each run waits for verify, passes a result that is not valid to the failure consumer and
 * then runs the post-verify hook. stop ends the runs.
 */
package com.renlaza.speawaysdk.license;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodic license verification.
 */
public final class LicenseVerifyScheduler {

    public static final Duration DEFAULT_INTERVAL = Duration.ofHours(1);

    private static final Logger LOG = Logger.getLogger(LicenseVerifyScheduler.class.getName());

    private final LicenseManager manager;
    private final Duration interval;
    private final Consumer<LicenseResult> onFailure;
    private volatile Runnable postVerifyHook;
    private ScheduledExecutorService executor;

    public LicenseVerifyScheduler(LicenseManager manager, Duration interval, Consumer<LicenseResult> onFailure) {
        this.manager = Objects.requireNonNull(manager, "manager");
        this.interval = Objects.requireNonNull(interval, "interval");
        this.onFailure = Objects.requireNonNull(onFailure, "onFailure");
    }

    public void setPostVerifyHook(Runnable hook) {
        this.postVerifyHook = hook;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "License verify");
            t.setDaemon(true);
            return t;
        });
        long millis = interval.toMillis();
        executor.scheduleWithFixedDelay(this::runOnce, millis, millis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void runOnce() {
        try {
            LicenseResult result = manager.verify().join();
            if (!result.valid()) {
                onFailure.accept(result);
            }
            Runnable hook = postVerifyHook;
            if (hook != null) {
                hook.run();
            }
        } catch (RuntimeException e) {
            // A failed run must not end the schedule.
            LOG.log(Level.WARNING, "[License] Periodic verify failed: " + e.getMessage(), e);
        }
    }
}
