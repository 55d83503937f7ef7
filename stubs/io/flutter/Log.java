/* Stand-in for the Flutter embedding (not served): log level holder, nothing more. */
package io.flutter;

public final class Log {
    /** Same value as android.util.Log.VERBOSE. */
    public static final int VERBOSE = 2;

    private static int logLevel = android.util.Log.DEBUG;

    private Log() {}

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
