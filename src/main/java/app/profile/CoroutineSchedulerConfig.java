/*
 * Reads the coroutine scheduler's system properties at class initialization, then creates a shared
 * result logger in mode 0, which logs failures.
 */
package app.profile;

import app.concurrent.CpuCount;
import app.concurrent.SystemProperties;

import java.util.concurrent.TimeUnit;

public abstract class CoroutineSchedulerConfig {
    public static final ProfileInstallResultLogger logger;

    static {
        SystemProperties.loadLong("kotlinx.coroutines.scheduler.resolution.ns", 100000L, 1L, Long.MAX_VALUE);
        int cpuCount = CpuCount.processorCount;
        // On a one-processor device the value passed for the core pool size becomes 2.
        if (cpuCount < 2) {
            cpuCount = 2;
        }
        SystemProperties.loadInt("kotlinx.coroutines.scheduler.core.pool.size", cpuCount, 1, Integer.MAX_VALUE);
        SystemProperties.loadInt("kotlinx.coroutines.scheduler.max.pool.size", 2097150, 1, 2097150);
        TimeUnit.SECONDS.toNanos(SystemProperties.loadLong("kotlinx.coroutines.scheduler.keep.alive.sec", 60L, 1L, Long.MAX_VALUE));
        logger = new ProfileInstallResultLogger(0);
    }
}
