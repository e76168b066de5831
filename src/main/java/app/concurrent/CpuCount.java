/*
 * Reads the number of processors available to the runtime once, when the class initializes.
 */
package app.concurrent;

public abstract class CpuCount {
    public static final int processorCount = Runtime.getRuntime().availableProcessors();
}
