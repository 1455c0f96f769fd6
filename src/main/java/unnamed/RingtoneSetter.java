package unnamed;

import android.content.Context;

public class RingtoneSetter {
    public static void set(Context context, String path, String title, int type) { } // SKELETON
}
