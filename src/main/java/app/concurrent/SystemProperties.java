package app.concurrent;

// Reads numeric settings from system properties.
public abstract class SystemProperties {
    // The property's value, or the default when it is unset; a value that is not a number or lies
    // outside min..max is refused.
    public static long loadLong(String name, long defaultValue, long min, long max) {
        String value = System.getProperty(name);
        if (value == null) return defaultValue;
        long parsed;
        try {
            parsed = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        if (parsed < min || parsed > max) {
            throw new IllegalStateException("System property '" + name + "' should be in range " + min + ".." + max + ", but is '" + parsed + "'");
        }
        return parsed;
    }

    public static int loadInt(String name, int defaultValue, int min, int max) {
        return (int) loadLong(name, defaultValue, min, max);
    }
}
