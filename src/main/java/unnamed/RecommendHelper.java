package unnamed;

import android.content.Context;
import android.net.Uri;

import com.talrevel.page.newyear.R;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What the recommend screen does with one recommended app: reports that it was shown, loads its
 * icon and opens it.
 */
public class RecommendHelper {

    /** Sends the backend, off the main thread, the report that app was shown on screen from. */
    public static void reportShow(Context context, RecommendApp app, String from, String packageName) {
        final String url = Uri.parse(context.getString(R.string.server_url)).buildUpon()
                .appendPath("app").appendPath("report")
                .appendQueryParameter("type", "show")
                .appendQueryParameter("from", from)
                .appendQueryParameter("pkg", packageName)
                .appendQueryParameter("info", app.getReportInfo()).build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // A lost report is not retried.
                }
            }
        }, "RecommendReport").start();
    }

    /** Loads the icon at url; callback runs on the loading thread. */
    public static void loadIcon(Context context, String url, BitmapLoader.Callback callback) {
        BitmapLoader.load(url, callback);
    }

    /** Opens the app's url: its store page or its web page. */
    public static void open(Context context, RecommendApp app, String from, String packageName, boolean b) {
        AppUtils.openUrl(context, app.getUrl());
    }
}
