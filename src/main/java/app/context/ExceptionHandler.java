/*
 * Receives a throwable with its context; implementations may throw ReflectiveOperationException.
 */
package app.context;

public interface ExceptionHandler {
    void handleException(Context context, Throwable throwable) throws ReflectiveOperationException;
}
