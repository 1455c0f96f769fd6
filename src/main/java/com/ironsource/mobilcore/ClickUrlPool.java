package com.ironsource.mobilcore;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves offers' click urls ahead of the click: follows the click url's redirects off the main
 * thread up to the url the click leads to (a market://, deep link or APK url, or the page that
 * answers), and keeps it by offer id.
 */
final class ClickUrlPool {

    /**
     * Told, on the main thread, when a click url could not be resolved.
     */
    interface DoneListener {
        void onFailed();
    }

    private static final int MAX_REDIRECTS = 10;

    private static ClickUrlPool instance;

    private final Map<String, String> results = new ConcurrentHashMap<String, String>();

    private ClickUrlPool() {
    }

    static synchronized ClickUrlPool getInstance(Context context) {
        if (instance == null) {
            instance = new ClickUrlPool();
        }
        return instance;
    }

    /**
     * The resolved url of an offer, or null while there is none.
     */
    String getResult(String key) {
        return results.get(key);
    }

    void enqueue(final Offer.OfferType offerType, final String offerId, final String clickUrl,
                 final DoneListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    results.put(offerId, resolve(offerType, clickUrl));
                } catch (Exception e) {
                    Logger.log("ClickUrlPool | failed to resolve " + clickUrl + " | " + e, 3);
                    MobileCore.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed();
                        }
                    });
                }
            }
        }).start();
    }

    private static String resolve(Offer.OfferType offerType, String url) throws IOException {
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // market:// or a deep link: no page to ask
                return url;
            }
            if (offerType == Offer.OfferType.OFFER_TYPE_APK_DOWNLOAD && OfferLauncher.isApkUrl(url)) {
                return url;
            }
            HttpURLConnection connection = WebUtils.open(url);
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    url = URI.create(url).resolve(location).toString();
                } else if (status == HttpURLConnection.HTTP_OK) {
                    return url;
                } else {
                    throw new IOException("HTTP " + status + " for " + url);
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("too many redirects for " + url);
    }
}
