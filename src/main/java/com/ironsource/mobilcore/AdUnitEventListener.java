package com.ironsource.mobilcore;

/**
 * Receives the events of the ad units. Set it with MobileCore.setAdUnitEventListener.
 */
public interface AdUnitEventListener {

    public static enum EVENT_TYPE {
        AD_UNIT_READY,
        AD_UNIT_NOT_READY,
        AD_UNIT_LOAD_ERROR,
        AD_UNIT_ALREADY_LOADING,
        AD_UNIT_TRIGGER_DISABLED,
        AD_UNIT_SHOW,
        AD_UNIT_SHOW_ERROR,
        AD_UNIT_ALREADY_SHOWING,
        AD_UNIT_CLICK,
        AD_UNIT_DISMISSED
    }

    /**
     * Called on the thread that raised the event.
     *
     * @param unit      the ad unit the event is about
     * @param eventType what happened
     * @param triggers  the triggers the event is about
     */
    void onAdUnitEvent(MobileCore.AD_UNITS unit, EVENT_TYPE eventType, MobileCore.AD_UNIT_TRIGGER... triggers);
}
