package unnamed;

import android.content.Context;
import android.net.Uri;

import com.talrevel.page.newyear.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the recommended apps fetched from the backend, so that the recommend screen finds them
 * when it opens next.
 */
public class RecommendManager {
    private static final RecommendManager INSTANCE = new RecommendManager();

    private volatile List<RecommendApp> apps;

    public static RecommendManager getInstance() {
        return INSTANCE;
    }

    /** The apps of the last load that succeeded; null before any. */
    public List getApps() {
        return apps;
    }

    /** Fetches the list off the main thread and keeps it; a failed fetch keeps the old list. */
    public void load(Context context) {
        final String url = Uri.parse(context.getString(R.string.server_url)).buildUpon()
                .appendPath("app").appendPath("recommend")
                .appendQueryParameter("pkg", context.getPackageName()).build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray array = new JSONArray(Http.getText(url));
                    List<RecommendApp> loaded = new ArrayList<RecommendApp>();
                    for (int i = 0; i < array.length(); i++) {
                        loaded.add(new RecommendApp(array.getJSONObject(i)));
                    }
                    apps = loaded;
                } catch (Exception e) {
                    // Keep the old list.
                }
            }
        }, "RecommendManager").start();
    }
}
