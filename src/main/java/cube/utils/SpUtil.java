/*
 * Keeps one static SharedPreferences file, private to the app, opened by init.
 */
package cube.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences; the engine hands it the Context at start-up.
 */
public class SpUtil {

    /**
     * Stays null until init runs, so getCubeToken before init throws NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("cube", Context.MODE_PRIVATE);
    }

    /**
     * The sign-in token, or "" before sign-in.
     */
    public static String getCubeToken() {
        return preferences.getString("cube_token", "");
    }
}
