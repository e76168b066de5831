/*
 * Creates threads whose numeric suffix counts up from 1; the atomic counter keeps the names
 * distinct when threads are requested concurrently.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Gives each thread a numbered name.
public final class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ExecutorHolder-" + count.incrementAndGet());
    }
}
