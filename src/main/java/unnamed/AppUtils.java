package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppUtils {

    private static final String PREFS = "app";
    private static final String KEY_RATE_ASKS = "rate_asks";
    /** A rating is due from this ask on, for example at the second ringtone set. */
    private static final int RATE_DUE_AT = 2;

    /**
     * Counts this ask and tells whether a rating is due: the first ask is too early, every later
     * one is due.
     */
    public static boolean shouldAskRate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int asks = prefs.getInt(KEY_RATE_ASKS, 0) + 1;
        prefs.edit().putInt(KEY_RATE_ASKS, asks).apply();
        return asks >= RATE_DUE_AT;
    }

    /** Opens url in the app that views it, for example a store page in the store app. */
    public static void openUrl(Context context, String url) {
        ActivityLauncher.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
