package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Opens offers' targets (store page, deep link, APK download, offer page) and measures and reports
 * the moments of an ad's life: a unit's load until ready, impression until click, click until the
 * target opens, and failed loads and shows.
 */
final class OfferLauncher {

    // start time of each running timer, by timer name
    private static final Map<String, Long> timers = new HashMap<String, Long>();

    private OfferLauncher() {
    }

    static void onAdUnitLoading(MobileCore.AD_UNITS unit, MobileCore.AD_UNIT_TRIGGER trigger) {
        start(unit + "_load_" + trigger.value());
    }

    static void onAdUnitReady(MobileCore.AD_UNITS unit, MobileCore.AD_UNIT_TRIGGER trigger) {
        end(unit + "_load_" + trigger.value(), new ReportExtra.Pair("trigger", trigger.value()));
    }

    static void reportLoadFailed(MobileCore.AD_UNITS unit, MobileCore.AD_UNIT_TRIGGER... triggers) {
        reportFailure(unit, "load_failed", triggers);
    }

    static void reportShowFailed(MobileCore.AD_UNITS unit, MobileCore.AD_UNIT_TRIGGER... triggers) {
        reportFailure(unit, "show_failed", triggers);
    }

    /**
     * An offer was shown: the time until its click starts.
     */
    static void trackImpression(JSONObject offer) {
        startTimer(TimedEvents.Type.INTERSTITIAL_IMPRESSION_TO_CLICK);
    }

    static void startTimer(TimedEvents.Type type) {
        start(type.name());
    }

    /**
     * Reports the time since the timer started, with the extra; a timer not started reports
     * nothing.
     */
    static void endTimer(TimedEvents.Type type, ReportExtra.Pair extra) {
        end(type.name(), extra);
    }

    static String getOfferKey(JSONObject offer) {
        return offer.optString("id");
    }

    static boolean isApkUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }

    /**
     * Hands the APK to the system's download manager, which notifies the user when it is done.
     */
    static void downloadApk(String url, String campaignId, String placement, JSONObject offer,
                            BaseFlowAdUnit.OfferOptions options) {
        Context context = MobileCore.getAppContext();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                Uri.parse(url).getLastPathSegment());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        reportOpened("apk_download", offer, campaignId, placement, options.trigger);
    }

    /**
     * A url of an app's own scheme (not a web page).
     */
    static boolean isDeepLink(String url) {
        String scheme = Uri.parse(url).getScheme();
        return !TextUtils.isEmpty(scheme) && !scheme.equals("http") && !scheme.equals("https");
    }

    /**
     * Opens the deep link; false when no app takes it.
     */
    static boolean openDeepLink(String url, String subAffid, String subAffid2, JSONObject offer,
                                MobileCore.AD_UNIT_TRIGGER trigger) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MobileCore.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setException(e, "openDeepLink " + url).send();
            return false;
        }
        reportOpened("deeplink", offer, subAffid, subAffid2, trigger);
        return true;
    }

    /**
     * Opens the store page; without an activity, from the app as a new task.
     */
    static void openMarketUrl(Activity activity, String url, String subAffid, String subAffid2,
                              JSONObject offer, BaseFlowAdUnit.OfferOptions options) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MobileCore.getAppContext().startActivity(intent);
        }
        reportOpened("market", offer, subAffid, subAffid2, options.trigger);
    }

    /**
     * Sends the offer's click into the web view, whose client follows it to the target: the
     * options' click url, else the offer's "click". A click url resolved ahead (ClickUrlPool)
     * goes to the client at once as the redirect it ends in, since a web view asks its client
     * about redirects only, not about the urls it is told to load.
     */
    static void openOfferUrl(Activity activity, WebView webView, JSONObject offer, String subAffid,
                             String subAffid2, BaseFlowAdUnit.OfferOptions options) {
        if (!TextUtils.isEmpty(options.clickUrl)) {
            webView.loadUrl(options.clickUrl);
            return;
        }
        String resolved = ClickUrlPool.getInstance(MobileCore.getAppContext()).getResult(offer.optString("id"));
        if (TextUtils.isEmpty(resolved)) {
            webView.loadUrl(offer.optString("click"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getWebViewClient().shouldOverrideUrlLoading(webView, resolved);
        } else {
            webView.loadUrl(resolved);
        }
    }

    private static void start(String timer) {
        synchronized (timers) {
            timers.put(timer, System.currentTimeMillis());
        }
    }

    private static void end(String timer, ReportExtra.Pair extra) {
        Long started;
        synchronized (timers) {
            started = timers.remove(timer);
        }
        if (started != null) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_EVENT)
                    .setEvent("timer", timer, String.valueOf(System.currentTimeMillis() - started))
                    .addExtra(extra.key, extra.value).send();
        }
    }

    // The offer's target opened: the click's timer ends and the opening is reported.
    private static void reportOpened(String target, JSONObject offer, String subAffid, String subAffid2,
                                     MobileCore.AD_UNIT_TRIGGER trigger) {
        endTimer(TimedEvents.Type.INTERSTITIAL_CLICK_TO_START, new ReportExtra.Pair("offer", getOfferKey(offer)));
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_EVENT)
                .setEvent("offer", "open_" + target, getOfferKey(offer))
                .addParam("sub_affid", subAffid).addParam("sub_affid2", subAffid2)
                .addParam("trigger", WebUtils.triggerName(trigger)).send();
    }

    private static void reportFailure(MobileCore.AD_UNITS unit, String action, MobileCore.AD_UNIT_TRIGGER... triggers) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_EVENT)
                .setEvent(unit.toString(), action, WebUtils.triggerNames(triggers)).send();
    }
}
