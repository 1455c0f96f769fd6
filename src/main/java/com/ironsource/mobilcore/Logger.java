package com.ironsource.mobilcore;

import android.util.Log;

/**
 * The SDK's log. Levels: 1 error, 2 warning, 3 info. PRODUCTION writes errors and warnings,
 * DEBUG writes every level; until init sets the type, PRODUCTION applies.
 */
final class Logger {

    private static final String TAG = "mobileCore";

    private static volatile MobileCore.LOG_TYPE logType = MobileCore.LOG_TYPE.PRODUCTION;

    private Logger() {
    }

    static void setLogType(MobileCore.LOG_TYPE type) {
        logType = type;
    }

    static void log(String message, int level) {
        if (level > 2 && logType != MobileCore.LOG_TYPE.DEBUG) {
            return;
        }
        if (level <= 1) {
            Log.e(TAG, message);
        } else if (level == 2) {
            Log.w(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }

    /**
     * For example "mobileCore SDK: ad_unit_interstitial AD_UNIT_READY trigger DEFAULT".
     */
    static void logEvent(MobileCore.AD_UNITS unit, AdUnitEventListener.EVENT_TYPE eventType,
            MobileCore.AD_UNIT_TRIGGER... triggers) {
        log("mobileCore SDK: " + unit + " " + eventType + " " + formatTriggers(triggers) + " "
                + WebUtils.triggerNames(triggers), 3);
    }

    /**
     * The word that goes before a list of trigger names: "trigger" for one, "triggers" otherwise.
     */
    static String formatTriggers(MobileCore.AD_UNIT_TRIGGER... triggers) {
        return (triggers != null && triggers.length == 1) ? "trigger" : "triggers";
    }
}
