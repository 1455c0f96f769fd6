package com.ironsource.mobilcore;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the scripts of the SDK's pages, which do not run under Robolectric: it calls the
 * page's bridge (the object the SDK put on the WebView under ScriptHost.JS_NAME) by method name and
 * argument count, as a page's script does, with what the stand-in server serves and nothing more.
 * As the WebView does, it reaches only the bridge's methods marked @JavascriptInterface.
 *
 * Flow page ({server}/flow?unit=..., its settings in its script tag id="flow"): runFlow.
 * Ad page (the offer page of a trigger's feed): openPage, showOffers, clickOffer, prepareVideo,
 * and call for the page's other calls (mraidClose, playVideo, closeVideo, getClickUrl ...).
 * The WebView's own part, loading the page, is load: the page comes from the stand-in, and a page
 * that cannot load goes to the view's WebViewClient.onReceivedError, as the WebView would report it.
 * Call these on the main thread, then idle the main looper for the work the SDK posts.
 */
public final class AdPageScript {

    private AdPageScript() {
    }

    /** The unit's flow web view (SessionManager's), once the unit loads; null before. */
    public static WebView flowView(MobileCore.AD_UNITS unit) {
        return (WebView) ((Map<?, ?>) field(SessionManager.getInstance(), "flows")).get(unit);
    }

    /** The ad page web view of the unit's trigger (the interstitial's), or the stickee's offer page. */
    public static WebView offerView(MobileCore.AD_UNITS unit, String trigger) {
        if (unit == MobileCore.AD_UNITS.STICKEEZ) {
            return (WebView) field(StickeezManager.getInstance(), "webView2");
        }
        return ((OfferwallLoader) field(InterstitialManager.getInstance(), "offerwallLoader")).find(trigger);
    }

    /**
     * The WebView's part: loads the page the view was last told to load from the stand-in and tells
     * the view's client. Returns the page, or null when it did not load.
     */
    public static String load(WebView view) {
        ShadowWebView shadow = Shadows.shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        if (client != null) {
            client.onPageStarted(view, url, null);
        }
        String page = null;
        try {
            page = get(url);
        } catch (IOException e) {
            if (client != null) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()), url);
            }
        }
        if (client != null) {
            client.onPageFinished(view, url);
        }
        return page;
    }

    /**
     * The flow page: loads, asks for the triggers to fetch, hands the flow's settings on, then fetches
     * each trigger's feed ({feed_url}&trigger=T) and hands it on: a page fetch that fails ends the flow
     * with reportFeedRequestError; no feed for the trigger (404) is onTriggerNotReady; a feed marked
     * "status":"disabled" is onTriggerDisabled; a feed of another trigger is onWrongTrigger. A feed is
     * handed to onFeedData (flow, flow_name, feed) where the bridge has it, else onFlowChanged (flow,
     * flow_name), then cacheFeed, then onLoadFeedFlow with the trigger's ad page ({server}/offer?feed=F&trigger=T)
     * where the bridge has it; then its ads go to openReportOffers.
     */
    public static void runFlow(WebView flowView) {
        String page = load(flowView);
        if (page == null) {
            return;
        }
        try {
            String open = "<script id=\"flow\" type=\"application/json\">";
            int start = page.indexOf(open) + open.length();
            JSONObject flow = new JSONObject(page.substring(start, page.indexOf("</script>", start)));
            Object bridge = bridge(flowView);
            String feedUrl = flow.getString("feed_url");
            String server = feedUrl.substring(0, feedUrl.indexOf("/feed?"));
            String feedName = flow.getString("feed");
            String flowType = flow.getString("flow");
            String flowName = flow.getString("flow_name");

            JSONArray triggers = new JSONObject(unquote((String) call(bridge, "getTriggers"))).getJSONArray("triggers");
            call(bridge, "onConfigReceived", flow.getLong("refresh_rate"), flow.getInt("refresh_cap"),
                    flow.getDouble("refresh_rate_multiplier"), flow.getBoolean("pause_on_tap"));
            for (int i = 0; i < triggers.length(); i++) {
                String trigger = triggers.getString(i);
                String text;
                try {
                    text = get(feedUrl + "&trigger=" + encode(trigger));
                } catch (NotFound e) {
                    call(bridge, "onTriggerNotReady", trigger);
                    continue;
                } catch (IOException e) {
                    call(bridge, "reportFeedRequestError");
                    return;
                }
                JSONObject feed = new JSONObject(text);
                if ("disabled".equals(feed.optString("status"))) {
                    call(bridge, "onTriggerDisabled", trigger);
                    continue;
                }
                if (!trigger.equals(feed.optString("trigger", trigger))) {
                    call(bridge, "onWrongTrigger", trigger, feed.getString("trigger"));
                    continue;
                }
                if (has(bridge, "onFeedData")) {
                    call(bridge, "onFeedData", flowType, flowName, text);
                } else {
                    call(bridge, "onFlowChanged", flowType, flowName);
                    call(bridge, "cacheFeed", text, trigger);
                    if (has(bridge, "onLoadFeedFlow")) {
                        call(bridge, "onLoadFeedFlow", server + "/offer?feed=" + encode(feedName) + "&trigger="
                                + encode(trigger), flowType, trigger);
                    }
                }
                call(bridge, "openReportOffers", trigger, feed.optJSONArray("ads").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException("flow page or feed is not as the stand-in serves it", e);
        }
    }

    /**
     * The ad page: loads; once loaded its script reads its offers (getOfferwallJson, else
     * getFallbackOfferwallJson) and says ready(true). Returns whether it loaded.
     */
    public static boolean openPage(WebView adView) {
        if (load(adView) == null) {
            return false;
        }
        Object bridge = bridge(adView);
        String offers = (String) call(bridge, "getOfferwallJson");
        if (offers == null || offers.isEmpty()) {
            call(bridge, "getFallbackOfferwallJson");
        }
        call(bridge, "ready", true);
        return true;
    }

    /** The shown ad page reports the impression of each of its offers. */
    public static void showOffers(WebView adView) {
        Object bridge = bridge(adView);
        JSONArray ads = ads(bridge);
        for (int i = 0; i < ads.length(); i++) {
            call(bridge, "reportImpressions", ads.optJSONObject(i).toString());
        }
    }

    /** The user taps the page's offer at index; closeAfter: the page asks to close after it. */
    public static void clickOffer(WebView adView, int index, boolean closeAfter) {
        Object bridge = bridge(adView);
        call(bridge, "handleClickedOffer", ads(bridge).optJSONObject(index).toString(), closeAfter);
    }

    /**
     * The page asks for its offers' videos (each ad's "video" url) to be downloaded; the SDK then
     * runs the page's function onVideoReady(true|false).
     */
    public static void prepareVideo(WebView adView) {
        Object bridge = bridge(adView);
        JSONArray ads = ads(bridge);
        JSONArray videos = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            if (ads.optJSONObject(i).has("video")) {
                videos.put(ads.optJSONObject(i).optString("video"));
            }
        }
        try {
            call(bridge, "prepareVideo", new JSONObject().put("data", videos).put("preparedCallback", "onVideoReady").toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Any call of a page's script on the view's bridge, by method name and argument count. */
    public static Object call(WebView view, String method, Object... args) {
        return call(bridge(view), method, args);
    }

    private static Object bridge(WebView view) {
        Object bridge = Shadows.shadowOf(view).getJavascriptInterface(ScriptHost.JS_NAME);
        if (bridge == null) {
            throw new IllegalStateException("no " + ScriptHost.JS_NAME + " on " + view);
        }
        return bridge;
    }

    private static JSONArray ads(Object bridge) {
        try {
            return new JSONObject((String) call(bridge, "getOfferwallJson")).getJSONArray("ads");
        } catch (JSONException e) {
            throw new IllegalStateException("the page has no offers", e);
        }
    }

    private static Object call(Object bridge, String name, Object... args) {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name + " failed", e);
                }
            }
        }
        throw new IllegalStateException("the bridge has no script method " + name + " of " + args.length + " arguments");
    }

    private static boolean has(Object bridge, String name) {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // A value the bridge returns as a script literal, '...'.
    private static String unquote(String value) {
        return value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1) : value;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class NotFound extends IOException {
        NotFound(String url) {
            super("404 " + url);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status == 404) {
                throw new NotFound(url);
            }
            if (status != 200) {
                throw new IOException(status + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
