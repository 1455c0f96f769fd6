package com.ironsource.mobilcore;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The units' feeds from the ad server, by feed name, and the banner images they show.
 */
final class ConfigLoader {

    private static ConfigLoader instance;

    // one live object per feed name: loads fill it in place
    private final HashMap<String, JSONObject> feeds = new HashMap<String, JSONObject>();

    private ConfigLoader() {
    }

    static synchronized ConfigLoader getInstance() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }

    /**
     * The feed of that name: empty until its load is done, then filled, the same object throughout.
     */
    synchronized JSONObject getFeed(String feedName) {
        JSONObject feed = feeds.get(feedName);
        if (feed == null) {
            feed = new JSONObject();
            feeds.put(feedName, feed);
        }
        return feed;
    }

    /**
     * Fetches the feed off the main thread and fills getFeed(feedName) with it on the main thread.
     */
    void load(final String feedName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject loaded = new JSONObject(WebUtils.httpGet(WebUtils.getServerUrl() + "/feed?name=" + feedName));
                    MobileCore.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            fill(getFeed(feedName), loaded);
                        }
                    });
                } catch (Exception e) {
                    ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                            .setException(e, "ConfigLoader ## load ## " + feedName).send();
                }
            }
        }).start();
    }

    /**
     * Downloads the image ("banner" url) of each of the feed's ads off the main thread and notes
     * its file in the ad ("banner_file"). The feed then becomes the content of the feed it names
     * ("name"), so getFeed shows the ads whose banners are loaded. The callback hears on the main
     * thread whether every banner came.
     */
    void loadBanners(final JSONObject feed, final WebUtils.LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded = true;
                File folder = new File(MobileCore.getAppContext().getCacheDir(), "banners");
                folder.mkdirs();
                JSONArray ads = feed.optJSONArray("ads");
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    JSONObject ad = ads.optJSONObject(i);
                    String url = ad.optString("banner");
                    if (url.length() == 0) {
                        continue;
                    }
                    File banner = new File(folder, Integer.toHexString(url.hashCode()));
                    try {
                        if (!banner.exists()) {
                            WebUtils.downloadFile(url, banner);
                        }
                        ad.put("banner_file", banner.getAbsolutePath());
                    } catch (Exception e) {
                        loaded = false;
                        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                                .setException(e, "ConfigLoader ## loadBanners ## " + url).send();
                    }
                }
                final boolean allLoaded = loaded;
                MobileCore.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (allLoaded && feed.has("name")) {
                            fill(getFeed(feed.optString("name")), feed);
                        }
                        callback.onLoaded(allLoaded);
                    }
                });
            }
        }).start();
    }

    // Replaces the live feed's content with the loaded one's.
    private static void fill(JSONObject live, JSONObject loaded) {
        try {
            JSONArray old = live.names();
            for (int i = 0; old != null && i < old.length(); i++) {
                live.remove(old.getString(i));
            }
            JSONArray names = loaded.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                live.put(names.getString(i), loaded.get(names.getString(i)));
            }
        } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setException(e, "ConfigLoader ## fill").send();
        }
    }
}
