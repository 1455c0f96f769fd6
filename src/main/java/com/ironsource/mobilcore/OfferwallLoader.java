package com.ironsource.mobilcore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the interstitial's ad page web views, one per trigger id.
 */
final class OfferwallLoader {

    private final JSONObject views;

    OfferwallLoader(JSONObject views, InterstitialManager.ManagerToken token) {
        this.views = views;
    }

    /** The trigger's kept web view, or null. */
    final AdWebView find(String triggerId) {
        return (AdWebView) views.opt(triggerId);
    }

    /** Removes and returns the trigger's kept web view; without one, a new one with the interstitial's page bridge. */
    final AdWebView take(String triggerId) {
        AdWebView webView = (AdWebView) views.remove(triggerId);
        if (webView == null) {
            webView = new AdWebView(MobileCore.getAppContext());
            webView.setJsBridge(InterstitialManager.getInstance().new JSInterstitialBridge(webView));
        }
        return webView;
    }

    final void put(String triggerId, AdWebView webView) {
        try {
            views.put(triggerId, webView);
        } catch (JSONException e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "OfferwallLoader ## put ## " + triggerId).send();
        }
    }

    /** Drops the trigger's kept web view and frees it. */
    final void discard(String triggerId) {
        AdWebView webView = (AdWebView) views.remove(triggerId);
        if (webView != null) {
            webView.destroy();
        }
    }
}
