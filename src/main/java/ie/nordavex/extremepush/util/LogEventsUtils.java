/*
 * Thin wrappers over android.util.Log that log text at debug level and errors at error level, with
 * the stack trace when a Throwable is given.
 */
package ie.nordavex.extremepush.util;

import android.util.Log;

public class LogEventsUtils {
    public static void sendLogTextMessage(String tag, String text) {
        Log.d(tag, text);
    }

    public static void sendLogErrorMessage(String tag, String text) {
        Log.e(tag, String.valueOf(text));
    }

    public static void sendLogErrorMessage(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
