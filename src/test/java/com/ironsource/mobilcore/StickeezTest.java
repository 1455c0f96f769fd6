/*
 * Drives the stickee ad unit end to end through MobileCore against the StubServer, with
 * AdPageScript playing the flow and offer pages that the SDK loads into WebViews. Each test starts
 * a session, loads a trigger, waits until it is ready and shows it, then checks the layout, the
 * opened market links, the dialogs and the exact event sequence. The helpers enforce the order the
 * SDK needs: load idles before running the flow page, loadOfferwall waits for the animation before
 * opening the offer page, and click waits for the offer's link before tapping. tearDown undoes the
 * page overrides used by the failure test.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.BUTTON_CLICK;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.DEFAULT;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.MAIN_MENU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The stickee through MobileCore, AdPageScript playing its flow page and offerwall page. */
@RunWith(RobolectricTestRunner.class)
public class StickeezTest {
    static final MobileCore.AD_UNITS S = MobileCore.AD_UNITS.STICKEEZ;
    /**
     * JUnit creates a new test instance for each test method, so every test gets an empty
     * recorder.
     */
    final SdkTestSupport.Events events = new SdkTestSupport.Events();
    StubServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCore.setAdUnitEventListener(events);
    }

    @After
    public void tearDown() {
        // Passing null removes any override; this runs even when a test fails, so later tests get
        // the normal pages.
        server.serveInstead("sdk/offer.html", null);
        server.serveInstead("sdk/flow.html", null);
    }

    /**
     * Blocks until SessionManager reports a session, so the loads that follow act on an open
     * session.
     */
    void start(MobileCore.AD_UNITS... units) throws Exception {
        MobileCore.init(activity, "hash", MobileCore.LOG_TYPE.PRODUCTION, units);
        SdkTestSupport.waitFor("session", () -> SessionManager.getInstance().hasSession());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String seen() {
        // Strips the stickee prefix so entries read like "READY DEFAULT". Entries from other units
        // keep their full prefix, and the interstitial test removes those itself.
        return events.seen.toString().replace("ad_unit_stickeez AD_UNIT_", "");
    }

    /**
     * Idling first runs the work the load posted, so the flow page exists by the time flowView
     * looks it up and runFlow plays it.
     */
    static void load(MobileCore.AD_UNIT_TRIGGER trigger) {
        MobileCore.loadAdUnit(S, trigger);
        idle();
        AdPageScript.runFlow(AdPageScript.flowView(S));
    }

    static void ready(MobileCore.AD_UNIT_TRIGGER trigger) throws Exception {
        SdkTestSupport.waitFor("ready", () -> MobileCore.isStickeeReady(trigger));
    }

    /**
     * Searches the whole window by content description and returns the first match, or null when
     * nothing matches.
     */
    View view(String description) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    // The stickee's place over the activity: gravity, top margin.
    String place() {
        // Printing the gravity in hex makes combined flags easy to compare: TOP|RIGHT is
        // 0x30|0x05, so the result reads "35 24" for a top margin of 24.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view("stickeez-container").getLayoutParams();
        return Integer.toHexString(p.gravity) + " " + p.topMargin;
    }

    void show(MobileCore.AD_UNIT_TRIGGER trigger) {
        MobileCore.showStickee(activity, trigger);
        idle();
    }

    void click(String description, String offer) throws Exception {
        // The tap happens only once the pool holds a result for that offer id.
        SdkTestSupport.waitFor("click url", () -> ClickUrlPool.getInstance(activity).getResult(offer) != null);
        view(description).performClick();
        idle();
    }

    // The hide animation plays out.
    static void hidden() {
        // Advancing one second of fake time lets the hide animation finish and the container be
        // removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The offerwall stickee of MAIN_MENU loads: its feed, its animation, then its offer page.
    WebView loadOfferwall() throws Exception {
        load(MAIN_MENU);
        WebView page = AdPageScript.offerView(S, "MAIN_MENU");
        // The offer page is opened only after the manager's state reports ready. The trigger is
        // not ready at that point, so ready then waits for the page.
        SdkTestSupport.waitFor("animation", () -> StickeezManager.getInstance().state.ready);
        AdPageScript.openPage(page);
        ready(MAIN_MENU);
        return page;
    }

    // The page readies its first offer's link, then a handle click opens the offerwall.
    void openOfferwall(WebView page) throws Exception {
        // Uses the page's own script to read the feed JSON, takes the first id from "ads" and asks
        // the page to prepare that offer's link before the handle is tapped.
        String ad = new JSONObject((String) AdPageScript.call(page, "getOfferwallJson")).getJSONArray("ads").getString(0);
        AdPageScript.call(page, "prepareLinkForOffer", ad);
        click("stickeez-handle", "st-offerwall");
    }

    static void hideStickee() {
        MobileCore.hideStickee();
        idle();
        hidden();
    }

    String opened() {
        // Consumes the newest started-activity intent, so each call reports a different start.
        return shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void bannerStickeeLoadsShowsAtItsPositionOpensItsOfferAndCloses() throws Exception {
        start(S);
        load(DEFAULT);
        ready(DEFAULT);
        assertTrue(MobileCore.isReady(S, DEFAULT));
        // Loading unpacks the stickee's image assets under the app's files directory.
        File unpacked = new File(activity.getFilesDir(), "STICKEEZ_assets/stickee");
        assertTrue(new File(unpacked, "idle/1.png").isFile() && new File(unpacked, "drawable-xxxhdpi/bg.9.png").isFile());
        MobileCore.setStickeezPosition(MobileCore.EStickeezPosition.TOP_RIGHT);
        show(DEFAULT);
        assertTrue(MobileCore.isStickeeShowing());
        assertEquals(Integer.toHexString(Gravity.TOP | Gravity.RIGHT) + " 24", place()); // below the status bar
        click("stickeez-handle", "st-banner-a");
        assertTrue(MobileCore.isStickeeShowingOffers());
        ImageView banner = (ImageView) view("stickeez-banner");
        assertEquals(60, banner.getDrawable().getIntrinsicWidth()); // the downloaded banner image
        click("stickeez-banner", "st-banner-a");
        assertEquals("market://details?id=com.example.alpha", opened());
        // The banner click hides the stickee; once the animation ends, its container is gone.
        hidden();
        assertNull(view("stickeez-container"));
        load(DEFAULT);
        ready(DEFAULT);
        show(DEFAULT);
        // Clearing the log first means the report check only sees requests caused by the close
        // tap.
        server.clearReceived();
        view("stickeez-close").performClick();
        hidden();
        SdkTestSupport.waitFor("no thanks", () -> server.received("/sdk/report").toString().contains("no_thanks"));
        assertFalse(MobileCore.isStickeeShowing());
        // Each load gives READY and each show gives SHOW, a banner click gives CLICK and then
        // DISMISSED, and the close button gives only DISMISSED.
        assertEquals("[READY DEFAULT, SHOW DEFAULT, CLICK DEFAULT, DISMISSED DEFAULT, READY DEFAULT, SHOW DEFAULT,"
                + " DISMISSED DEFAULT]", seen());
    }

    @Test
    public void directAndOfferwallStickeesShowBelowTheirAnchorAndOpenTheirOffer() throws Exception {
        // Two 60x40 anchors, with ids 1 and 2, sit at the left and right of the content, so each
        // stickee can be placed below a different view.
        FrameLayout content = new FrameLayout(activity);
        for (int id = 1; id <= 2; id++) {
            View anchor = new View(activity);
            anchor.setId(id);
            content.addView(anchor, new FrameLayout.LayoutParams(60, 40, id == 1 ? Gravity.LEFT : Gravity.RIGHT));
        }
        activity.setContentView(content);
        idle();
        int[] at = new int[2];
        content.getLocationInWindow(at);
        // Both anchors sit at the content's top edge, so the expected margin is the content's y in
        // the window plus the anchor height: content at y 24 gives " 64".
        String below = " " + (at[1] + 40);
        start(S);
        load(BUTTON_CLICK);
        ready(BUTTON_CLICK);
        MobileCore.setStickeezPositionBelowView(activity, 1);
        show(BUTTON_CLICK);
        // Left anchor: TOP|LEFT is 0x30|0x03, printed as "33".
        assertEquals(Integer.toHexString(Gravity.TOP | Gravity.LEFT) + below, place());
        click("stickeez-handle", "st-direct");
        assertEquals("market://details?id=com.example.gamma", opened());
        hidden();

        load(MAIN_MENU);
        WebView page = AdPageScript.offerView(S, "MAIN_MENU");
        assertEquals(server.base() + "/sdk/offer?feed=stickeez-feed&trigger=MAIN_MENU", shadowOf(page).getLastLoadedUrl());
        SdkTestSupport.waitFor("animation", () -> StickeezManager.getInstance().state.ready);
        // The animation is ready, but the trigger is not ready until its offer page has opened.
        assertFalse(MobileCore.isStickeeReady(MAIN_MENU));
        AdPageScript.openPage(page);
        ready(MAIN_MENU);
        MobileCore.setStickeezPositionBelowView(activity, 2);
        show(MAIN_MENU);
        assertEquals(Integer.toHexString(Gravity.TOP | Gravity.RIGHT) + below, place());
        openOfferwall(page);
        assertTrue(MobileCore.isStickeeShowingOffers() && ShadowDialog.getLatestDialog().isShowing());
        AdPageScript.clickOffer(page, 0, true);
        idle();
        assertEquals("market://details?id=com.example.delta", opened());
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || MobileCore.isStickeeShowingOffers());
        // The offerwall trigger reports SHOW twice before its CLICK; the direct trigger reports it
        // once.
        assertEquals("[READY BUTTON_CLICK, SHOW BUTTON_CLICK, CLICK BUTTON_CLICK, DISMISSED BUTTON_CLICK, READY MAIN_MENU,"
                + " SHOW MAIN_MENU, SHOW MAIN_MENU, CLICK MAIN_MENU, DISMISSED MAIN_MENU]", seen());
    }

    @Test
    public void aLoadMadeRightAfterInitStartsWhenTheSessionOpens() throws Exception {
        // The load is made before the session opens; the test checks that it still runs once the
        // session exists.
        MobileCore.init(activity, "hash", MobileCore.LOG_TYPE.PRODUCTION, S);
        MobileCore.loadAdUnit(S, DEFAULT);
        SdkTestSupport.waitFor("session", () -> SessionManager.getInstance().hasSession());
        // Idling after the session opens runs the deferred load, so the flow page exists for
        // runFlow.
        idle();
        AdPageScript.runFlow(AdPageScript.flowView(S));
        ready(DEFAULT);
        // Exactly one READY: the early load is neither lost nor run twice.
        assertEquals("[READY DEFAULT]", seen());
    }

    @Test
    public void hideStickeeDismissesAnOpenOfferwallOnceAndLeavesALoadedStickeeReady() throws Exception {
        start(S);
        WebView page = loadOfferwall();
        show(MAIN_MENU);
        openOfferwall(page);
        // Hiding while the offerwall is open closes its dialog and produces a single DISMISSED.
        hideStickee();
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || MobileCore.isStickeeShowingOffers());
        // The second load is hidden without being shown; the expected sequence shows that this
        // adds no event and leaves the trigger ready.
        loadOfferwall();
        hideStickee();
        assertTrue(MobileCore.isStickeeReady(MAIN_MENU));
        assertEquals("[READY MAIN_MENU, SHOW MAIN_MENU, SHOW MAIN_MENU, DISMISSED MAIN_MENU, READY MAIN_MENU]", seen());
    }

    @Test
    public void refusedWhileAnInterstitialShowsThenShowsAndHides() throws Exception {
        MobileCore.AD_UNITS i = MobileCore.AD_UNITS.INTERSTITIAL;
        start(S, i);
        load(DEFAULT);
        ready(DEFAULT);
        MobileCore.loadAdUnit(i, DEFAULT);
        idle();
        AdPageScript.runFlow(AdPageScript.flowView(i));
        idle();
        AdPageScript.openPage(AdPageScript.offerView(i, "DEFAULT"));
        idle();
        // Shows the interstitial with a listener that ignores its callbacks, so its dialog is up
        // when the stickee show is tried.
        MobileCore.showInterstitial(activity, DEFAULT, (t, type) -> { });
        idle();
        // Refused while the interstitial's dialog is showing; this is recorded as SHOW_ERROR with
        // NULL as the trigger text.
        show(DEFAULT);
        assertFalse(MobileCore.isStickeeShowing());
        // Closing the interstitial's dialog lets the next show succeed.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        show(DEFAULT);
        assertTrue(MobileCore.isStickeeShowing());
        hideStickee();
        assertFalse(MobileCore.isStickeeShowing() || view("stickeez-container") != null);
        // The regex drops interstitial entries, each of which ends with ", " inside the list text.
        assertEquals("[READY DEFAULT, SHOW_ERROR NULL, SHOW DEFAULT, DISMISSED DEFAULT]",
                seen().replaceAll("ad_unit_interstitial [^,]*, ", ""));
    }

    @Test
    public void pageErrorsAndFeedFailuresRetryThreeTimesThenFailTheLoad() throws Exception {
        start(S);
        // The offer page is served as missing.html, so the first page load fails.
        server.serveInstead("sdk/offer.html", "missing.html");
        load(MAIN_MENU);
        AdPageScript.load(AdPageScript.offerView(S, "MAIN_MENU"));
        SdkTestSupport.waitFor("animation", () -> StickeezManager.getInstance().state.ready);
        // The flow page now fails as well, so every retry fails.
        server.serveInstead("sdk/flow.html", "missing.html");
        // The offer page failure is failure 1. Before each of the runs for failures 2, 3 and 4, no
        // event has been reported; only after the fourth failure does LOAD_ERROR appear.
        for (int failure = 2; failure <= 4; failure++) {
            assertEquals("[]", seen());
            idle();
            AdPageScript.runFlow(AdPageScript.flowView(S));
        }
        assertEquals("[LOAD_ERROR MAIN_MENU]", seen());
    }
}
