package app.context;

import app.core.Keys;

// A part of a context, found under its key.
public abstract class ContextElement implements Context {
    public final Keys key;

    protected ContextElement(Keys key) {
        this.key = key;
    }
}
