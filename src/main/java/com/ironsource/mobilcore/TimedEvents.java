package com.ironsource.mobilcore;

/**
 * The spans of time the SDK measures between two moments of an ad's life.
 */
final class TimedEvents {

    private TimedEvents() {
    }

    enum Type {
        INTERSTITIAL_IMPRESSION_TO_CLICK,
        INTERSTITIAL_CLICK_TO_START
    }
}
