/*
 * Adapts ScriptBridge's calls from the page to a unit's flow: the final overrides drop the
 * arguments a unit does not use and forward to abstract methods that each unit implements, while
 * the flow's other page hooks default to doing nothing.
 */
package com.ironsource.mobilcore;

import android.webkit.JavascriptInterface;

/**
 * The bridge of a unit's flow page: the page asks it for the triggers to fetch and hands it each
 * trigger's feed and the flow's settings.
 */
abstract class AdUnitCallback extends ScriptBridge {

    /** The unit's show starts (SessionManager.markShowing). */
    public abstract void onFlowReady();

    public abstract String getTriggers();

    public abstract void onConfigReceived(long refreshRate, int refreshCap, Double refreshRateMultiplier, boolean pauseOnTap);

    public abstract void onTriggerDisabled(String trigger);

    public abstract void onTriggerNotReady(String trigger);

    public abstract void onWrongTrigger(String trigger, String feedTrigger);

    public abstract void reportFeedRequestError();

    public abstract void openReportOffers(String trigger, String offersJson);

    /**
     * Optional flow hooks are left empty, so a unit overrides only the events it handles.
     */
    @JavascriptInterface
    public void onFlowChanged(String flow, String flowName) {
    }

    @JavascriptInterface
    public void cacheFeed(String feed, String trigger) {
    }

    @JavascriptInterface
    public void onFeedClosed(String flowType, String flowName) {
    }

    @JavascriptInterface
    public void onFeedDismissed(String flowType, String flowName) {
    }

    @Override
    @JavascriptInterface
    public final String getTriggers(final String value) {
        // The page's value is ignored, so the unit alone decides which triggers are listed.
        return getTriggers();
    }

    @Override
    @JavascriptInterface
    public final void openReportOffers(final String functionName, final String errorStatus, final String campaign) {
        // errorStatus is dropped, functionName arrives as the trigger and campaign arrives as the
        // offers' JSON.
        openReportOffers(functionName, campaign);
    }

    @Override
    @JavascriptInterface
    public final void reportFeedRequestError(final String statusDesc) {
        // The status description is dropped, so a unit cannot tell one feed error from another.
        reportFeedRequestError();
    }
}
