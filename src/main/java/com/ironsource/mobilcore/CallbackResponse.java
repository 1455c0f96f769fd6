package com.ironsource.mobilcore;

/**
 * Receives the outcome of a showInterstitial call.
 */
public interface CallbackResponse {

    public static enum TYPE {
        INTERSTITIAL_NOT_READY,
        INTERSTITIAL_SHOW_ERROR,
        INTERSTITIAL_ALREADY_SHOWING,
        INTERSTITIAL_BACK
    }

    /**
     * @param trigger the trigger the interstitial was shown for
     * @param type    the outcome
     */
    void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE type);
}
