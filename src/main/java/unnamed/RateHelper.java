/*
 * Keeps a single flag in the private "rate" preferences, false until setRated is called. apply
 * writes it in the background, but hasRated in the same process sees the change at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the user has rated the app.
 */
public class RateHelper {

    private static final String PREFS = "rate";
    private static final String KEY_RATED = "rated";

    public static boolean hasRated(Context context) {
        return prefs(context).getBoolean(KEY_RATED, false);
    }

    public static void setRated(Context context) {
        prefs(context).edit().putBoolean(KEY_RATED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
