/*
 * Robolectric tests of MobileCore.init and loadAdUnit against a stub server. setUp resets the SDK
 * state and keeps the StubServer, whose received requests the tests read. The first test follows
 * init through a first run and then a simulated later process. The second shows duplicate triggers
 * collapsing into one READY. The third shows that each rejected load reaches the listener as a
 * LOAD_ERROR.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.MobileCore.AD_UNITS.INTERSTITIAL;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.DEFAULT;
import static com.ironsource.mobilcore.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InitLoadTest {
    private static final String HASH = "dev-hash-42";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SdkTestSupport.Events events = new SdkTestSupport.Events();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.reset();
    }

    private void init(String hash) {
        MobileCore.init(app, hash, MobileCore.LOG_TYPE.DEBUG, INTERSTITIAL);
    }

    /**
     * Counts how often text occurs in the report requests the server received. The split limit of
     * -1 keeps trailing empty pieces, so "aXbX" split on X gives 3 pieces and a count of 2. The
     * text is used as a regex, so callers pass text without regex metacharacters.
     */
    private int reports(String text) {
        return server.received("/sdk/report").toString().split(text, -1).length - 1;
    }

    @Test
    public void initReportsOnceKeepsTheHashAndStartsTheSessionAndManagers() throws Exception {
        // An empty hash is rejected with an exception rather than ignored.
        assertThrows(IllegalArgumentException.class, () -> init(""));
        init(HASH);
        // Initializing a second time only logs "already initialized".
        init(HASH);
        assertTrue(ShadowLog.getLogsForTag("mobileCore").toString().contains("already initialized"));
        // The hash is kept in these preferences in the encoded form produced by HashCodec, and
        // never in the plain form.
        SharedPreferences prefs = app.getSharedPreferences("s#ges#gd1%ds#gos#gcs#ghss#gas#gh", 0);
        assertTrue(prefs.getAll().containsValue(HashCodec.encode(HASH)));
        assertFalse(prefs.getAll().containsValue(HASH));
        // The static field is nulled by reflection to show that getDeveloperHash still returns the
        // hash without it.
        Field hash = MobileCore.class.getDeclaredField("developerHash");
        hash.setAccessible(true);
        hash.set(null, null);
        assertEquals(HASH, MobileCore.getDeveloperHash());

        // Setting up an activity is what starts the first run. The wait needs exactly one FirstRun
        // report, a session and at least one feed request.
        Robolectric.buildActivity(Activity.class).setup();
        waitFor("first run", () -> reports("\"FirstRun\":\"true\"") == 1 && SessionManager.getInstance().hasSession()
                && !server.received("/sdk/feed").isEmpty());
        // After the first run, the first-run preference reads "false".
        assertEquals("false", WebUtils.getDefaultPrefs().getString("prefs_first_run1.0", ""));
        // The expected text pins exactly one session request carrying the unit, and one request
        // for the offerwall feed.
        assertEquals("[GET /sdk/session {units=ad_unit_interstitial}][GET /sdk/feed {name=offerwall-feed}]",
                server.received("/sdk/s") + "" + server.received("/sdk/feed"));

        // Everything is reset again, so init below runs as it would in a later process.
        SdkTestSupport.reset(); // a later process
        init(HASH);
        Robolectric.buildActivity(Activity.class).setup();
        MobileCore.loadAdUnit(INTERSTITIAL, DEFAULT);
        waitFor("load report", () -> reports("\"method\":\"loadAdUnit\"") == 1);
        // Neither form of init report is sent this time, although the load report is.
        assertEquals(0, reports("\"method\":\"init\"") + reports("\"type\":\"init\""));
    }

    @Test
    public void loadOfTriggersAndNamesDropsRepeatsAndGetsReady() throws Exception {
        MobileCore.setAdUnitEventListener(events);
        init(HASH);
        // DEFAULT is passed twice, together with the name "default", and the listener gets a
        // single READY for it.
        MobileCore.loadAdUnit(INTERSTITIAL, new MobileCore.AD_UNIT_TRIGGER[] {DEFAULT, DEFAULT},
                new String[] {"default"});
        waitFor("flow page", () -> AdPageScript.flowView(INTERSTITIAL) != null);
        AdPageScript.runFlow(AdPageScript.flowView(INTERSTITIAL));
        // The trigger becomes ready only once its offer page has been opened.
        assertTrue(AdPageScript.openPage(AdPageScript.offerView(INTERSTITIAL, "DEFAULT")));
        waitFor("ready", () -> events.has("READY"));
        assertEquals("[ad_unit_interstitial AD_UNIT_READY DEFAULT]", events.seen.toString());
        // The load timer report and the listener report each arrive exactly once.
        waitFor("load timer", () -> reports("ad_unit_interstitial_load_DEFAULT") == 1);
        waitFor("listener report", () -> reports("setAdUnitEventListener") == 1);
    }

    @Test
    public void eachRejectionOfALoadIsALoadError() throws Exception {
        init(HASH);
        MobileCore.setAdUnitEventListener(events);
        // STICKEEZ was not the unit initialized, so this load fails with the trigger NULL, as do
        // the null trigger array and the empty name below.
        MobileCore.loadAdUnit(MobileCore.AD_UNITS.STICKEEZ, DEFAULT);
        MobileCore.loadAdUnit(INTERSTITIAL, (MobileCore.AD_UNIT_TRIGGER[]) null);
        MobileCore.loadAdUnit(INTERSTITIAL, "");
        // These three triggers give one LOAD_ERROR that names all of them in the order shown in
        // the expected text.
        MobileCore.loadAdUnit(INTERSTITIAL, DEFAULT, MobileCore.AD_UNIT_TRIGGER.APP_START,
                MobileCore.AD_UNIT_TRIGGER.MAIN_MENU);
        // With no active network, even a plain DEFAULT load is rejected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MobileCore.loadAdUnit(INTERSTITIAL, DEFAULT);
        String e = "ad_unit_interstitial AD_UNIT_LOAD_ERROR ";
        assertEquals("[ad_unit_stickeez AD_UNIT_LOAD_ERROR NULL, " + e + "NULL, " + e + "NULL, " + e
                + "APP_START, DEFAULT, MAIN_MENU, " + e + "DEFAULT]", events.seen.toString());
        waitFor("session", () -> SessionManager.getInstance().hasSession());
        // None of the rejected loads created a flow page, even after the session exists.
        assertEquals(null, AdPageScript.flowView(INTERSTITIAL));
    }
}
