package app.core;

// The keys of context elements.
public enum Keys {
    EXCEPTION_HANDLER
}
