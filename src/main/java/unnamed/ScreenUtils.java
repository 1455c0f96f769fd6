package unnamed;

import android.content.Context;

public class ScreenUtils {
    public static int[] getScreenSize(Context context) { return new int[]{0, 0}; } // SKELETON
}
