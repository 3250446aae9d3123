package lib.common.base.log;

import android.util.Log;

/**
 * Stand-in for the common base library's logger, over android.util.Log.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }
}
