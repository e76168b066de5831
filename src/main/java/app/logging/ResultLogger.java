/*
 * Receives an integer code with serializable data for each logged result.
 */
package app.logging;

import java.io.Serializable;

public interface ResultLogger {
    void log(int code, Serializable data);
}
