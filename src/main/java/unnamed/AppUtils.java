package unnamed;

import android.content.Context;

public class AppUtils {
    public static boolean shouldAskRate(Context context) { return false; } // SKELETON
    public static void openUrl(Context context, String url) { } // SKELETON
}
