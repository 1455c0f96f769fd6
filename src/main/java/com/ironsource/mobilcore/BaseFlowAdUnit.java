package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class BaseFlowAdUnit {

    private LinkedBlockingQueue pendingCallbacks;
    private AdUnitConfig adUnitConfig;
    protected String campaignId;
    protected String placement;
    protected String filesPath;
    protected Context context;
    protected TriggerState triggers;
    WebView webView;
    boolean urlLoadingSuccessful = false;

    protected final void openOfferPage(final Activity activity,
                                       final JSONObject offerInfo, final String subAffid,
                                       final String subAffid2, final OfferOptions options) {

    	webView.stopLoading();

        final OfferOptions offerOptions = (options != null) ? options : new OfferOptions();

        if (NetworkUtils.isLoading(adUnitConfig.getAdUnits())) {
            NetworkUtils.stopLoading(adUnitConfig.getAdUnits());
        }

        final Offer.OfferType offerType = Offer.OfferType.fromString(offerInfo.optString("type"));
        urlLoadingSuccessful = false;
        WebViewClient webViewClient = new WebViewClient() {
            private Runnable pendingRunnable;
            boolean receivedError = false;
            boolean errorHandled = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean success = false;
                switch (offerType) {
                    case OFFER_TYPE_APK_DOWNLOAD:
                        if (OfferLauncher.isApkUrl(url)) {
                            urlLoadingSuccessful = true;
                            if (pendingRunnable != null) {
                            	MobileCore.getMainHandler().removeCallbacks(pendingRunnable);
                            }
                            onFinished();
                            OfferLauncher.downloadApk(url, getCampaignId(), getPlacement(), offerInfo, offerOptions);
                            success = true;
                        }
                        break;
                    case OFFER_TYPE_CPC:
                        onFinished();
                        // CPC offers open the destination url in their own web view
                        if (!TextUtils.isEmpty(url)) {
                            // Need to add protocol for android webview to work okay
                            if (!url.startsWith("https://")
                                    && !url.startsWith("http://")) {
                                url = "http://" + url;
                            }
                            CustomWebView cpcWebview = new CustomWebView(activity, activity);
                            cpcWebview.loadUrl(url);
                            cpcWebview.show();
                        }

                        success = true;
                        urlLoadingSuccessful = true;
                        break;
                    case OFFER_TYPE_DEEPLINK:
                        if (OfferLauncher.isDeepLink(url)) {
                            if (activity != null) {
	                            AdTracker.begin(activity);
                            }
                            if (!OfferLauncher.openDeepLink(url, subAffid, subAffid2,
                                    offerInfo, offerOptions.trigger)) {
                                // something went wrong before user leaves app
                                onReceivedError(webView, 0,
                                        "Failed to open url", url);
                            }
                            success = true;
                            urlLoadingSuccessful = true;
                        }
                        break;
                    case OFFER_TYPE_MARKET:
                        url = WebUtils.toMarketUrl(url);
                        if (url.startsWith("market://")) {
                            urlLoadingSuccessful = true;
                            if (pendingRunnable != null) {
                            	MobileCore.getMainHandler().removeCallbacks(pendingRunnable);
                                pendingRunnable = null;
                            }
                            OfferLauncher.openMarketUrl(activity, url, subAffid, subAffid2, offerInfo,
                                    offerOptions);
                            if (offerOptions.adListener != null) {
                                offerOptions.adListener.onComplete();
                            }
                            success = true;
                        }
                        break;

                    default:
                        break;
                }

                if (success && offerOptions.listener != null) {
                    offerOptions.listener.onOfferOpened();
                }

                return success;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                receivedError = false;
                errorHandled = false;
                if (pendingRunnable != null) {
                	MobileCore.getMainHandler().removeCallbacks(pendingRunnable);
                    pendingRunnable = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                ReportFactory
                        .create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                        .setMessage("Redirection error | " + description + " | "
                                + errorCode + " | " + failingUrl + " | "
                                + prepareOriginalOfferInfo(offerInfo)).send();
                if (activity != null && !errorHandled) {
                    receivedError = true;
                    if (pendingRunnable != null) {
                    	MobileCore.getMainHandler().removeCallbacks(pendingRunnable);
                        pendingRunnable = null;
                    } else {
                        Toast.makeText(activity, "Failed to open url", Toast.LENGTH_LONG).show();
                    }

                    // Notifying ad listener
                    if (offerOptions.listener != null) {
                        offerOptions.listener.onOfferFailed();
                        offerOptions.listener = null;
                    }


                }
                onFinished();
                Logger.log("handleTriggeredOffer" + " | "
                        + "Error handling triggered offer", 3);
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!urlLoadingSuccessful && !receivedError) {
                    if (pendingRunnable != null) {
	                    MobileCore.getMainHandler().removeCallbacks(pendingRunnable);
                    }
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !receivedError) {
                            	errorHandled = true;
                                Toast.makeText(activity, "Failed to open url",
                                		Toast.LENGTH_LONG).show();
                            }
                            ReportFactory
                                    .create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                                    .setMessage("Redirection webview error | offerInfo: "
                                            + prepareOriginalOfferInfo(offerInfo))
                                    .send();
                            onFinished();

                            // Notifying ad listener
                            if (offerOptions.listener != null) {
                                offerOptions.listener.onOfferFailed();
                                offerOptions.listener = null;
                            }

                        }

                    };
                    MobileCore.getMainHandler().postDelayed(pendingRunnable,
                            1000);
                } else {
                    onFinished();
                }
            }

            final void onFinished() {
                if (offerOptions.adListener != null) {
                    offerOptions.adListener.onComplete();
                }
                AdTracker.end();
            }

            @Override
            public final void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

        };

        // Before Honeycomb, downloads are caught by a download listener
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    if (offerType == Offer.OfferType.OFFER_TYPE_APK_DOWNLOAD) {
                        OfferLauncher.downloadApk(url, getCampaignId(), getPlacement(), offerInfo, offerOptions);
                    }
                    urlLoadingSuccessful = true;

                }
            });
        }
        // set webview client as the custom webview client
        webView.setWebViewClient(webViewClient);

        // visit offer page
        OfferLauncher.openOfferUrl(activity, webView, offerInfo, subAffid, subAffid2, offerOptions);
    }

    protected abstract boolean isReady();

    protected abstract AdUnitConfig getConfig();

    abstract void loadAdUnit(final MobileCore.AD_UNIT_TRIGGER... triggers);

    protected final void dispatchEvent(final AdUnitEventListener.EVENT_TYPE eventType, final MobileCore.AD_UNIT_TRIGGER... triggers) {
        MobileCore.notifyAdUnitEvent(getConfig().getAdUnits(), eventType, triggers);
    }

    public final void reportAdUnitError(final ReportConstants.AdUnitAction action, final MobileCore.AD_UNIT_TRIGGER... triggers) {
        switch (action) {
            case LOAD:
                OfferLauncher.reportLoadFailed(getConfig().getAdUnits(), triggers);
                break;
            case SHOW:
                OfferLauncher.reportShowFailed(getConfig().getAdUnits(), triggers);
                break;

            default:
                break;
        }
    }

    /**
     * Adds a ready listener to queue
     *
     * @param readyListener the listener to notify once the session state is known
     */
    protected final synchronized void enqueueCallback(final ReadyListener readyListener) {
        pendingCallbacks.add(readyListener);

        if (SessionManager.getInstance().hasSession()) {
            flushCallbacks(true);
        } else if (SessionManager.getInstance().hasTimedOut()) {
            flushCallbacks(false);
        }
    }

    protected final synchronized void flushCallbacks(final boolean alreadyReady) {
        // Loop of all the ready listeners
        if (alreadyReady) {
            // Call all the ready callbacks
            ReadyListener readyListener = null;
            while ((readyListener = (ReadyListener) pendingCallbacks.poll()) != null) {
                readyListener.onReady();
            }
        } else {
            // call all the not ready callbacks
            ReadyListener readyListener = null;
            while ((readyListener = (ReadyListener) pendingCallbacks.poll()) != null) {
                readyListener.onNotReady();
            }
        }
    }

    protected final String getCachedValue(final String key) {
        return ClickUrlPool.getInstance(context).getResult(key);
    }

    protected final void reportError(final Exception e) {
        ReportFactory.create(context, ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
    }

    protected final void reportErrorMessage(final Exception e, final String message) {
        ReportFactory.create(context, ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, message).send();
    }

    protected final void reportRedirectError(final String offerInfo) {
        ReportFactory.create(context, ReportConstants.ReportType.REPORT_TYPE_ERROR)
                .setMessage(offerInfo).send();
    }

    protected final String prepareOriginalOfferInfo(final JSONObject adOffer) {
        String result = "";
        try {
            String aff = adOffer.optString("aff");
            StringBuilder builder = new StringBuilder();
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(aff);
            builder.append("aff=").append(sanitizer.getValue("aff"));
            builder.append(" | appid=").append(sanitizer.getValue("appid"));
            builder.append(" | campaign_id=").append(
                    sanitizer.getValue("campaign_id"));
            result = builder.toString();
        } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setException(e, "prepareOriginalOfferInfo exception").send();
        }
        return result;

    }

    /**
     * Defines how to trigger this AdUnit.
     */
    protected static final class TriggerState {
        private MobileCore.AD_UNIT_TRIGGER[] triggers;
        private boolean loaded;

        protected TriggerState(final MobileCore.AD_UNIT_TRIGGER[] triggers, final boolean forceReload) {
            this.triggers = triggers;
            loaded = forceReload;
        }

        protected final void reset(final boolean forceResetOnNextChance) {
            loaded = false;
        }

        protected final MobileCore.AD_UNIT_TRIGGER[] getTriggers() {
            return triggers;
        }

        protected final boolean isLoaded() {
            return loaded;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            for (MobileCore.AD_UNIT_TRIGGER t : triggers) {
                sb.append(" " + t.value());
            }
            return sb.toString();
        }
    }

    protected boolean hasLoadedTriggers(final MobileCore.AD_UNIT_TRIGGER... triggers) {
        return ((this.triggers != null) && this.triggers.isLoaded());
    }


    /**
     * Config params.
     */
    protected static final class AdUnitConfig {
        private String dirName;
        private String feedName;
        private AdUnitCallback listener;
        private MobileCore.AD_UNITS adUnits;

        public AdUnitConfig(final MobileCore.AD_UNITS adUnits, final String dirName, final String feedName, final AdUnitCallback listener) {
            this.dirName = dirName;
            this.feedName = feedName;
            this.adUnits = adUnits;
            this.listener = listener;

        }

        public final String getFeedName() {
            return feedName;
        }

        public final String getDirName() {
            return dirName;
        }

        public final MobileCore.AD_UNITS getAdUnits() {
            return adUnits;
        }

        public final AdUnitCallback getListener() {
            return listener;
        }
    }

    /**
     * Empty constructor.
     */
    public BaseFlowAdUnit() {
        // Intentionally left blank
    }

    /**
     * Initializes the ad unit if it is ready.
     *
     * @param context any context; its application context is kept
     */
    public final void init(final Context context) {
        if (isReady()) {
            this.context = context.getApplicationContext();
            adUnitConfig = getConfig();
            initialize();
        }
    }

    /**
     * Sets up the triggers, the files directory, the session and the web view.
     */
    protected void initialize() {
        triggers = new TriggerState(new MobileCore.AD_UNIT_TRIGGER[]{MobileCore.AD_UNIT_TRIGGER.nullTrigger},
                false);

        File filesDir = new File(context.getFilesDir().getPath(), adUnitConfig.getDirName());
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        filesPath = filesDir.getAbsolutePath();
        pendingCallbacks = new LinkedBlockingQueue();

        ConfigLoader.getInstance().load(adUnitConfig.getFeedName());

        // Init session manager
        SessionManager.getInstance().init(adUnitConfig.getAdUnits(), adUnitConfig.getListener());

        webView = new WebView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        WebUtils.setupWebView(webView, null);
    }

    protected String getCampaignId() {
        return this.campaignId;
    }

    protected final String getPlacement() {
        return this.placement;
    }

    protected void resetSession() {
        SessionManager.getInstance().reset(adUnitConfig.getAdUnits());
    }

    abstract int getMaxTriggersPerLoad();

    protected final void prepareOfferClickUrl(final JSONObject offerData, final ClickUrlPool.DoneListener doneListener) {

        boolean caching = offerData != null && offerData.optBoolean("bc");
        if (caching) {
            Offer.OfferType offerType = Offer.OfferType.fromString(offerData.optString("type"));
            String offerId = offerData.optString("id");
            String offerUrl = offerData.optString("click");

            ClickUrlPool.DoneListener callback = doneListener;
            if (callback == null) {
                String offerInfo = prepareOriginalOfferInfo(offerData);
                callback = new RedirectErrorCallback(offerInfo);
            }
            if (TextUtils.isEmpty(ClickUrlPool.getInstance(context).getResult(offerId))) {
                ClickUrlPool.getInstance(context).enqueue(offerType, offerId, offerUrl, callback);
            }
        }

    }

    protected final void prepareOfferClickUrls(final JSONObject feed) {
        try {
            JSONArray offers = feed.optJSONArray("ads");
            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.optJSONObject(i);
                prepareOfferClickUrl(offer, null);
            }
        } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setException(e, "prepareOfferClickUrl").send();
        }
    }

    public interface OfferListener {
        void onOfferOpened();

        void onOfferFailed();

        void onOfferClosed();
    }

    public static final class OfferOptions {
        public AdTracker.AdCallback adListener;
        public String clickUrl;
        public Boolean skipWebView = false;
        public OfferListener listener;
        public MobileCore.AD_UNIT_TRIGGER trigger;
        public String reason;
        private Map extras = new HashMap();

        /**
         * @param key   - custom string key
         * @param value - custom string value
         */
        public final void putExtra(String key, String value) {
            extras.put(key, value);
        }

        /**
         * @param key - custom string key
         * @return string
         */
        public final String getExtra(String key) {
            return (String) extras.get(key);
        }
    }

    /**
     * An interface to listen for ad ready status events.
     */
    public interface ReadyListener {
        /**
         * Is the listener that receives ready state.
         */
        void onReady();

        /**
         * Is the listener that receives not ready state.
         */
        void onNotReady();
    }

    private static final class RedirectErrorCallback implements
            ClickUrlPool.DoneListener {
        private String offerInfo;

        public RedirectErrorCallback(final String offerInfo) {
            this.offerInfo = offerInfo;
        }

        @Override
        public final void onFailed() {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setMessage("Redirection webview error | offerInfo: "
                            + offerInfo).send();
        }

    }

}
