package app.core;

// A unit of work held in a SlotPool.
public interface Task {
}
