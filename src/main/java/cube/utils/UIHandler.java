/*
 * Posts rather than runs, so the task runs later even when called from the main thread.
 */
package cube.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main looper.
 */
public class UIHandler {

    public static void run(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
