package unnamed;

import android.content.Context;

import com.talrevel.page.ui.view.ProgressButton;

public class WallpaperDownloader {
    public static class DownloadTask {
        public DownloadTask(Context context, ProgressButton button, String url) { } // SKELETON
    }
    public static void start(DownloadTask task) { } // SKELETON
    public static void cancel(DownloadTask task) { } // SKELETON
}
