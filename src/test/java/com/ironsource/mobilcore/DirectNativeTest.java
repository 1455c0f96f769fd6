/*
 * Robolectric tests of the direct-to-market and native ads units, driven through MobileCore with
 * AdPageScript playing the flow page. Each test calls start for one unit, which resets the SDK and
 * stub server, builds an activity, registers events and waits for a session. It then loads the
 * unit and calls flow, which waits for READY and the offers' resolved click urls. The assertions
 * check the market intents that were started, the order of the recorded listener events, and the
 * rows that NativeAdsAdapter mixes into a plain ArrayAdapter.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.APP_START;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.DEFAULT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectNativeTest {
    /**
     * The expected event strings are built from these units' string forms.
     */
    static final MobileCore.AD_UNITS D = MobileCore.AD_UNITS.DIRECT_TO_MARKET, N = MobileCore.AD_UNITS.NATIVE_ADS;
    final SdkTestSupport.Events events = new SdkTestSupport.Events();
    Activity activity;

    /**
     * Only the unit passed here is initialized, so any other unit counts as not enabled for that
     * test.
     */
    void start(MobileCore.AD_UNITS unit) throws Exception {
        SdkTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCore.setAdUnitEventListener(events);
        MobileCore.init(activity, "hash", MobileCore.LOG_TYPE.PRODUCTION, unit);
        SdkTestSupport.waitFor("session", () -> SessionManager.getInstance().hasSession());
    }

    // The flow page hands the unit its feeds; waits for READY and the offers' resolved click urls.
    void flow(MobileCore.AD_UNITS unit, String... offers) throws Exception {
        // Runs the work posted to the main looper so the unit's flow page exists before runFlow
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        AdPageScript.runFlow(AdPageScript.flowView(unit));
        SdkTestSupport.waitFor("ready", () -> events.has("READY"));
        // Each listed offer id must have a result in ClickUrlPool before a test opens it, because
        // the market page it leads to comes from that result.
        for (String id : offers) {
            SdkTestSupport.waitFor(id, () -> ClickUrlPool.getInstance(activity).getResult(id) != null);
        }
    }

    static void assertMarket(Intent intent, String app) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example." + app, intent.getDataString());
    }

    /**
     * Wraps app rows "r0" up to "r" followed by rows minus one in the SDK's adapter. The result is
     * null when native ads were not the unit that was initialized.
     */
    NativeAdsAdapter build(int rows) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < rows; i++) {
            items.add("r" + i);
        }
        return MobileCore.buildNativeAdsAdapter(activity,
                new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items), 1, DEFAULT);
    }

    // Each row: the app's text, or [image width, title] of an ad row.
    static String show(NativeAdsAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // View type 0 is an app row, which is a bare TextView. Any other type is an ad row,
            // whose child 0 is an ImageView holding a BitmapDrawable and whose child 1 is the
            // title.
            if (adapter.getItemViewType(i) == 0) {
                rows.append(((TextView) adapter.getView(i, null, null)).getText()).append(' ');
                continue;
            }
            ViewGroup row = (ViewGroup) adapter.getView(i, null, null);
            rows.append('[').append(((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap()
                    .getWidth()).append(' ').append(((TextView) row.getChildAt(1)).getText()).append("] ");
        }
        // Drops the space appended after the last row.
        return rows.toString().trim();
    }

    @Test
    public void directToMarketOpensTheLoadedOffersMarketPage() throws Exception {
        start(D);
        MobileCore.loadAdUnit(D, DEFAULT, APP_START);
        flow(D, "dtm-orange", "dtm-purple");
        assertTrue(MobileCore.isDirectToMarketReady(DEFAULT) && MobileCore.isReady(D, "APP_START"));
        // The call with an activity starts the market page from that activity, and the call
        // without one starts it from the application. Each trigger opens its own offer: orange for
        // DEFAULT, purple for APP_START.
        MobileCore.directToMarket(activity, DEFAULT);
        assertMarket(shadowOf(activity).getNextStartedActivity(), "orange");
        MobileCore.directToMarket(APP_START);
        assertMarket(shadowOf(activity.getApplication()).getNextStartedActivity(), "purple");
        // Showing DEFAULT used up its load, so that trigger is no longer ready.
        assertFalse(MobileCore.isDirectToMarketReady(DEFAULT));
        // The two READY events come in the load set's order, which is not fixed.
        assertTrue(events.seen.subList(0, 2).containsAll(Arrays.asList(
                D + " AD_UNIT_READY DEFAULT", D + " AD_UNIT_READY APP_START")));
        // After the two READY events, each show is followed by its click, in the order of the
        // calls.
        assertEquals("[" + D + " AD_UNIT_SHOW DEFAULT, " + D + " AD_UNIT_CLICK DEFAULT, " + D + " AD_UNIT_SHOW APP_START, "
                + D + " AD_UNIT_CLICK APP_START]", events.seen.subList(2, events.seen.size()).toString());
    }

    // Direct to market not loaded: no page, a not-ready event; native ads not enabled: no adapter.
    @Test
    public void unloadedOrDisabledUnitsShowNothing() throws Exception {
        start(D);
        // No load preceded this, so no page is started and the listener gets a single NOT_READY.
        MobileCore.directToMarket(activity, DEFAULT);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[" + D + " AD_UNIT_NOT_READY DEFAULT]", events.seen.toString());
        // The unit initialized here is direct to market, so no native ads adapter is built.
        assertNull(build(9));
    }

    @Test
    public void nativeAdsAdapterMixesTheLoadedAdsIn() throws Exception {
        start(N);
        MobileCore.loadAdUnit(N, DEFAULT);
        flow(N, "na-orange");
        NativeAdsAdapter adapter = build(10);
        // With 10 app rows, an ad follows r2 and r5. Only two ads appear, both 16 pixels wide,
        // because banner support is off.
        assertEquals("r0 r1 r2 [16 Orange App] r3 r4 r5 [16 Purple App] r6 r7 r8 r9", show(adapter));
        // Position 3 is the Orange App row. Clicking it opens orange's market page and adds CLICK
        // after SHOW.
        adapter.getView(3, null, null).performClick();
        assertMarket(shadowOf(activity).getNextStartedActivity(), "orange");
        assertEquals("[" + N + " AD_UNIT_READY DEFAULT, " + N + " AD_UNIT_SHOW DEFAULT, " + N + " AD_UNIT_CLICK DEFAULT]",
                events.seen.toString());
    }

    // Banner ads mix in only with banner support; an ad row follows each three app rows while ads last.
    @Test
    public void bannerSupportAndAdRowPositions() throws Exception {
        start(N);
        MobileCore.loadAdUnit(N, DEFAULT);
        // No offer ids are awaited, since nothing here is clicked.
        flow(N);
        MobileCore.setNativeAdsBannerSupport(true);
        // Banner support adds the 64-pixel-wide Teal Game as a third ad after r8.
        assertEquals("r0 r1 r2 [16 Orange App] r3 r4 r5 [16 Purple App] r6 r7 r8 [64 Teal Game] r9", show(build(10)));
        // With 5 rows there are never three more app rows after the first ad, so only one ad
        // appears.
        assertEquals("r0 r1 r2 [16 Orange App] r3 r4", show(build(5)));
        MobileCore.setNativeAdsBannerSupport(false);
        // Turning support off drops the Teal Game row, so no ad follows r8 even with 9 rows.
        assertEquals("r0 r1 r2 [16 Orange App] r3 r4 r5 [16 Purple App] r6 r7 r8", show(build(9)));
    }
}
