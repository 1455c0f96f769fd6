package unnamed;

import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    public static void start(Context context, Intent intent) { } // SKELETON
}
