package com.ironsource.mobilcore;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The direct to market unit: a loaded trigger holds one offer, and showing the trigger opens that
 * offer's market page instead of an ad page.
 */
final class DirectToMarketManager extends BaseFlowAdUnit {

    private static DirectToMarketManager instance;

    private final FlowConnector connector = new FlowConnector();
    // the show in progress, read by the connector's onFlowReady
    private Activity showActivity;
    private MobileCore.AD_UNIT_TRIGGER shownTrigger;

    private DirectToMarketManager() {
    }

    public static synchronized DirectToMarketManager getInstance() {
        if (instance == null) {
            instance = new DirectToMarketManager();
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
        return new AdUnitConfig(MobileCore.AD_UNITS.DIRECT_TO_MARKET, "direct_to_market", "direct-to-market-feed",
                connector);
    }

    @Override
    final int getMaxTriggersPerLoad() {
        return 2;
    }

    @Override
    protected final void loadAdUnit(final MobileCore.AD_UNIT_TRIGGER... triggers) {
        enqueueCallback(connector.loader(triggers));
    }

    public final boolean isReadyFor(MobileCore.AD_UNIT_TRIGGER trigger) {
        return connector.isReadyFor(trigger);
    }

    /**
     * Opens the market page of the trigger's loaded offer; the activity may be null. A trigger
     * that is not loaded, or whose offer expired, gets a not-ready event and opens nothing.
     */
    public final synchronized void showTrigger(Activity activity, MobileCore.AD_UNIT_TRIGGER trigger) {
        if (!isReadyFor(trigger) || NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.DIRECT_TO_MARKET, true)) {
            Logger.log(String.format("mobileCore SDK: Failed to show %s trigger %s | Ad unit is not ready",
                    MobileCore.AD_UNITS.DIRECT_TO_MARKET, WebUtils.triggerName(trigger)), 3);
            dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, trigger);
            reportAdUnitError(ReportConstants.AdUnitAction.SHOW, trigger);
            return;
        }
        showActivity = activity;
        shownTrigger = trigger;
        SessionManager.getInstance().markShowing(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
    }

    final class FlowConnector extends FeedFlowConnector {

        FlowConnector() {
            super(DirectToMarketManager.this, MobileCore.AD_UNITS.DIRECT_TO_MARKET);
        }

        // The shown trigger's offer opens once: the trigger must be loaded again for the next show.
        @Override
        public final void onFlowReady() {
            Activity activity = showActivity;
            MobileCore.AD_UNIT_TRIGGER trigger = shownTrigger;
            showActivity = null;
            JSONObject offer = getAds(trigger).optJSONObject(0);
            setTriggerState(trigger, TriggerState.NOT_INIT);
            NetworkUtils.incrementShowCount(MobileCore.AD_UNITS.DIRECT_TO_MARKET);
            dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW, trigger);
            openOffer(activity, offer, trigger);
        }

        // The feed's first ad is the trigger's offer.
        @Override
        final void onFeedCached(String triggerName, JSONObject feed) {
            ready(triggerName);
        }
    }
}
