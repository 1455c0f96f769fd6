package com.ironsource.mobilcore;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native ads unit: a loaded trigger holds a list of ads, each with a title and an image, which
 * an adapter built for the trigger mixes into an app's list. Ads of the "banner" format are mixed
 * in only with banner support.
 */
final class NativeAdsManager extends BaseFlowAdUnit {

    private static NativeAdsManager instance;

    private final FlowConnector connector = new FlowConnector();
    private boolean bannerSupport = false;
    // the trigger of the adapter being shown, read by the connector's onFlowReady
    private MobileCore.AD_UNIT_TRIGGER shownTrigger;

    private NativeAdsManager() {
    }

    public static synchronized NativeAdsManager getInstance() {
        if (instance == null) {
            instance = new NativeAdsManager();
        }
        return instance;
    }

    @Override
    protected final void initialize() {
        super.initialize();
        SessionManager.getInstance().addListener(connector);
    }

    @Override
    protected final boolean isReady() {
        return !connector.hasTriggers();
    }

    @Override
    protected final AdUnitConfig getConfig() {
        return new AdUnitConfig(MobileCore.AD_UNITS.NATIVE_ADS, "native_ads", "native-ads-feed", connector);
    }

    @Override
    final int getMaxTriggersPerLoad() {
        return 1;
    }

    @Override
    protected final void loadAdUnit(final MobileCore.AD_UNIT_TRIGGER... triggers) {
        enqueueCallback(connector.loader(triggers));
    }

    public final boolean isReadyFor(MobileCore.AD_UNIT_TRIGGER trigger) {
        return connector.isReadyFor(trigger);
    }

    public final void setBannerSupport(boolean supports) {
        bannerSupport = supports;
    }

    /**
     * Wraps the app's adapter with the trigger's loaded, unexpired ads; banner ads only with banner
     * support. Without ads to show, the adapter shows the app's rows alone, after a not-ready event.
     */
    public final synchronized NativeAdsAdapter buildAdapter(Activity activity, BaseAdapter adapter, int viewType,
            MobileCore.AD_UNIT_TRIGGER trigger) {
        ArrayList<JSONObject> ads = new ArrayList<JSONObject>();
        boolean loaded = isReadyFor(trigger) && !NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.NATIVE_ADS, true);
        JSONArray feedAds = loaded ? connector.getAds(trigger) : new JSONArray();
        for (int i = 0; i < feedAds.length(); i++) {
            JSONObject ad = feedAds.optJSONObject(i);
            if (bannerSupport || !"banner".equals(ad.optString("format"))) {
                ads.add(ad);
            }
        }
        if (ads.isEmpty()) {
            Logger.log(String.format("mobileCore SDK: Failed to show %s trigger %s | Ad unit is not ready",
                    MobileCore.AD_UNITS.NATIVE_ADS, WebUtils.triggerName(trigger)), 3);
            dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, trigger);
        } else {
            shownTrigger = trigger;
            SessionManager.getInstance().markShowing(MobileCore.AD_UNITS.NATIVE_ADS);
        }
        return new NativeAdsAdapter(activity, adapter, viewType, ads, connector, trigger);
    }

    final class FlowConnector extends FeedFlowConnector {

        FlowConnector() {
            super(NativeAdsManager.this, MobileCore.AD_UNITS.NATIVE_ADS);
        }

        @Override
        public final void onFlowReady() {
            NetworkUtils.incrementShowCount(MobileCore.AD_UNITS.NATIVE_ADS);
            dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW, shownTrigger);
        }

        // The ads' images ("banner" urls) are downloaded off the main thread; the trigger is
        // ready once all of them are in, and fails when one fails.
        @Override
        final void onFeedCached(final String triggerName, JSONObject feed) {
            ConfigLoader.getInstance().loadBanners(feed, new WebUtils.LoadCallback() {
                @Override
                public void onLoaded(boolean loaded) {
                    if (loaded) {
                        ready(triggerName);
                    } else {
                        reportAdUnitError(ReportConstants.AdUnitAction.LOAD, MobileCore.AD_UNIT_TRIGGER.parse(triggerName));
                        fail(triggerName, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR);
                    }
                }
            });
        }
    }
}
