package app.executor;

import app.base.BaseExecutor;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends BaseExecutor {
    public final Object lock;
    public static volatile ExecutorHolder instance;

    // Variant 1 creates a plain lock and a four-thread pool; any other variant
    // uses a new variant-1 holder as its lock.
    public ExecutorHolder(int variant) {
        super();
        switch (variant) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new NamedThreadFactory());
                return;
            default:
                // The nested holder uses variant 1, so the recursion stops after one level; it
                // also creates its own four-thread pool.
                this.lock = new ExecutorHolder(1);
        }
    }
}
