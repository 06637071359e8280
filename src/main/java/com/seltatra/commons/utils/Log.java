/*
 * d formats with String.format before logging, so args are formatted even when debug output is
 * filtered out; w passes message and throwable straight through.
 */
package com.seltatra.commons.utils;

/**
 * Writes to android.util.Log.
 */
public class Log {
    /**
     * Formats the message with its args, as String.format does.
     */
    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }
}
