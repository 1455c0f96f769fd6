/*
 * Shared helpers for the SDK tests. reset empties the static state of a fixed list of SDK classes
 * by reflection, then starts the StubServer with an empty request log. waitFor polls a condition
 * while draining the main looper. Events records each ad unit event as one line of text that tests
 * can compare. Tests call reset before building an activity or calling MobileCore.init, so no
 * manager, pool or flag from an earlier test carries over.
 */
package com.ironsource.mobilcore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

/** The SDK tests' shared setup: fresh SDK state, the stand-in, bounded waits, a recording listener. */
final class SdkTestSupport {

    /**
     * met may throw, so a poll can call SDK code that declares checked exceptions; it is evaluated
     * again before each looper drain.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    /** Records "UNIT EVENT TRIGGERS" (names sorted) per event. */
    static final class Events implements AdUnitEventListener {
        /**
         * One entry per event, in arrival order: the unit, the type and the sorted trigger names,
         * separated by spaces.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public synchronized void onAdUnitEvent(MobileCore.AD_UNITS unit, EVENT_TYPE type,
                MobileCore.AD_UNIT_TRIGGER... triggers) {
            // Splitting and sorting makes the entry independent of the order the triggers were
            // passed; "MAIN_MENU, DEFAULT" is stored as "DEFAULT, MAIN_MENU".
            String[] names = WebUtils.triggerNames(triggers).split(", ");
            Arrays.sort(names);
            seen.add(unit + " " + type + " " + TextUtils.join(", ", names));
        }

        /**
         * Matches a substring of the whole list's text, so a fragment can also match across the
         * border between two entries.
         */
        synchronized boolean has(String text) {
            return seen.toString().contains(text);
        }
    }

    /** Forgets the SDK's static state; starts the stand-in and forgets its log. */
    static StubServer reset() throws Exception {
        // a session start still in flight from the last test must not reach that test's managers
        Field instance = SessionManager.class.getDeclaredField("instance");
        Field listeners = SessionManager.class.getDeclaredField("listeners");
        instance.setAccessible(true);
        listeners.setAccessible(true);
        // Only the listener list is emptied here; the instance field itself is nulled by the loop
        // below, since SessionManager is one of the listed classes.
        if (instance.get(null) != null) ((List<?>) listeners.get(instance.get(null))).clear();
        for (Class<?> c : new Class<?>[] {MobileCore.class, InterstitialManager.class, StickeezManager.class,
                DirectToMarketManager.class, NativeAdsManager.class, SessionManager.class, ConfigLoader.class,
                ClickUrlPool.class, AppLifecycle.class, DebugTracker.class, AdTracker.class, NetworkUtils.class,
                OfferLauncher.class, WebUtils.class, InterstitialVideoActivity.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Instance fields and synthetic fields are skipped, and so is any static of an
                // enum type, which keeps its value from one test to the next.
                if (!Modifier.isStatic(m) || f.isSynthetic() || f.getType().isEnum()) {
                    continue;
                }
                f.setAccessible(true);
                Object v = f.get(null);
                // Maps and collections are emptied in place, final or not, so any code still
                // holding the same object sees it empty. Other non-final fields become false if
                // boolean and null otherwise, and final fields that are not collections are left
                // untouched.
                if (v instanceof Map) {
                    ((Map<?, ?>) v).clear();
                } else if (v instanceof Collection) {
                    ((Collection<?>) v).clear();
                } else if (!Modifier.isFinal(m)) {
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        StubServer server = StubServer.start();
        // Clearing the log means received() only covers requests made from this point in the test.
        server.clearReceived();
        return server;
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    static void waitFor(String what, Condition condition) throws Exception {
        // The deadline is checked only after the condition fails, so a condition that is met late
        // still passes. With 20 ms sleeps there are roughly 500 polls before the 10 s limit.
        for (long end = System.currentTimeMillis() + 10000; !condition.met(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Tasks posted to the main looper run only when the test drains it, so without this
            // step callbacks from background work would never be delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
