/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null text or a null exception
 * message into the string "null" before it is logged.
 */
package ie.nordavex.extremepush.util;

import android.util.Log;

public class LogEventsUtils {

    public static void sendLogTextMessage(String tag, String text) {
        Log.d(tag, String.valueOf(text));
    }

    public static void sendLogErrorMessage(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void sendLogErrorMessage(String tag, String text) {
        Log.e(tag, String.valueOf(text));
    }
}
