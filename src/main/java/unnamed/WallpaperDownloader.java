/*
 * Downloads one wallpaper url on its own thread into a ".part" file beside the target that
 * WallpaperFiles names, then renames it to the target, so the target only exists once the whole
 * body has been copied. start runs DownloadTask.download on a new thread, and cancel sets the
 * task's volatile flag, which copy checks after each read. Progress goes to the ProgressButton
 * through PageApplication.runOnUiThread, so the button is only touched on the UI thread.
 */
package unnamed;

import android.content.Context;

import com.talrevel.page.PageApplication;
import com.talrevel.page.ui.view.ProgressButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a wallpaper off the main thread into the file WallpaperFiles names, showing the
 * progress on a ProgressButton. The file appears under its name only once it is complete.
 */
public class WallpaperDownloader {

    /**
     * One download of url into the file for it. The button is held so progress can be posted to
     * it, and the context is reduced to the application context.
     */
    public static class DownloadTask {
        private final Context context;
        private final ProgressButton button;
        private final String url;
        /**
         * Written by cancel on another thread and read by the download thread between reads;
         * volatile makes the change visible there.
         */
        private volatile boolean cancelled;

        public DownloadTask(Context context, ProgressButton button, String url) {
            this.context = context.getApplicationContext();
            this.button = button;
            this.url = url;
        }

        /**
         * Leaves the button at 100 when the file was copied and renamed, and at 0 on any failure,
         * unless the task was cancelled.
         */
        private void download() {
            File target = WallpaperFiles.getFile(context, url);
            // Copying to a separate name keeps getSavedPath from reporting a half-written file as
            // saved.
            File part = new File(target.getPath() + ".part");
            boolean saved = false;
            try {
                target.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Only a 200 response is copied. The rename runs only when copy returned
                        // true, that is, when it was not cancelled.
                        saved = copy(connection.getInputStream(), connection.getContentLength(), part)
                                && part.renameTo(target);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // A failed download leaves nothing saved.
            }
            // After a successful rename the ".part" file no longer exists, so this only removes
            // what a failed or cancelled copy left behind.
            part.delete();
            // A cancelled task posts no final progress, so whatever the button shows is left as it
            // is.
            if (!cancelled) {
                showProgress(saved ? 100 : 0);
            }
        }

        /** Copies in to file, reporting progress; false when cancelled before the end. */
        private boolean copy(InputStream in, int length, File file) throws Exception {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int done = 0;
                int shown = 0;
                int n;
                // The cancel check comes after a read, so a cancel takes effect at most one buffer
                // later.
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With length 2000 and done 1000 this gives 50. A length of -1, meaning
                    // unknown, or 0 gives 0, so no progress is shown until the end. The long
                    // arithmetic keeps done times 100 from overflowing an int.
                    int percent = length > 0 ? (int) (done * 100L / length) : 0;
                    // Each percent is posted at most once, and 100 is held back so that only
                    // download shows it, once the rename has succeeded.
                    if (percent > shown && percent < 100) {
                        shown = percent;
                        showProgress(percent);
                    }
                }
                // Also catches a cancel that arrives after the last read.
                return !cancelled;
            } finally {
                out.close();
                in.close();
            }
        }

        private void showProgress(final int progress) {
            PageApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    button.setProgress(progress);
                }
            });
        }
    }

    /**
     * The task runs once per call, so calling start twice on one task would run two downloads into
     * the same ".part" file.
     */
    public static void start(final DownloadTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.download();
            }
        }, "WallpaperDownloader").start();
    }

    /** Stops a running download; its partial file is removed and nothing counts as saved. */
    public static void cancel(DownloadTask task) {
        // A null task is ignored, so callers can cancel before any download has started.
        if (task != null) {
            task.cancelled = true;
        }
    }
}
