/*
 * Fetches and decodes an image on a new thread for each call, then calls exactly one of the
 * callback's two methods from that thread. A caller that touches views must therefore switch to
 * the main thread itself.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a bitmap from a url off the main thread. The callback runs on the loading thread.
 */
public class BitmapLoader {

    public interface Callback {
        void onFailed(String url);

        void onLoaded(String url, Bitmap bitmap);
    }

    public static void load(final String url, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Any answer but 200 OK leaves bitmap null, which is reported as a
                        // failure.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream in = connection.getInputStream();
                            bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // A failed connection, read or close ends here as onFailed, and a bitmap
                    // already decoded before close threw is dropped.
                    bitmap = null;
                }
                if (bitmap != null) {
                    callback.onLoaded(url, bitmap);
                } else {
                    callback.onFailed(url);
                }
            }
        }, "BitmapLoader").start();
    }
}
