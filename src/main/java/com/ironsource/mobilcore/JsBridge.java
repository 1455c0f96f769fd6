package com.ironsource.mobilcore;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bridge of an ad page: the page's script asks it for its offers and tells it when it is
 * ready, what it showed and what was clicked.
 */
abstract class JsBridge extends ScriptBridge {

    interface SessionProvider {
        InterstitialSession getInterstitialSession();
    }

    // The session that shows this bridge's page (MraidController closes it).
    final SessionProvider sessionProvider;

    JsBridge(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    public abstract BaseWebView getCurrentWebView();

    public abstract String getOfferwallJson();

    public abstract String getFallbackOfferwallJson();

    public abstract void handleErrorState();

    public abstract void ready(boolean visible);

    public abstract void handleClickedOffer(String offerJsonStr, boolean closeAfter);

    /** Reports the impression of one offer the page showed (offerJson is the offer's JSON). */
    @JavascriptInterface
    public void reportImpressions(String offerJson) {
        try {
            JSONObject offer = new JSONObject(offerJson);
            OfferLauncher.trackImpression(offer);
            InterstitialSession session = sessionProvider.getInterstitialSession();
            String reportId = WebUtils.getReportId(offer);
            if (TextUtils.isEmpty(reportId)) {
                ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(session.flow, session.key).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffersJson(offerJson).addParam("trigger", session.getTrigger().value()).send();
            } else {
                ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setReportData(reportId, WebUtils.getReferrer(offer)).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).send();
            }
        } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "reportImpressions failed to parse offer").send();
        }
    }

    /** The page's trigger, as {"triggers":[...]}; empty when the page has none. */
    @Override
    @JavascriptInterface
    public String getTriggers(final String value) {
        JSONArray triggers = new JSONArray();
        BaseWebView webView = getCurrentWebView();
        if (webView instanceof AdWebView && !TextUtils.isEmpty(((AdWebView) webView).getTriggerId())) {
            triggers.put(((AdWebView) webView).getTriggerId());
        }
        return formatReturnStringValue("{\"triggers\":" + triggers.toString() + "}");
    }

    @Override
    @JavascriptInterface
    public void openReportOffers(final String functionName, final String errorStatus, final String campaign) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFunction(functionName, errorStatus).setCampaign(campaign).send();
    }

    /** The page could not get its feed: reported, and the page is in error. */
    @Override
    @JavascriptInterface
    public void reportFeedRequestError(final String statusDesc) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setMessage("Ad page feed request failed | " + statusDesc).send();
        handleErrorState();
    }
}
