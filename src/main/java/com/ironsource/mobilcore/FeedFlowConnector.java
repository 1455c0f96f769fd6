/*
 * Tracks the load state of each trigger for a unit whose flow page sends one feed per trigger, and
 * acts as that page's script bridge. A load moves NOT_INIT triggers to LOADING, queues their names
 * and has the session mark the unit loading. The page then drains the queue through getTriggers
 * and returns each feed through cacheFeed, which stores it, prepares its click urls and passes it
 * to the subclass's onFeedCached, which calls ready or fail. The page's failure callbacks reset
 * triggers to NOT_INIT and dispatch the matching event. The trigger map, queue and feeds are
 * shared with the page's calls, so state changes are made under this object's monitor.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flow side of a unit whose flow page hands it one feed per trigger, the offers of which the
 * unit opens itself (direct to market, native ads): the state of each trigger, the triggers
 * awaiting fetch, the feeds, and the opening of a feed's offer.
 */
abstract class FeedFlowConnector extends AdUnitCallback implements SessionManager.Listener {

    /**
     * A trigger goes NOT_INIT to LOADING in load, then to READY_TO_SHOW in ready; fail, or
     * setTriggerState with NOT_INIT, returns it to NOT_INIT from any state.
     */
    enum TriggerState {
        NOT_INIT, LOADING, READY_TO_SHOW
    }

    /**
     * Receives events and reports and opens offers; its placement and campaignId are written by
     * onFlowChanged and read by every report and offer opening here.
     */
    private final BaseFlowAdUnit unit;
    private final MobileCore.AD_UNITS adUnit;
    // state of each trigger, by trigger name; a missing entry is NOT_INIT
    private final HashMap<String, TriggerState> triggerStates = new HashMap<String, TriggerState>();
    // triggers awaiting fetch by the flow page
    private final LinkedBlockingQueue<String> pendingTriggers = new LinkedBlockingQueue<String>();
    // the feed of each loading or loaded trigger, by trigger name
    private final JSONObject feeds = new JSONObject();

    FeedFlowConnector(BaseFlowAdUnit unit, MobileCore.AD_UNITS adUnit) {
        this.unit = unit;
        this.adUnit = adUnit;
    }

    /**
     * The feed of a trigger the unit loads has come; the unit makes the trigger ready or fails it.
     */
    abstract void onFeedCached(String triggerName, JSONObject feed);

    /**
     * NOT_INIT removes a trigger's entry, so this is true while any trigger is loading or loaded;
     * one LOADING trigger is enough.
     */
    final synchronized boolean hasTriggers() {
        return !triggerStates.isEmpty();
    }

    // What the unit's load runs once the session state is known.
    final BaseFlowAdUnit.ReadyListener loader(final MobileCore.AD_UNIT_TRIGGER... triggers) {
        return new BaseFlowAdUnit.ReadyListener() {
            @Override
            public void onReady() {
                load(triggers);
            }

            @Override
            public void onNotReady() {
                // The load never ran, so no trigger moved to LOADING; all the requested triggers
                // get a single load error event.
                unit.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, triggers);
            }
        };
    }

    private synchronized void load(MobileCore.AD_UNIT_TRIGGER... triggers) {
        boolean startFlow = false;
        // For example, A in NOT_INIT and B in READY_TO_SHOW: A becomes LOADING and is queued, B
        // gets an immediate READY event, and the flow starts once, because of A.
        for (MobileCore.AD_UNIT_TRIGGER trigger : triggers) {
            switch (getTriggerState(trigger)) {
                case NOT_INIT:
                    setTriggerState(trigger, TriggerState.LOADING);
                    pendingTriggers.add(trigger.value());
                    startFlow = true;
                    break;
                // A trigger already loading is not queued a second time; the app gets
                // ALREADY_LOADING instead.
                case LOADING:
                    unit.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_LOADING, trigger);
                    break;
                case READY_TO_SHOW:
                    unit.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, trigger);
                    break;
                default:
                    break;
            }
        }
        // Only a load that queued at least one trigger has the session mark the unit loading,
        // which is what brings the flow page to drain pendingTriggers.
        if (startFlow) {
            SessionManager.getInstance().markLoading(adUnit);
        }
    }

    /**
     * The unit's cap also has to be unreached, so a READY_TO_SHOW trigger reads as not ready once
     * the cap is hit.
     */
    final boolean isReadyFor(MobileCore.AD_UNIT_TRIGGER trigger) {
        return getTriggerState(trigger) == TriggerState.READY_TO_SHOW && !NetworkUtils.isCapReached(adUnit);
    }

    /**
     * State is keyed by trigger.value(), so two trigger objects with the same value share one
     * state.
     */
    final synchronized TriggerState getTriggerState(MobileCore.AD_UNIT_TRIGGER trigger) {
        TriggerState state = triggerStates.get(trigger.value());
        return state == null ? TriggerState.NOT_INIT : state;
    }

    // NOT_INIT drops the trigger's feed with its state.
    final synchronized void setTriggerState(MobileCore.AD_UNIT_TRIGGER trigger, TriggerState state) {
        // Removing the entry rather than storing NOT_INIT keeps hasTriggers true only while some
        // trigger is in progress.
        if (state == TriggerState.NOT_INIT) {
            triggerStates.remove(trigger.value());
            feeds.remove(trigger.value());
        } else {
            triggerStates.put(trigger.value(), state);
        }
    }

    /**
     * Reads the "ads" array of the feed that cacheFeed stored for this trigger.
     */
    final synchronized JSONArray getAds(MobileCore.AD_UNIT_TRIGGER trigger) {
        return feeds.optJSONObject(trigger.value()).optJSONArray("ads");
    }

    /**
     * The name is parsed back to a trigger. Only a LOADING trigger is promoted, so a late feed for
     * a trigger that has already failed or been reset is ignored.
     */
    final void ready(String triggerName) {
        MobileCore.AD_UNIT_TRIGGER trigger = MobileCore.AD_UNIT_TRIGGER.parse(triggerName);
        // The check and the update run under one lock so two calls cannot both promote the
        // trigger; the event is dispatched after the lock is released.
        synchronized (this) {
            if (getTriggerState(trigger) != TriggerState.LOADING) {
                return;
            }
            setTriggerState(trigger, TriggerState.READY_TO_SHOW);
        }
        unit.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, trigger);
    }

    // The trigger's load ends without offers.
    final void fail(String triggerName, AdUnitEventListener.EVENT_TYPE eventType) {
        // Resets the trigger whatever its state and drops any stored feed, so the trigger can be
        // loaded again; then dispatches eventType.
        MobileCore.AD_UNIT_TRIGGER trigger = MobileCore.AD_UNIT_TRIGGER.parse(triggerName);
        setTriggerState(trigger, TriggerState.NOT_INIT);
        unit.dispatchEvent(eventType, trigger);
    }

    /**
     * Reports the click and opens the offer through the offer page, which takes the click url
     * prepared at load (the market url the click redirect leads to). The activity may be null.
     */
    final void openOffer(Activity activity, JSONObject offer, MobileCore.AD_UNIT_TRIGGER trigger) {
        // The click is reported before the offer page opens, and the CLICK event follows the
        // opening.
        reportOffer(offer, ReportConstants.ReportAction.REPORT_ACTION_CLICK, trigger);
        BaseFlowAdUnit.OfferOptions options = new BaseFlowAdUnit.OfferOptions();
        options.trigger = trigger;
        unit.openOfferPage(activity, offer, unit.campaignId, unit.placement, options);
        unit.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_CLICK, trigger);
    }

    /**
     * An offer with a report id is reported in the new format, with its id and referrer; one
     * without is sent as a res report carrying flow, campaign, action and trigger.
     */
    final void reportOffer(JSONObject offer, ReportConstants.ReportAction action, MobileCore.AD_UNIT_TRIGGER trigger) {
        String reportId = WebUtils.getReportId(offer);
        if (TextUtils.isEmpty(reportId)) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(unit.placement, unit.campaignId)
                    .setAction(action).setOffer(offer).addParam("trigger", trigger.value()).send();
        } else {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setAction(action)
                    .setReportData(reportId, WebUtils.getReferrer(offer)).send();
        }
    }

    /**
     * A resumed session flushes the unit's queued callbacks with true, and a session error flushes
     * them with false.
     */
    @Override
    public final void onSessionResumed() {
        unit.flushCallbacks(true);
    }

    @Override
    public final void onSessionError() {
        unit.flushCallbacks(false);
    }

    // Drains the queued triggers into the request sent to the flow.
    @Override
    @JavascriptInterface
    public final String getTriggers() {
        JSONObject result = new JSONObject();
        try {
            JSONArray triggers = new JSONArray();
            // Polls until the queue is empty, skipping empty names. A queue of "a" and "b" gives
            // {"triggers":["a","b"]} and leaves the queue empty, so the next call gives
            // {"triggers":[]}.
            while (!pendingTriggers.isEmpty()) {
                String trigger = pendingTriggers.poll();
                if (!TextUtils.isEmpty(trigger)) {
                    triggers.put(trigger);
                }
            }
            result.put("triggers", triggers);
        } catch (JSONException e) {
            // On a JSON error the error is reported, and the result is still returned.
            unit.reportErrorMessage(e, adUnit + " ## getTriggers");
        }
        return formatReturnStringValue(result.toString());
    }

    @Override
    @JavascriptInterface
    public final void onFlowChanged(String flow, String flowName) {
        // From here on, reports and offer openings carry this flow as the placement and flowName
        // as the campaign id.
        unit.placement = flow;
        unit.campaignId = flowName;
    }

    @Override
    @JavascriptInterface
    public final void onConfigReceived(long refreshRate, int refreshCap, Double refreshRateMultiplier,
            boolean pauseOnTap) {
        // Stores the refresh settings the page sends for this ad unit.
        NetworkUtils.setRefreshRate(adUnit, refreshRate);
        NetworkUtils.setRefreshCap(adUnit, refreshCap);
        NetworkUtils.setRefreshRateMultiplier(adUnit, refreshRateMultiplier.floatValue());
        NetworkUtils.setPauseOnTap(adUnit, pauseOnTap);
    }

    /**
     * The feed of a loading trigger: its offers' click urls are prepared and the unit takes it.
     */
    @Override
    @JavascriptInterface
    public final void cacheFeed(String feedJson, String triggerName) {
        // A feed for a trigger that is not LOADING, for example one already failed or ready, is
        // dropped without being stored.
        if (getTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(triggerName)) != TriggerState.LOADING) {
            return;
        }
        JSONObject feed;
        try {
            feed = new JSONObject(feedJson);
            synchronized (this) {
                feeds.put(triggerName, feed);
            }
        } catch (JSONException e) {
            // Unparseable JSON is reported, both as an error and as a load error of the trigger,
            // and the trigger then fails.
            unit.reportErrorMessage(e, adUnit + " ## cacheFeed ## " + feedJson);
            unit.reportAdUnitError(ReportConstants.AdUnitAction.LOAD, MobileCore.AD_UNIT_TRIGGER.parse(triggerName));
            fail(triggerName, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR);
            return;
        }
        // Click urls are prepared before the subclass gets the feed, so a later openOffer uses the
        // prepared urls.
        unit.prepareOfferClickUrls(feed);
        onFeedCached(triggerName, feed);
    }

    @Override
    @JavascriptInterface
    public final void onTriggerDisabled(String trigger) {
        // A disabled trigger fails with TRIGGER_DISABLED.
        fail(trigger, AdUnitEventListener.EVENT_TYPE.AD_UNIT_TRIGGER_DISABLED);
    }

    @Override
    @JavascriptInterface
    public final void onTriggerNotReady(String trigger) {
        // A trigger that is not ready fails with NOT_READY.
        fail(trigger, AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY);
    }

    @Override
    @JavascriptInterface
    public final void onWrongTrigger(String trigger, String feedTrigger) {
        // The requested trigger fails with a load error, and the mismatched feed is not stored.
        unit.reportRedirectError("Received feed with wrong trigger ## req: " + trigger + " rec: " + feedTrigger);
        fail(trigger, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR);
    }

    // Every trigger still loading fails; loaded ones keep their feeds.
    @Override
    @JavascriptInterface
    public final void reportFeedRequestError() {
        unit.reportRedirectError("Failed to bring " + adUnit + " feed");
        // The names are collected under the lock and failed afterwards, because fail removes
        // entries from triggerStates, which would break the iteration over its key set.
        ArrayList<String> loading = new ArrayList<String>();
        synchronized (this) {
            for (String trigger : triggerStates.keySet()) {
                if (triggerStates.get(trigger) == TriggerState.LOADING) {
                    loading.add(trigger);
                }
            }
        }
        for (String trigger : loading) {
            unit.reportAdUnitError(ReportConstants.AdUnitAction.LOAD, MobileCore.AD_UNIT_TRIGGER.parse(trigger));
            fail(trigger, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR);
        }
    }

    @Override
    @JavascriptInterface
    public final void openReportOffers(String trigger, String offersJson) {
        // Sends a res report with the trigger as action name and the page's offers; if offersJson
        // does not parse, the error is reported and no offers report is sent.
        try {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(unit.placement, unit.campaignId)
                    .setActionName(trigger).setOffers(new JSONArray(offersJson)).send();
        } catch (JSONException e) {
            unit.reportErrorMessage(e, adUnit + " ## openReportOffers");
        }
    }
}
