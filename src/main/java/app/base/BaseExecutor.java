package app.base;

// The base of the app's executor holders.
public abstract class BaseExecutor {
}
