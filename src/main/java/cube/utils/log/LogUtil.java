/*
 * Forwards to android.util.Log at info and error level; the overloads without a tag use the fixed
 * TAG.
 */
package cube.utils.log;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "cube";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
