/*
 * Static entry point of an Android ad SDK. init records which ad units the app enables, stores the
 * developer hash in preferences and starts the session and per-unit managers. The public load,
 * show and ready methods then send each call to the matching manager singleton. Most public
 * methods first report their own first use through WebUtils, finding themselves by reflection on
 * an anonymous class, return early when WebUtils says the method is not tracked, and swallow any
 * reporting error. Most calls for a unit not named in init are refused, so init must run first.
 * Outcomes flow back through notifyAdUnitEvent to the log, the offer launcher and one listener
 * supplied by the app.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds only static members, so its fields are shared by every caller in the process and are
 * written mostly by init.
 */
public abstract class MobileCore {
    /**
     * These are the preferences file and key that init writes the encoded developer hash under and
     * loadDeveloperHash reads it from. Both strings must stay unchanged, or a hash stored earlier
     * is no longer found.
     */
    private static final String PREFS_NAME = "s#ges#gd1%ds#gos#gcs#ghss#gas#gh";
    private static final String PREFS_DEVELOPER_HASH_KEY = "1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp";

    /**
     * Set by the first init call that passes the developer hash check, and never cleared in this
     * class.
     */
    protected static boolean initialized = false;
    /**
     * Cache for the developer hash: init sets it directly, and loadDeveloperHash fills it from
     * preferences when it is empty.
     */
    private static String developerHash;
    /**
     * mainHandler and appContext are set together by initContext and stay null until the first
     * init or interstitial show.
     */
    private static Handler mainHandler;
    private static Context appContext;

    /**
     * Only one listener is kept; each setAdUnitEventListener call replaces it, and passing null
     * stops delivery.
     */
    private static AdUnitEventListener eventListener;
    /**
     * Stays null until init runs, which is why the other methods call it only inside try blocks
     * that catch the resulting exception.
     */
    private static DebugTracker debugTracker = null;
    /**
     * Marks that a listener was set before any context existed, so init can send that method's
     * usage report later.
     */
    private static boolean listenerPending = false;

    /**
     * Lower-cased package of the activity that resolves the home intent during init.
     */
    private static String homePackage;

    public static final int STICKEEZ_POSITION_DEFAULT = -1;

    public static enum EStickeezPosition {
        BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT
    }

    /**
     * Set by init only when a non-null value is passed, and read by getUserParams and by the
     * first-run report.
     */
    static UserProperties userProperties;

    /**
     * Raw list of AD_UNITS filled once by the first successful init; the enabled checks are
     * contains lookups on it.
     */
    private static ArrayList enabledAdUnits = new ArrayList();

    /**
     * Falls back to appContext, so before initContext runs it can only return a hash that is
     * already cached.
     */
    protected static String getDeveloperHash() {
        return loadDeveloperHash(appContext);
    }

    /**
     * Preferences are read only while the cache is null or empty, so the first non-empty value
     * sticks for the process. A null context skips the read and returns the cache as it is,
     * possibly null.
     */
    protected static String loadDeveloperHash(Context context) {
        if (TextUtils.isEmpty(developerHash) && context != null) {
            SharedPreferences sharedPrefs = WebUtils.getPrefs(context, MobileCore.PREFS_NAME);
            developerHash = HashCodec.decode(sharedPrefs.getString(MobileCore.PREFS_DEVELOPER_HASH_KEY, ""));
        }
        return developerHash;
    }

    public static enum LOG_TYPE {
        DEBUG, PRODUCTION
    }

    /**
     * Each constant carries the label that toString returns, and reports and log lines print that
     * label. For example, INTERSTITIAL prints as "ad_unit_interstitial".
     */
    public static enum AD_UNITS {
        INTERSTITIAL("ad_unit_interstitial"),
        STICKEEZ("ad_unit_stickeez"),
        DIRECT_TO_MARKET("ad_unit_direct_to_market"),
        NATIVE_ADS("ad_unit_native_ads");

        private String label;

        private AD_UNITS(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    };

    /**
     * Wraps a free-form trigger name. Instances are compared by name, ignoring case, and several
     * shared constants cover the common names.
     */
    public static class AD_UNIT_TRIGGER {

        /**
         * NULL is the trigger used when a name is empty or missing, and NONE is the default for
         * calls that take no trigger. Both are protected, yet lookup still returns them for the
         * strings "null" and "none".
         */
        protected static final AD_UNIT_TRIGGER nullTrigger = new AD_UNIT_TRIGGER("NULL");
        protected static final AD_UNIT_TRIGGER noneTrigger = new AD_UNIT_TRIGGER("NONE");

        public static final AD_UNIT_TRIGGER DEFAULT = new AD_UNIT_TRIGGER("DEFAULT");
        public static final AD_UNIT_TRIGGER APP_START = new AD_UNIT_TRIGGER("APP_START");
        public static final AD_UNIT_TRIGGER APP_EXIT = new AD_UNIT_TRIGGER("APP_EXIT");
        public static final AD_UNIT_TRIGGER BUTTON_CLICK = new AD_UNIT_TRIGGER("BUTTON_CLICK");
        public static final AD_UNIT_TRIGGER GAME_LEVEL_END_WIN = new AD_UNIT_TRIGGER("GAME_LEVEL_END_WIN");
        public static final AD_UNIT_TRIGGER GAME_LEVEL_END_LOSE = new AD_UNIT_TRIGGER("GAME_LEVEL_END_LOSE");
        public static final AD_UNIT_TRIGGER MAIN_MENU = new AD_UNIT_TRIGGER("MAIN_MENU");
        public static final AD_UNIT_TRIGGER SETTINGS_SCREEN = new AD_UNIT_TRIGGER("SETTINGS_SCREEN");
        public static final AD_UNIT_TRIGGER ACTION_START = new AD_UNIT_TRIGGER("ACTION_START");
        public static final AD_UNIT_TRIGGER ACTION_BREAK = new AD_UNIT_TRIGGER("ACTION_BREAK");
        public static final AD_UNIT_TRIGGER ACTION_END = new AD_UNIT_TRIGGER("ACTION_END");

        /**
         * Built on the first lookup with a non-empty name; it holds every public constant plus
         * NULL and NONE.
         */
        private static ArrayList knownTriggers;
        private String name;

        protected AD_UNIT_TRIGGER(String v) {
            this.name = v;
        }

        /**
         * Always makes a new instance, even for a known name, so the result is never one of the
         * shared constants.
         */
        public static AD_UNIT_TRIGGER parse(String v) {
            return new AD_UNIT_TRIGGER(v);
        }

        /**
         * An empty or null name returns NULL without building the list. Any other name is matched
         * against the known constants, ignoring case, and the shared instance is returned. For
         * example, "app_start" gives APP_START. An unknown name such as "shop" gets a new instance
         * on every call.
         */
        protected static AD_UNIT_TRIGGER lookup(String v) {
            AD_UNIT_TRIGGER ret = nullTrigger;
            if (!TextUtils.isEmpty(v)) {
                if (knownTriggers == null) {
                    knownTriggers = new ArrayList();
                    knownTriggers.add(APP_START);
                    knownTriggers.add(APP_EXIT);
                    knownTriggers.add(BUTTON_CLICK);
                    knownTriggers.add(GAME_LEVEL_END_WIN);
                    knownTriggers.add(GAME_LEVEL_END_LOSE);
                    knownTriggers.add(noneTrigger);
                    knownTriggers.add(DEFAULT);
                    knownTriggers.add(nullTrigger);
                    knownTriggers.add(MAIN_MENU);
                    knownTriggers.add(SETTINGS_SCREEN);
                    knownTriggers.add(ACTION_START);
                    knownTriggers.add(ACTION_BREAK);
                    knownTriggers.add(ACTION_END);
                }
                // Cleared so the fallback below can tell whether the loop found a match.
                ret = null;
                for (int i = 0; i < knownTriggers.size(); i++) {
                    if (v.equalsIgnoreCase(((AD_UNIT_TRIGGER) knownTriggers.get(i)).value())) {
                        ret = (AD_UNIT_TRIGGER) knownTriggers.get(i);
                        break;
                    }
                }
                if (ret == null) {
                    ret = new AD_UNIT_TRIGGER(v);
                }
            }
            return ret;
        }

        public String value() {
            return this.name;
        }

        @Override
        public String toString() {
            return this.value();
        }

        /**
         * Compares names ignoring case. This overload takes a trigger, not Object, so HashSet and
         * List.contains still use Object's equals and hashCode on it.
         */
        public boolean equals(AD_UNIT_TRIGGER t) {
            return this.value().equalsIgnoreCase(t.value());
        }

    };

    protected static Handler getMainHandler() {
        return mainHandler;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    /**
     * Runs its body only while the handler or context is missing, so later calls with another
     * context change nothing. It stores the application context, not the one passed in.
     */
    protected static void initContext(Context context) {
        if (mainHandler == null || appContext == null) {
            // A Handler made with no arguments binds to the looper of the calling thread, which is
            // the thread of the first call here.
            mainHandler = new Handler();
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Does nothing beyond the enabled check's log when DIRECT_TO_MARKET was not named in init;
     * activity may be null.
     */
    private static void directToMarketInternal(final Activity activity, final AD_UNIT_TRIGGER trigger) {
        if (!isAdUnitEnabled(AD_UNITS.DIRECT_TO_MARKET))
            return;
        DirectToMarketManager.getInstance().showTrigger(activity, trigger);
    }

    private static void showInterstitialInternal(final Activity activity, final CallbackResponse response,
            final AD_UNIT_TRIGGER trigger) {
        Logger.log(String.format("mobileCore SDK: Requesting to show %s trigger %s", AD_UNITS.INTERSTITIAL,
                WebUtils.triggerName(trigger)), 3);

        // Records the caller's line and stack for the debug tracker. The catch also covers a null
        // tracker before init and a stack shorter than four frames.
        try {
            if (debugTracker.isEnabled()) {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                debugTracker.recordLine(trace[3].getLineNumber());
                debugTracker.recordStack(trace);
            }
        } catch (Exception e1) {
        }

        // The enabled check comes after the debug recording, so a call for a unit that is off is
        // still recorded.
        if (!isAdUnitEnabled(AD_UNITS.INTERSTITIAL))
            return;

        // This can be the first call that creates mainHandler, when no init ran before it.
        initContext(activity);
        // The show is posted rather than run inline, so the connectivity check and the manager
        // call happen later on the handler's thread.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (ConnectivityUtils.isOnline(appContext)) {
                    InterstitialManager.getInstance().showInterstitial(activity, response, trigger);
                } else {
                    Logger.log(String.format(
                            "mobileCore SDK: Failed to show %s trigger %s | No internet connection",
                            AD_UNITS.INTERSTITIAL, WebUtils.triggerName(trigger)), 3);
                    // The callback is optional; the listener is notified either way.
                    if (response != null) {
                        response.onConfirmation(trigger, CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR);
                    }

                    notifyAdUnitEvent(MobileCore.AD_UNITS.INTERSTITIAL,
                            AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, trigger);
                }
            }
        });
        return;
    }

    /**
     * When the unit is off, logs a warning that names the method in the stack frame at index 3.
     */
    private static boolean isAdUnitEnabled(AD_UNITS adUnit) {
        boolean isSupported = enabledAdUnits.contains(adUnit);

        if (!isSupported) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            if (trace != null && trace.length > 3) {
                Logger.log("Trying to use " + trace[3].getMethodName() + "() when "
                        + adUnit.getClass().getSimpleName() + "." + adUnit + " was not specified in MobileCore.init()",
                        2);
            }
        }

        return isSupported;
    }

    /**
     * Checks run in a fixed order, and each failure sends AD_UNIT_LOAD_ERROR and stops: unit
     * enabled, triggers non-null, device online, triggers accepted by the debug tracker, then the
     * manager's per-load limit. Only after all of them is the manager asked to load.
     */
    protected static void loadAdUnitInternal(AD_UNITS unit, AD_UNIT_TRIGGER... triggers) {
        // Unlike the later failures, this one sends the error with the NULL trigger and writes no
        // log line of its own.
        if (!enabledAdUnits.contains(unit)) {
            notifyAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR);
            return;
        }

        // A null array can reach this point from loadAdUnit(AD_UNITS, AD_UNIT_TRIGGER...), because
        // its de-duplication step fails and passes the array on unchanged.
        if (triggers == null) {
            Logger.log("mobileCore SDK: Failed to proceed loadAdUnit, triggers can't be null", 2);
            notifyAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR,
                    AD_UNIT_TRIGGER.nullTrigger);
            return;
        }

        Logger.log(
                String.format("mobileCore SDK: Loading %s %s %s", unit, Logger.formatTriggers(triggers)
                        , WebUtils.triggerNames(triggers)),
                3);

        // The connectivity check uses appContext, which init sets.
        if (!ConnectivityUtils.isOnline(appContext)) {
            Logger.log(
                    String.format("mobileCore SDK: Failed to loadAdUnit %s trigger %s | No internet connection",
                            unit, WebUtils.triggerNames(triggers)), 3);
            notifyAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR,
                    triggers);
            return;
        }

        // Validation runs after the connectivity check, so it is skipped entirely when offline.
        if (!DebugTracker.getInstance().validateTriggers(triggers)) {
            notifyAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, triggers);
            return;
        }

        BaseFlowAdUnit adUnitManager = null;

        // Each of the four units maps to its manager singleton.
        switch (unit) {
            case INTERSTITIAL:
                adUnitManager = InterstitialManager.getInstance();
                break;

            case STICKEEZ:
                adUnitManager = StickeezManager.getInstance();
                break;

            case NATIVE_ADS:
                adUnitManager = NativeAdsManager.getInstance();
                break;

            case DIRECT_TO_MARKET:
                adUnitManager = DirectToMarketManager.getInstance();
                break;
        }

        // A longer array than one load may carry is refused as a whole, not trimmed.
        if (adUnitManager != null && triggers.length > adUnitManager.getMaxTriggersPerLoad()) {
            Logger.log(
                    String.format("mobileCore SDK: Not possible to load more than %s trigger for %s",
                            adUnitManager.getMaxTriggersPerLoad(), unit), 2);
            // Example: with a limit of 1 per load, the triggers APP_START and MAIN_MENU both get
            // LOAD_ERROR and neither is loaded.
            notifyAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, triggers);

        } else if (adUnitManager != null && !adUnitManager.hasLoadedTriggers(triggers)) {

            // This branch is reached only when at least one trigger is not yet loaded. When every
            // trigger is already loaded, no load starts and no event is sent.
            for (AD_UNIT_TRIGGER t : triggers) {
                OfferLauncher.onAdUnitLoading(unit, t);
            }

            // The offer launcher is told about every trigger before the load starts, including
            // ones that are already loaded.
            adUnitManager.loadAdUnit(triggers);

        }
    }

    /**
     * Returns null when no user properties were given to init.
     */
    protected static JSONObject getUserParams() {
        return (userProperties != null) ? userProperties.getParams() : null;
    }

    /**
     * Same as the full init with no user properties.
     */
    public static void init(Context context, String developerHash, LOG_TYPE logtype, AD_UNITS... units) {
        init(context, developerHash, logtype, null, units);
    }

    /**
     * Reports its first use, then rejects an empty developer hash by throwing
     * IllegalArgumentException. It sets up the debug tracker on every call, but only the first
     * call that passes the hash check does the rest of the setup.
     */
    public static void init(Context context, String devHash, LOG_TYPE logtype, UserProperties userProperties,
            AD_UNITS... units) {
        // Must come first, because reporting, the debug tracker and package lookup below all use
        // appContext.
        initContext(context);
        try {
            // The anonymous class's enclosing method is this init overload, which serves as the
            // key for the once-only usage report.
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isReported(thisMethod)) {
                String[] simpleAdUnits = null;
                // Unit labels are reported as strings. For example, INTERSTITIAL and STICKEEZ are
                // sent as "ad_unit_interstitial" and "ad_unit_stickeez".
                if (units != null) {
                    simpleAdUnits = new String[units.length];
                    for (int i = 0; i < units.length; i++) {
                        simpleAdUnits[i] = units[i].toString();
                    }
                }
                WebUtils.startMethodReport("ad_unit_general", thisMethod).put("ad_units", simpleAdUnits)
                        .addExtra("log_level", WebUtils.logTypeName(logtype)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }

        // A listener set before init could not be reported yet
        if (listenerPending) {
            // The listener method is looked up by name and parameter type, so renaming it or
            // changing its signature makes this report silently stop.
            try {
                Method thisMethod = MobileCore.class
                        .getDeclaredMethod("setAdUnitEventListener", AdUnitEventListener.class);
                if (!WebUtils.isReported(thisMethod)) {
                    WebUtils.startMethodReport("ad_unit_general", thisMethod).send();
                    WebUtils.markReported(thisMethod);
                }
            } catch (NoSuchMethodException e) {
            }
            // Cleared even when the lookup fails, so the deferred report is tried only once.
            listenerPending = false;
        }

        // This check comes after the usage reports, so an init with an empty hash is still
        // reported before it throws.
        if (TextUtils.isEmpty(devHash))
            throw new IllegalArgumentException("MobileCore init method got an empty developer hash string.");

        try {
            // Runs before the initialized guard, so a repeated init still reconfigures the tracker
            // with the new log type.
            debugTracker = DebugTracker.getInstance();
            debugTracker.setup(appContext, logtype);

            if (debugTracker.isEnabled()) {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                debugTracker.recordLine(trace[3].getLineNumber());
                debugTracker.markInit();
            }
        } catch (Exception e) {
        }

        // A second call returns here, keeping the units and hash from the first call.
        if (initialized) {
            Logger.log("MobileCore was already initialized", 3);
            return;
        }

        // Set before the setup below, so a later init returns early even if this one throws
        // partway.
        initialized = true;

        try {
            if (debugTracker != null && debugTracker.isEnabled()) {
                debugTracker.markStart();
                debugTracker.finishInit(context);
            }
        } catch (Exception e) {
        }

        // Finds the package of the activity that handles the home intent; when none resolves,
        // homePackage keeps its earlier value.
        PackageManager pm = appContext.getPackageManager();
        Intent initialIntent = new Intent();
        initialIntent.setAction(Intent.ACTION_MAIN);
        initialIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = pm.resolveActivity(initialIntent, 0);
        if (ri != null && ri.activityInfo != null) {
            homePackage = ri.activityInfo.packageName;
            if (homePackage != null) {
                homePackage = homePackage.toLowerCase();
            }
        }

        // A null log type falls back to PRODUCTION.
        try {
            if (logtype != null && logtype instanceof LOG_TYPE)
                Logger.setLogType(logtype);
            else
                Logger.setLogType(LOG_TYPE.PRODUCTION);

            // A null units array throws here and is handled by the catch at the end of init.
            for (AD_UNITS unit : units) {
                enabledAdUnits.add(unit);
                Logger.log("mobileCore SDK: Initializing " + WebUtils.unitName(unit), 3);
            }

            // Cached before it is written to preferences, so getDeveloperHash works even if the
            // write below fails.
            developerHash = devHash;

            // The debug tracker gets the hash first. The hash itself is stored encoded, and commit
            // writes it synchronously.
            if (!TextUtils.isEmpty(devHash) && context != null) {
                SharedPreferences sharedPref = WebUtils.getPrefs(context, MobileCore.PREFS_NAME);
                SharedPreferences.Editor editorPref = sharedPref.edit();
                if (debugTracker.isEnabled()) {
                    debugTracker.saveHash(devHash, context, editorPref);
                }
                editorPref.putString(MobileCore.PREFS_DEVELOPER_HASH_KEY, HashCodec.encode(devHash));
                editorPref.commit();
            }

            // Both flags are read once, now; the listener below uses these copies, not values read
            // at app start.
            final String firstRun = WebUtils.getDefaultPrefs().getString("prefs_first_run", "true");
            final String firstRunV1 = WebUtils.getDefaultPrefs().getString("prefs_first_run1.0", "true");

            // Reports the first run once, then clears the first-run flags
            AppLifecycle.getInstance(appContext).addListener(new AppLifecycle.Listener() {
                @Override
                public final void onAppStart() {
                    // The report is sent only while the newer flag still reads "true". It carries
                    // the older flag as the FirstRun parameter, and both flags are then set to
                    // "false".
                    if (Boolean.valueOf(firstRunV1)) {
                        ReportBuilder report = ReportFactory
                                .create(ReportConstants.ReportType.REPORT_TYPE_INIT)
                                .setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION)
                                .addParam("FirstRun", firstRun);

                        if (MobileCore.userProperties != null) {
                            try {
                                // Every user property becomes a string extra on the report. A
                                // failure while reading them sends a separate error report and
                                // still lets the first-run report go out.
                                Iterator<String> itr = MobileCore.userProperties.getParams().keys();
                                while (itr.hasNext()) {
                                    String key = itr.next();
                                    report.addExtra(key, MobileCore.userProperties.getParams().opt(key).toString());
                                }
                            } catch (Exception e) {
                                ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR)
                                        .setException(e, "sUserProperties")
                                        .send();
                            }
                        }

                        report.send();

                        SharedPreferences.Editor editor = WebUtils.getDefaultPrefs().edit();
                        editor.putString("prefs_first_run", "false");
                        editor.putString("prefs_first_run1.0", "false");
                        editor.commit();
                    }
                }
            });

            // Called for every successful first init.
            WebUtils.registerListener(new AdTracker.Listener());

            // The parameter shadows the static field, hence the qualified name. A null argument
            // keeps any earlier value.
            if (userProperties != null) {
                MobileCore.userProperties = userProperties;
            }

            // The session starts before the per-unit managers are initialized, and it receives the
            // full list of enabled units.
            SessionManager.getInstance().start(appContext, enabledAdUnits, false);

            // Each manager is initialized with the caller's context, not appContext, and only when
            // its unit was enabled.
            if (enabledAdUnits.contains(AD_UNITS.INTERSTITIAL)) {
                InterstitialManager.getInstance().init(context);
            }

            if (enabledAdUnits.contains(AD_UNITS.STICKEEZ)) {
                StickeezManager.getInstance().init(context);
            }

            if (enabledAdUnits.contains(AD_UNITS.DIRECT_TO_MARKET)) {
                DirectToMarketManager.getInstance().init(context);
            }

            if (enabledAdUnits.contains(AD_UNITS.NATIVE_ADS)) {
                NativeAdsManager.getInstance().init(context);
            }

        } catch (Exception e) {
            // Any failure in the block above is reported with the developer hash attached instead
            // of reaching the caller.
            ReportFactory.create(appContext, ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setException(e).addParam("1%dns#ge1%dk1%do1%dt", devHash).send();
        }
    }

    /**
     * Each name goes through lookup, so empty names become NULL and known names become the shared
     * constants.
     */
    public static void loadAdUnit(AD_UNITS unit, String... triggerNames) {
        AD_UNIT_TRIGGER[] adUnitTriggers = new AD_UNIT_TRIGGER[triggerNames.length];
        for (int i = 0; i < triggerNames.length; i++) {
            adUnitTriggers[i] = AD_UNIT_TRIGGER.lookup(triggerNames[i]);
        }

        loadAdUnit(unit, adUnitTriggers);
    }

    /**
     * Concatenates the triggers and then the looked-up names, and either array may be null.
     * Example: two triggers and one name give a three-element array with the name's trigger at
     * index 2.
     */
    public static void loadAdUnit(AD_UNITS unit, AD_UNIT_TRIGGER[] adUnitTriggers, String[] adUnitTriggersNames) {
        int trLength = 0;
        int nLength = 0;

        if (adUnitTriggers != null)
            trLength = adUnitTriggers.length;

        if (adUnitTriggersNames != null)
            nLength = adUnitTriggersNames.length;

        AD_UNIT_TRIGGER[] allTriggers = new AD_UNIT_TRIGGER[trLength + nLength];

        for (int i = 0; i < trLength; i++) {
            allTriggers[i] = adUnitTriggers[i];
        }

        for (int j = 0; j < nLength; j++) {
            allTriggers[trLength + j] = AD_UNIT_TRIGGER.lookup(adUnitTriggersNames[j]);
        }

        loadAdUnit(unit, allTriggers);

    }

    /**
     * When WebUtils says this method is not tracked, the call fails at once with LOAD_ERROR.
     * Otherwise it reports its first use per unit label, removes repeated trigger instances and
     * hands off to loadAdUnitInternal.
     */
    public static void loadAdUnit(AD_UNITS unit, AD_UNIT_TRIGGER... triggers) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod)) {
                notifyAdUnitEvent(unit, AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR);
                return;
            }

            // The tag keys the report by unit label, so each unit gets its own first-use report
            // from this method.
            Object[] tag = new Object[] { unit.toString() };
            if (!WebUtils.isReported(thisMethod, tag)) {
                WebUtils.startMethodReport(unit.toString(), thisMethod).put("is_unit_enabled", isAdUnitEnabled(unit))
                        .addParam("trigger", WebUtils.triggerNames(triggers)).send();
                WebUtils.markReported(thisMethod, tag);
            }
        } catch (Throwable e) {
        }
        // Drop duplicate triggers
        try {
            // The set merges only identical instances. "APP_START" and "app_start" both become the
            // shared APP_START constant through lookup and collapse to one, but two unknown names
            // each get their own instance and both stay. The set's iteration order replaces the
            // caller's order.
            Set<AD_UNIT_TRIGGER> s = new HashSet<AD_UNIT_TRIGGER>();
            Collections.addAll(s, triggers);

            triggers = s.toArray(new AD_UNIT_TRIGGER[s.size()]);
        } catch (Exception e) {
            ReportFactory.create(appContext, ReportConstants.ReportType.REPORT_TYPE_ERROR)
                    .setException(e, "loadAdUnit ## filter triggers")
                    .send();
        }

        // A null array makes addAll throw above; that error is reported, and the null array
        // reaches this call unchanged.
        loadAdUnitInternal(unit, triggers);
    }

    /**
     * Shows with no trigger, so showInterstitialInternal receives null as the trigger.
     */
    public static void showInterstitial(Activity activity, CallbackResponse response) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.INTERSTITIAL.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.INTERSTITIAL))
                        .put("callback_response_present", response != null).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        try {
            // Records the caller's line for the debug tracker; failures, including a tracker that
            // is still null before init, are ignored.
            if (debugTracker.isEnabled()) {
                StackTraceElement[] s = Thread.currentThread().getStackTrace();
                debugTracker.recordLine(s[3].getLineNumber());
            }
        } catch (Exception e) {
        }

        showInterstitialInternal(activity, response, null);
    }

    /**
     * Returns without showing or notifying when this method is not tracked.
     */
    public static void showInterstitial(Activity activity, AD_UNIT_TRIGGER trigger, CallbackResponse response) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.INTERSTITIAL.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.INTERSTITIAL))
                        .put("callback_response_present", response != null)
                        .addParam("trigger", WebUtils.triggerName(trigger)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        try {
            if (debugTracker.isEnabled()) {
                StackTraceElement[] s = Thread.currentThread().getStackTrace();
                debugTracker.recordLine(s[3].getLineNumber());
            }
        } catch (Exception e) {
        }

        showInterstitialInternal(activity, response, trigger);
    }

    /**
     * Names go through lookup, so an empty name shows with the NULL trigger.
     */
    public static void showInterstitial(Activity activity, String trigger, CallbackResponse response) {
        showInterstitial(activity, AD_UNIT_TRIGGER.lookup(trigger), response);
    }

    /**
     * Reports the requested position, then passes it on only if STICKEEZ is enabled.
     */
    public static void setStickeezPosition(EStickeezPosition position) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ))
                        .addExtra("stickeez_position", WebUtils.positionName(position)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ))
            return;

        StickeezManager.getInstance().setPosition(position);
    }

    /**
     * The view id is passed with the activity to the manager as the anchor for the stickeez
     * position.
     */
    public static void setStickeezPositionBelowView(Activity activity, int viewId) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ))
            return;

        StickeezManager.getInstance().setPositionAnchor(activity, viewId);
    }

    /**
     * Kept for old callers; isReady with DIRECT_TO_MARKET asks the same manager method. This
     * variant also checks that the unit is enabled and returns false when it is not.
     */
    @Deprecated
    public static boolean isDirectToMarketReady(AD_UNIT_TRIGGER trigger) {
        boolean ret = false;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return false;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.DIRECT_TO_MARKET.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.DIRECT_TO_MARKET))
                        .addParam("trigger", WebUtils.triggerName(trigger)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.DIRECT_TO_MARKET))
            return ret;

        ret = DirectToMarketManager.getInstance().isReadyFor(trigger);
        return ret;
    }

    @Deprecated
    public static boolean isDirectToMarketReady(String trigger) {
        return isDirectToMarketReady(AD_UNIT_TRIGGER.lookup(trigger));
    }

    /**
     * Asks the unit's manager directly and, unlike the older per-unit checks, does not return
     * false first for a unit that was not enabled. Returns false when this method is not tracked.
     */
    public static boolean isReady(AD_UNITS unit, AD_UNIT_TRIGGER trigger) {
        boolean ret = false;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return ret;

            Object[] tag = new Object[] { unit.toString() };
            if (!WebUtils.isReported(thisMethod, tag)) {
                WebUtils.startMethodReport(unit.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(unit))
                        .addParam("trigger", trigger.toString()).send();
                WebUtils.markReported(thisMethod, tag);
            }
        } catch (Throwable e) {
        }

        switch (unit) {
            case INTERSTITIAL:
                ret = InterstitialManager.getInstance().isReadyToShow(trigger);
                break;

            case STICKEEZ:
                ret = StickeezManager.getInstance().isReadyFor(trigger);
                break;

            case NATIVE_ADS:
                ret = NativeAdsManager.getInstance().isReadyFor(trigger);
                break;

            case DIRECT_TO_MARKET:
                ret = DirectToMarketManager.getInstance().isReadyFor(trigger);
                break;
        }

        return ret;
    }

    /**
     * The name is resolved with lookup, so an empty name asks about the NULL trigger.
     */
    public static boolean isReady(AD_UNITS unit, String trigger) {
        return isReady(unit, AD_UNIT_TRIGGER.lookup(trigger));
    }

    /**
     * Asks whether an interstitial is ready for the NONE trigger.
     */
    @Deprecated
    public static boolean isInterstitialReady() {
        boolean ret = false;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return false;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.INTERSTITIAL.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.INTERSTITIAL)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.INTERSTITIAL))
            return ret;

        ret = InterstitialManager.getInstance().isReadyToShow(AD_UNIT_TRIGGER.noneTrigger);
        return ret;
    }

    /**
     * Returns false when STICKEEZ is not enabled; otherwise the result comes from the manager's
     * per-trigger check.
     */
    @Deprecated
    public static boolean isStickeeReady(AD_UNIT_TRIGGER trigger) {
        boolean ret = false;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return false;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ))
                        .addParam("trigger", WebUtils.triggerName(trigger)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ))
            return ret;

        ret = StickeezManager.getInstance().isReadyFor(trigger);
        return ret;
    }

    /**
     * Reflects the manager's direct-showing state; false when untracked or disabled.
     */
    public static boolean isStickeeShowing() {
        boolean ret = false;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return false;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ))
            return ret;

        ret = StickeezManager.getInstance().isShowingDirect();
        return ret;
    }

    /**
     * Reflects the manager's interstitial-showing state; false when untracked or disabled.
     */
    public static boolean isStickeeShowingOffers() {
        boolean ret = false;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return false;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ))
            return ret;

        ret = StickeezManager.getInstance().isShowingInterstitial();
        return ret;
    }

    /**
     * Passes the manager singleton to its static hideAll.
     */
    public static void hideStickee() {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ))
            return;

        StickeezManager.hideAll(StickeezManager.getInstance());
    }

    /**
     * Refuses with AD_UNIT_SHOW_ERROR, carrying the NULL trigger, when STICKEEZ is off or while an
     * interstitial holds a showing trigger; otherwise it asks the manager to show. The request log
     * sits inside the try, so a logging error skips tracking but not the show.
     */
    public static void showStickee(Activity activity, AD_UNIT_TRIGGER trigger) {
        try {
            Logger.log(String.format("mobileCore SDK: Requesting to show %s trigger %s", AD_UNITS.STICKEEZ,
                    WebUtils.triggerName(trigger)), 3);

            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.STICKEEZ.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.STICKEEZ))
                        .addParam("trigger", WebUtils.triggerName(trigger)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.STICKEEZ)) {
            notifyAdUnitEvent(AD_UNITS.STICKEEZ, AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR);

        } else if (InterstitialManager.getInstance().hasShowingTrigger()) {
            notifyAdUnitEvent(AD_UNITS.STICKEEZ, AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR);

            Logger.log("Interstitial is open, not showing Stickeez.", 3);
        } else {
            StickeezManager.getInstance().showTrigger(activity, trigger);
        }
    }

    /**
     * Names go through lookup before showing.
     */
    public static void showStickee(Activity activity, String trigger) {
        showStickee(activity, AD_UNIT_TRIGGER.lookup(trigger));
    }

    /**
     * No activity is available here, so the manager receives null for it.
     */
    public static void directToMarket(AD_UNIT_TRIGGER trigger) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.DIRECT_TO_MARKET.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.DIRECT_TO_MARKET))
                        .addParam("trigger", WebUtils.triggerName(trigger)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }

        directToMarketInternal(null, trigger);
    }

    public static void directToMarket(String trigger) {
        directToMarket(AD_UNIT_TRIGGER.lookup(trigger));
    }

    /**
     * Same as the one-argument form but passes the caller's activity to the manager.
     */
    public static void directToMarket(Activity activity, AD_UNIT_TRIGGER trigger) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.DIRECT_TO_MARKET.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.DIRECT_TO_MARKET))
                        .addParam("trigger", WebUtils.triggerName(trigger)).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }

        directToMarketInternal(activity, trigger);
    }

    public static void directToMarket(Activity activity, String trigger) {
        directToMarket(activity, AD_UNIT_TRIGGER.lookup(trigger));
    }

    // Native Ads
    public static NativeAdsAdapter buildNativeAdsAdapter(Activity activity, BaseAdapter baseAdapter, int viewType) {
        // Uses the NONE trigger when the caller gives none.
        return buildNativeAdsAdapter(activity, baseAdapter, viewType, AD_UNIT_TRIGGER.noneTrigger);
    }

    /**
     * Returns null when the method is not tracked or NATIVE_ADS is off; otherwise the manager
     * builds the wrapping adapter. The report reads trigger.value(), so a null trigger only breaks
     * the report, which the catch absorbs.
     */
    public static NativeAdsAdapter buildNativeAdsAdapter(Activity activity, BaseAdapter baseAdapter, int viewType,
            AD_UNIT_TRIGGER trigger) {
        NativeAdsAdapter ret = null;
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return ret;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.NATIVE_ADS.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.NATIVE_ADS))
                        .addParam("trigger", trigger.value()).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }

        if (!isAdUnitEnabled(AD_UNITS.NATIVE_ADS))
            return null;

        ret = NativeAdsManager.getInstance().buildAdapter(activity, baseAdapter, viewType, trigger);
        return ret;
    }

    /**
     * Unlike the other String overloads, this one wraps the name as given instead of calling
     * lookup, so "none" does not become the shared NONE constant.
     */
    public static NativeAdsAdapter buildNativeAdsAdapter(Activity activity, BaseAdapter baseAdapter, int viewType,
            String trigger) {
        return buildNativeAdsAdapter(activity, baseAdapter, viewType, new AD_UNIT_TRIGGER(trigger));
    }

    /**
     * The flag is reported, then passed to the manager only when NATIVE_ADS is enabled.
     */
    public static void setNativeAdsBannerSupport(boolean supports) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (!WebUtils.isTracked(thisMethod))
                return;

            if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport(AD_UNITS.NATIVE_ADS.toString(), thisMethod)
                        .put("is_unit_enabled", isAdUnitEnabled(AD_UNITS.NATIVE_ADS))
                        .put("support_banners", supports).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }
        if (!isAdUnitEnabled(AD_UNITS.NATIVE_ADS))
            return;

        NativeAdsManager.getInstance().setBannerSupport(supports);
    }

    /**
     * Stores the listener even when reporting fails. Before any context exists, the usage report
     * is deferred to init through listenerPending.
     */
    public static void setAdUnitEventListener(AdUnitEventListener listener) {
        try {
            Method thisMethod = new Object() {
            }.getClass().getEnclosingMethod();
            if (appContext == null) {
                listenerPending = true;
            } else if (!WebUtils.isReported(thisMethod)) {
                WebUtils.startMethodReport("ad_unit_general", thisMethod).send();
                WebUtils.markReported(thisMethod);
            }
        } catch (Throwable e) {
        }

        eventListener = listener;
    }

    /**
     * Events without a trigger are sent with the NULL trigger, so listeners always receive at
     * least one trigger.
     */
    protected static void notifyAdUnitEvent(AD_UNITS unit, AdUnitEventListener.EVENT_TYPE eventType) {
        notifyAdUnitEvent(unit, eventType, AD_UNIT_TRIGGER.nullTrigger);
    }

    /**
     * Logs the event first. For AD_UNIT_READY it tells the offer launcher about each trigger, and
     * only then calls the app's listener on the current thread.
     */
    protected static void notifyAdUnitEvent(AD_UNITS unit,
            AdUnitEventListener.EVENT_TYPE eventType, AD_UNIT_TRIGGER... triggers) {

        Logger.logEvent(unit, eventType, triggers);

        if (eventType.equals(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY))
            for (AD_UNIT_TRIGGER trigger : triggers)
                OfferLauncher.onAdUnitReady(unit, trigger);
        if (eventListener != null)
            eventListener.onAdUnitEvent(unit, eventType, triggers);
    }

    /**
     * Missing keys reach WebUtils as empty strings through optString; text that is not valid JSON
     * is ignored and nothing is set.
     */
    private static void setMediationParams(String params) {
        try {
            JSONObject paramsObj = new JSONObject(params);
            WebUtils.setPlugin(paramsObj.optString("plugin"));
            WebUtils.setMediation(paramsObj.optString("mediation"));
        } catch (Exception e) {
        }
    }
}
