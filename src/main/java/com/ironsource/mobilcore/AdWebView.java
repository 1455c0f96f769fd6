package com.ironsource.mobilcore;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view an ad page (an offer page of a trigger's feed) loads in. It keeps what the flow
 * told about the page (trigger, placement, campaign, the feed's id) and the page's load state.
 */
final class AdWebView extends BaseWebView {

    private String triggerId;
    private String placement;
    private String campaignId;
    private String flowId;
    private boolean loaded;
    private boolean loadError;
    private MraidController mraidController;
    // A client set from outside hears of the load errors too.
    private WebViewClient client;

    AdWebView(Context context) {
        super(context);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadError = true;
                if (client != null) {
                    client.onReceivedError(view, errorCode, description, failingUrl);
                } else if (jsBridge instanceof JsBridge) {
                    ((JsBridge) jsBridge).handleErrorState();
                }
            }
        });
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.client = client;
    }

    /** Loads the page at url; id is the feed's id, which tells this load from later ones. */
    final void loadFeed(String url, String id) {
        startLoad(id);
        loadUrl(url);
    }

    /** Loads the page's html, its links resolved against baseUrl. */
    final void loadFeed(String baseUrl, String html, String id) {
        startLoad(id);
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    private void startLoad(String id) {
        flowId = id;
        loaded = true;
        loadError = false;
        mraidController = null;
    }

    final boolean hasLoadError() {
        return loadError;
    }

    /** True once a page was loaded without an error, until reset. */
    final boolean isLoaded() {
        return loaded && !loadError;
    }

    /** Empties the view; a page's pending callbacks (see getFlowId) no longer apply. */
    final void reset() {
        stopLoading();
        flowId = null;
        loaded = false;
        mraidController = null;
        setReadyState(false);
        loadUrl("about:blank");
    }

    /** The page shows once its script said it is ready. */
    final void setReadyState(boolean ready) {
        setVisibility(ready ? VISIBLE : INVISIBLE);
    }

    final String getPlacement() {
        return placement;
    }

    final void setPlacement(String placement) {
        this.placement = placement;
    }

    final String getTriggerId() {
        return triggerId;
    }

    final void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    final String getCampaignId() {
        return campaignId;
    }

    final void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    final String getFlowId() {
        return flowId;
    }

    final void attachController(MraidController controller) {
        mraidController = controller;
    }

    final MraidController getMraidController() {
        return mraidController;
    }
}
