package com.ironsource.mobilcore;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The state each ad unit keeps between its loads and shows: whether its flow page is loading,
 * whether its loaded ads have expired, how often it was shown, and the refresh settings the flow
 * sends (kept in the SDK's preferences).
 */
final class NetworkUtils {

    // the flow page of each unit while it loads; SessionManager's flow web views fill it
    static final Map<MobileCore.AD_UNITS, WebView> loadingFlows = new HashMap<MobileCore.AD_UNITS, WebView>();

    private static final Map<MobileCore.AD_UNITS, Boolean> expired = new HashMap<MobileCore.AD_UNITS, Boolean>();
    private static final Map<MobileCore.AD_UNITS, Long> loadTimes = new HashMap<MobileCore.AD_UNITS, Long>();
    private static final Map<MobileCore.AD_UNITS, Integer> showCounts = new HashMap<MobileCore.AD_UNITS, Integer>();

    private NetworkUtils() {
    }

    static boolean isLoading(MobileCore.AD_UNITS unit) {
        synchronized (loadingFlows) {
            return loadingFlows.containsKey(unit);
        }
    }

    static void stopLoading(MobileCore.AD_UNITS unit) {
        WebView flow;
        synchronized (loadingFlows) {
            flow = loadingFlows.remove(unit);
        }
        if (flow != null) {
            flow.stopLoading();
        }
    }

    /**
     * Marks the unit's ads expired, so it may not show them until it loads again; false marks
     * them fresh from now (a load starts). WebUtils.setAdUnitExpired hands on here.
     */
    static synchronized void setAdUnitExpired(MobileCore.AD_UNITS unit, boolean isExpired) {
        expired.put(unit, isExpired);
        if (!isExpired) {
            loadTimes.put(unit, System.currentTimeMillis());
        }
    }

    /**
     * True when the unit's ads are older than its refresh rate (milliseconds, 0 for no limit)
     * and, with checkMark, also when they were marked expired.
     */
    static synchronized boolean isAdUnitExpired(MobileCore.AD_UNITS unit, boolean checkMark) {
        if (checkMark && Boolean.TRUE.equals(expired.get(unit))) {
            return true;
        }
        long refreshRate = WebUtils.getPrefs().getLong(key(unit, "refresh_rate"), 0);
        Long loadTime = loadTimes.get(unit);
        return refreshRate > 0 && loadTime != null && System.currentTimeMillis() - loadTime >= refreshRate;
    }

    /**
     * A cap of 0 or less sets no limit.
     */
    static boolean isCapReached(MobileCore.AD_UNITS unit) {
        int cap = WebUtils.getPrefs().getInt(key(unit, "refresh_cap"), 0);
        return cap > 0 && getShowCount(unit) >= cap;
    }

    static synchronized void incrementShowCount(MobileCore.AD_UNITS unit) {
        setShowCount(unit, getShowCount(unit) + 1);
    }

    static synchronized int getShowCount(MobileCore.AD_UNITS unit) {
        Integer count = showCounts.get(unit);
        return count == null ? 0 : count;
    }

    static synchronized void setShowCount(MobileCore.AD_UNITS unit, int count) {
        showCounts.put(unit, count);
    }

    static void setRefreshRate(MobileCore.AD_UNITS unit, long refreshRate) {
        WebUtils.getPrefs().edit().putLong(key(unit, "refresh_rate"), refreshRate).commit();
    }

    static void setRefreshCap(MobileCore.AD_UNITS unit, int refreshCap) {
        WebUtils.getPrefs().edit().putInt(key(unit, "refresh_cap"), refreshCap).commit();
    }

    static void setRefreshRateMultiplier(MobileCore.AD_UNITS unit, float multiplier) {
        WebUtils.getPrefs().edit().putFloat(key(unit, "refresh_rate_multiplier"), multiplier).commit();
    }

    static void setPauseOnTap(MobileCore.AD_UNITS unit, boolean pauseOnTap) {
        WebUtils.getPrefs().edit().putBoolean(key(unit, "pause_on_tap"), pauseOnTap).commit();
    }

    private static String key(MobileCore.AD_UNITS unit, String name) {
        return unit + "_" + name;
    }
}
