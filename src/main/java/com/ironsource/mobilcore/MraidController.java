package com.ironsource.mobilcore;

/**
 * The MRAID side of an ad page that is shown as an interstitial: the page's mraid calls close,
 * expand and open act on the shown ad, and the page hears of its state changes.
 */
final class MraidController {

    private final AdWebView webView;
    private String offerwallJson;
    // Read by InterstitialSession: the page draws its own close control.
    boolean customClose;

    MraidController(AdWebView webView) {
        this.webView = webView;
    }

    /** The feed of the page's ad, reported when the ad is opened. */
    final void setOfferwallJson(String offerwallJson) {
        this.offerwallJson = offerwallJson;
    }

    final void close() {
        fireStateChange("hidden");
        InterstitialSession session = ((JsBridge) webView.jsBridge).sessionProvider.getInterstitialSession();
        if (session != null && session.webView == webView) {
            session.close(CallbackResponse.TYPE.INTERSTITIAL_BACK);
        }
    }

    /** An interstitial already fills the screen: the page is told of its new state. */
    final void expand(String state) {
        fireStateChange(state);
    }

    /** The ad's url was opened: reported as a click on the ad. */
    final void notifyOpened() {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(webView.getPlacement(), webView.getCampaignId()).setAction(ReportConstants.ReportAction.REPORT_ACTION_CLICK).setOffersJson(offerwallJson).addParam("trigger", webView.getTriggerId()).send();
    }

    final void useCustomClose(boolean customClose) {
        this.customClose = customClose;
    }

    private void fireStateChange(String state) {
        WebUtils.executeScript(webView, "mraid.fireStateChangeEvent('" + state + "');");
    }
}
