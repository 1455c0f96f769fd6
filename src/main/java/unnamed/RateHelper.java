package unnamed;

import android.content.Context;

public class RateHelper {
    public static boolean hasRated(Context context) { return false; } // SKELETON
}
