/*
 * Holds two parallel arrays of the same length, one of values and one of tasks, indexed by slot;
 * the context argument is not stored.
 */
package app.concurrent;

import app.context.Context;
import app.core.Task;

public final class SlotPool {
    public final Object[] values;
    public final Task[] items;

    public SlotPool(Context context, int size) {
        this.values = new Object[size];
        this.items = new Task[size];
    }
}
