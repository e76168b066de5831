/*
 * Forwards exceptions to the platform's uncaught-exception pre-handler, but only on API levels 26
 * and 27. The pre-handler getter is found by reflection on the first call, and the result is
 * cached in a volatile field so later calls skip the lookup.
 */
package app.handler;

import app.context.Context;
import app.context.ContextElement;
import app.context.ExceptionHandler;
import app.core.Keys;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class AndroidExceptionHandler extends ContextElement implements ExceptionHandler {
    /**
     * Holding this object means the lookup has not run yet; after the lookup it holds the found
     * Method, or null when none was usable, so a failed lookup is never retried.
     */
    private volatile Object _preHandler = this;

    public AndroidExceptionHandler() {
        super(Keys.EXCEPTION_HANDLER);
    }

    // On API 26-27 the exception is forwarded to the platform's uncaught-exception pre-handler,
    // looked up once by reflection and cached in _preHandler.
    public void handleException(final Context context, final Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        int sdkVersion = Build.VERSION.SDK_INT;
        // O is 26 and P is 28, so the range is 26 and 27 only; on any other level the method does
        // nothing.
        if (Build.VERSION_CODES.O <= sdkVersion && sdkVersion < Build.VERSION_CODES.P) {
            Object preHandler = this._preHandler;
            Method method;
            if (preHandler != this) {
                method = (Method) preHandler;
            } else {
                Method newMethod;
                try {
                    newMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // The method is invoked with a null receiver, so only a public static method
                    // is accepted.
                    if (!Modifier.isPublic(newMethod.getModifiers()) || !Modifier.isStatic(newMethod.getModifiers())) {
                        newMethod = null;
                    }
                } catch (Throwable ignored) {
                    newMethod = null;
                }
                method = newMethod;
                this._preHandler = newMethod;
            }

            Object uncaughtExceptionPreHandler = null;
            if (method != null) {
                // Exceptions thrown by the invoked getter reach the caller through the declared
                // throws clause.
                uncaughtExceptionPreHandler = method.invoke(null);
            }

            // The instanceof test also covers a null result, so a missing pre-handler ends the
            // call quietly.
            Thread.UncaughtExceptionHandler handler = uncaughtExceptionPreHandler instanceof Thread.UncaughtExceptionHandler
                    ? (Thread.UncaughtExceptionHandler) uncaughtExceptionPreHandler
                    : null;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
