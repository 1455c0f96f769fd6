package com.ironsource.mobilcore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's shared helpers: the ad server's address and HTTP, preferences and the report-once
 * bookkeeping of the API methods, names for logs and reports, offer fields, web views and device
 * facts.
 */
final class WebUtils {

    private static final String SERVER_URL_KEY = "com.ironsource.mobilcore.SERVER_URL";
    private static final String SDK_PREFS = "mobilecore_sdk";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final String PLAY_STORE_APPS = "play.google.com/store/apps/";

    private static String serverUrl;

    // set by the app's plugin or mediation layer; every report carries them
    static volatile String plugin;
    static volatile String mediation;

    private WebUtils() {
    }

    /**
     * Told once whether a load finished well.
     */
    abstract static class LoadCallback {
        public abstract void onLoaded(boolean loaded);
    }

    /**
     * Told once when all the files of a batch are done, and whether all of them arrived.
     */
    interface CompletionListener {
        void onAllComplete(boolean success);
    }

    // ---- the ad server

    /**
     * The ad server's base address from the app's manifest meta-data, read once. Null while the
     * SDK has no context.
     */
    static synchronized String getServerUrl() {
        Context context = MobileCore.getAppContext();
        if (serverUrl == null && context != null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    serverUrl = info.metaData.getString(SERVER_URL_KEY);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (serverUrl == null) {
                Logger.log("mobileCore SDK: the manifest has no meta-data " + SERVER_URL_KEY, 1);
            }
        }
        return serverUrl;
    }

    /**
     * The body of a 200 answer; any other answer throws.
     */
    static String httpGet(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        get(url, out);
        return out.toString("UTF-8");
    }

    /**
     * Posts a JSON body; an answer other than 2xx throws.
     */
    static void httpPost(String url, String body) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " for " + url);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes a 200 answer's body to dest through a temporary file beside it, so a failed download
     * leaves no file at dest.
     */
    static void downloadFile(String url, File dest) throws IOException {
        File temp = new File(dest.getPath() + ".tmp");
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                get(url, out);
            } finally {
                out.close();
            }
            if (!temp.renameTo(dest)) {
                throw new IOException("could not move " + temp + " to " + dest);
            }
            done = true;
        } finally {
            if (!done) {
                temp.delete();
            }
        }
    }

    // Copies a 200 answer's body to out; any other answer throws.
    private static void get(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A connection to url with the SDK's connect and read timeouts.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    static void setPlugin(String name) {
        plugin = name;
    }

    static void setMediation(String name) {
        mediation = name;
    }

    // ---- preferences and the API methods' usage reports

    /**
     * The SDK's own preferences.
     */
    static SharedPreferences getPrefs() {
        return getPrefs(MobileCore.getAppContext(), SDK_PREFS);
    }

    static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The app's default preferences.
     */
    static SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(MobileCore.getAppContext());
    }

    /**
     * Whether an API method may run: true for MobileCore's public methods.
     */
    static boolean isTracked(Method method) {
        return method.getDeclaringClass() == MobileCore.class && Modifier.isPublic(method.getModifiers());
    }

    static boolean isReported(Method method) {
        return isReported(method, null);
    }

    /**
     * Whether the method's usage report was sent, in this or an earlier process; a tag keeps one
     * mark per tag (for example per ad unit).
     */
    static boolean isReported(Method method, Object[] tag) {
        return getPrefs().getBoolean(reportedKey(method, tag), false);
    }

    static void markReported(Method method) {
        markReported(method, null);
    }

    static void markReported(Method method, Object[] tag) {
        getPrefs().edit().putBoolean(reportedKey(method, tag), true).commit();
    }

    /**
     * The usage report of an API method: its ad unit (or "ad_unit_general") and name in "params".
     */
    static ReportBuilder startMethodReport(String unitTag, Method method) {
        return ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_USAGE).put("ad_unit", unitTag)
                .put("method", method.getName());
    }

    /**
     * For example "reported:loadAdUnit(AD_UNITS,AD_UNIT_TRIGGER[])#ad_unit_interstitial".
     */
    private static String reportedKey(Method method, Object[] tag) {
        StringBuilder key = new StringBuilder("reported:").append(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            key.append(i == 0 ? "" : ",").append(types[i].getSimpleName());
        }
        key.append(')');
        if (tag != null) {
            for (Object part : tag) {
                key.append('#').append(part);
            }
        }
        return key.toString();
    }

    // ---- names

    static String triggerName(MobileCore.AD_UNIT_TRIGGER trigger) {
        return trigger == null ? "null" : trigger.value();
    }

    /**
     * For example "APP_START, MAIN_MENU".
     */
    static String triggerNames(MobileCore.AD_UNIT_TRIGGER... triggers) {
        return triggers == null ? "null" : TextUtils.join(", ", triggers);
    }

    static String logTypeName(MobileCore.LOG_TYPE logType) {
        return String.valueOf(logType);
    }

    static String unitName(MobileCore.AD_UNITS unit) {
        return unit.name();
    }

    static String positionName(MobileCore.EStickeezPosition position) {
        return String.valueOf(position);
    }

    // ---- ad units and offers

    /**
     * Lets AdTracker's listener watch the app's activities.
     */
    static void registerListener(AdTracker.Listener listener) {
        ((Application) MobileCore.getAppContext().getApplicationContext()).registerActivityLifecycleCallbacks(listener);
    }

    static void setAdUnitExpired(MobileCore.AD_UNITS unit, boolean isExpired) {
        NetworkUtils.setAdUnitExpired(unit, isExpired);
    }

    /**
     * An offer's "report_id": when the server gives one, the offer is reported on its own with it
     * (a new report) instead of inside a RES report. No offer gives "".
     */
    static String getReportId(JSONObject offer) {
        return offer == null ? "" : offer.optString("report_id");
    }

    /**
     * An offer's "referrer", which goes with its report id.
     */
    static String getReferrer(JSONObject offer) {
        return offer == null ? "" : offer.optString("referrer");
    }

    /**
     * An offer's "secondary_data", reported in place of the report id where the callers prefer it.
     */
    static String getSecondaryData(JSONObject offer) {
        return offer == null ? "" : offer.optString("secondary_data");
    }

    /**
     * A Play Store web address as a market:// address; any other address stays as it is.
     * "https://play.google.com/store/apps/details?id=a.b" gives "market://details?id=a.b".
     */
    static String toMarketUrl(String url) {
        int at = url.indexOf(PLAY_STORE_APPS);
        if (at >= 0 && (url.startsWith("http://") || url.startsWith("https://"))) {
            return "market://" + url.substring(at + PLAY_STORE_APPS.length());
        }
        return url;
    }

    // ---- web views

    /**
     * Turns on what the ad pages need: JavaScript and DOM storage.
     */
    static void setupWebView(WebView webView, WebChromeClient chromeClient) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(chromeClient);
    }

    /**
     * Runs a script in the page, on the main thread.
     */
    static void executeScript(final WebView webView, String script) {
        final String url = "javascript:" + script;
        MobileCore.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    // ---- the device

    static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The installed packages' names as a JSON array.
     */
    static String getInstalledPackages() {
        List<PackageInfo> packages = MobileCore.getAppContext().getPackageManager().getInstalledPackages(0);
        JSONArray names = new JSONArray();
        for (PackageInfo info : packages) {
            names.put(info.packageName);
        }
        return names.toString();
    }

    /**
     * Facts of the device and the app as a JSON object, with the app's user properties under
     * "user" when it gave some.
     */
    static String getMobileParams(Context context) {
        JSONObject params = new JSONObject();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            params.put("os", "android");
            params.put("os_version", Build.VERSION.RELEASE);
            params.put("api_level", Build.VERSION.SDK_INT);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            params.put("locale", Locale.getDefault().toString());
            params.put("package", context.getPackageName());
            params.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            params.put("screen_width", metrics.widthPixels);
            params.put("screen_height", metrics.heightPixels);
            params.put("density", metrics.density);
            params.put("user", MobileCore.getUserParams());
        } catch (JSONException e) {
            // put only throws for a non-finite number
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always found
        }
        return params.toString();
    }

    /**
     * The screen's diagonal in inches.
     */
    static double getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The suffix of the drawable folder for the screen's density: "ldpi", "mdpi", "hdpi",
     * "xhdpi", "xxhdpi" or "xxxhdpi".
     */
    static String getDensityFolderName() {
        int dpi = MobileCore.getAppContext().getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }
}
