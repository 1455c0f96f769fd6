package unnamed;

import android.content.Context;

public class RecommendHelper {
    public static void reportShow(Context context, RecommendApp app, String from, String packageName) { } // SKELETON
    public static void loadIcon(Context context, String url, BitmapLoader.Callback callback) { } // SKELETON
    public static void open(Context context, RecommendApp app, String from, String packageName, boolean b) { } // SKELETON
}
