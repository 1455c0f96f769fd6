package com.ironsource.mobilcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * With LOG_TYPE.DEBUG, follows the app's use of the SDK: where init and the show calls came from
 * and how init went, written to the log. It also checks the triggers an app asks to load.
 */
final class DebugTracker {

    private static DebugTracker instance;

    private MobileCore.LOG_TYPE logType;
    private int lastLine = -1;
    private long initTime;
    private long startTime;

    private DebugTracker() {
    }

    static synchronized DebugTracker getInstance() {
        if (instance == null) {
            instance = new DebugTracker();
        }
        return instance;
    }

    void setup(Context context, MobileCore.LOG_TYPE logType) {
        this.logType = logType;
    }

    boolean isEnabled() {
        return logType == MobileCore.LOG_TYPE.DEBUG;
    }

    /**
     * The line of the app's code that made the latest SDK call.
     */
    void recordLine(int line) {
        lastLine = line;
    }

    /**
     * Logs the first frame of the stack that is neither the SDK's nor the stack capture itself.
     */
    void recordStack(StackTraceElement[] trace) {
        for (StackTraceElement frame : trace) {
            String className = frame.getClassName();
            if (!className.startsWith("com.ironsource.mobilcore.") && !className.startsWith("dalvik.system.")
                    && !className.equals(Thread.class.getName())) {
                Logger.log("mobileCore SDK debug: called from " + frame, 3);
                return;
            }
        }
    }

    /**
     * init was called.
     */
    void markInit() {
        initTime = System.currentTimeMillis();
    }

    /**
     * The first init goes on past the already-initialized check.
     */
    void markStart() {
        startTime = System.currentTimeMillis();
    }

    void finishInit(Context context) {
        Logger.log(String.format("mobileCore SDK debug: init of %s called at line %d, started after %d ms",
                context.getPackageName(), lastLine, startTime - initTime), 3);
    }

    void saveHash(String hash, Context context, SharedPreferences.Editor editor) {
        Logger.log(String.format("mobileCore SDK debug: saving developer hash %s for %s", hash,
                context.getPackageName()), 3);
    }

    /**
     * A load needs at least one trigger, and each must have a name other than NULL (the trigger an
     * empty or missing name becomes). NONE stays loadable: the calls without a trigger use it.
     */
    boolean validateTriggers(MobileCore.AD_UNIT_TRIGGER... triggers) {
        if (triggers.length == 0) {
            Logger.log("mobileCore SDK: Failed to loadAdUnit | no triggers", 2);
            return false;
        }
        for (MobileCore.AD_UNIT_TRIGGER trigger : triggers) {
            if (trigger == null || TextUtils.isEmpty(trigger.value())
                    || trigger.equals(MobileCore.AD_UNIT_TRIGGER.nullTrigger)) {
                Logger.log("mobileCore SDK: Failed to loadAdUnit | invalid trigger " + WebUtils.triggerName(trigger), 2);
                return false;
            }
        }
        return true;
    }
}
