package app.context;

// A context that tasks and handlers run in.
public interface Context {
}
