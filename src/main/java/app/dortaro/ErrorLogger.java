package app.dortaro;

import android.util.Log;

/**
 * Writes the app's log lines to Logcat when logging is on.
 */
public class ErrorLogger {

    private static final String DEFAULT_TAG = "charge";

    public static void log(String tag, String msg, boolean on) {
        if (on) {
            Log.d(tag.equals("") ? DEFAULT_TAG : tag, msg);
        }
    }

    public static void logException(String tag, String msg, Exception e, boolean on) {
        if (on) {
            Log.e(tag.equals("") ? DEFAULT_TAG : tag, msg, e);
        }
    }
}
