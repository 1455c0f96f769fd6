package unnamed;

import android.content.Context;

public class WallpaperFiles {
    public static String getSavedPath(Context context, String url) { return null; } // SKELETON
}
