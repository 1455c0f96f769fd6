/*
 * Robolectric tests of the interstitial unit through MobileCore, with AdPageScript playing its
 * flow page and offer pages. setUp resets the SDK and stub server, builds an activity, registers
 * events and initializes the unit, then waits for a session. load, open, show and click each drive
 * one step and then run the main looper. A trigger becomes ready only after load has run the flow
 * and open has opened its offer page. Every test checks both the listener events, through seen,
 * and the CallbackResponse results collected in said.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.BUTTON_CLICK;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.DEFAULT;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.MAIN_MENU;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.SETTINGS_SCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The interstitial through MobileCore, AdPageScript playing its flow page and ad pages. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    static final MobileCore.AD_UNITS I = MobileCore.AD_UNITS.INTERSTITIAL;
    final SdkTestSupport.Events events = new SdkTestSupport.Events();
    final List<String> said = new ArrayList<String>();
    /**
     * Records each callback as the trigger value and the type, for example "DEFAULT
     * INTERSTITIAL_BACK".
     */
    final CallbackResponse cb = (t, type) -> said.add(t.value() + " " + type);
    Activity activity;
    String files;

    @Before
    public void setUp() throws Exception {
        // The stub server's base path for the SDK's files, used to match the apk download and cpc
        // page urls.
        files = SdkTestSupport.reset().base() + "/files/sdk/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCore.setAdUnitEventListener(events);
        MobileCore.init(activity, "hash", MobileCore.LOG_TYPE.PRODUCTION, I);
        SdkTestSupport.waitFor("session", () -> SessionManager.getInstance().hasSession());
    }

    /**
     * Runs the tasks posted to the main looper, so dialogs and page calls have happened before an
     * assertion reads them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String seen() {
        // Shortens "ad_unit_interstitial AD_UNIT_READY DEFAULT" to "READY DEFAULT".
        return events.seen.toString().replace("ad_unit_interstitial AD_UNIT_", "");
    }

    static void flow() {
        AdPageScript.runFlow(AdPageScript.flowView(I));
        idle();
    }

    static void load(MobileCore.AD_UNIT_TRIGGER... triggers) {
        MobileCore.loadAdUnit(I, triggers);
        // Idling first lets the flow page be created before flow looks it up.
        idle();
        flow();
    }

    static void open(String trigger) {
        AdPageScript.openPage(AdPageScript.offerView(I, trigger));
        idle();
    }

    void show(MobileCore.AD_UNIT_TRIGGER trigger) {
        MobileCore.showInterstitial(activity, trigger, cb);
        idle();
    }

    // The shown page prepares the offer's link; the user taps the offer.
    void click(String trigger, int index, boolean closeAfter) throws Exception {
        WebView page = AdPageScript.offerView(I, trigger);
        JSONObject ad = new JSONObject((String) AdPageScript.call(page, "getOfferwallJson")).getJSONArray("ads")
                .getJSONObject(index);
        AdPageScript.call(page, "prepareLinkForOffer", ad.toString(), "onLink");
        SdkTestSupport.waitFor("click url", () -> ClickUrlPool.getInstance(activity).getResult(ad.getString("id")) != null);
        AdPageScript.clickOffer(page, index, closeAfter);
        idle();
    }

    /**
     * The activity is taken from the application because offers open from there.
     */
    String opened() {
        return shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void twoTriggersLoadShowOpenTheirOfferAndDismiss() throws Exception {
        load(DEFAULT, MAIN_MENU);
        // Loading alone is not enough; each trigger becomes ready only when its page opens.
        assertFalse(MobileCore.isReady(I, DEFAULT));
        open("DEFAULT");
        open("MAIN_MENU");
        assertTrue(MobileCore.isReady(I, DEFAULT) && MobileCore.isReady(I, MAIN_MENU));
        show(DEFAULT);
        Dialog ad = ShadowDialog.getLatestDialog();
        // A second show while the ad is up gives ALREADY_SHOWING both as an event and as a
        // callback.
        show(DEFAULT);
        click("DEFAULT", 0, false);
        assertEquals("market://details?id=com.example.blue", opened());
        ad.onBackPressed();
        idle();
        // Back dismisses the ad and uses up DEFAULT's load.
        assertFalse(ad.isShowing() || MobileCore.isReady(I, DEFAULT));
        show(MAIN_MENU);
        // Closing on click puts DISMISSED MAIN_MENU before CLICK MAIN_MENU, and the callback
        // reports it as INTERSTITIAL_BACK.
        click("MAIN_MENU", 0, true);
        assertEquals("market://details?id=com.example.purple", opened());
        assertEquals("[READY DEFAULT, READY MAIN_MENU, SHOW DEFAULT, ALREADY_SHOWING DEFAULT, CLICK DEFAULT,"
                + " DISMISSED DEFAULT, SHOW MAIN_MENU, DISMISSED MAIN_MENU, CLICK MAIN_MENU]", seen());
        assertEquals("[DEFAULT INTERSTITIAL_ALREADY_SHOWING, DEFAULT INTERSTITIAL_BACK, MAIN_MENU INTERSTITIAL_BACK]",
                said.toString());
        // A trigger that has been shown can be loaded and made ready again.
        load(DEFAULT);
        open("DEFAULT");
        assertTrue(MobileCore.isReady(I, DEFAULT));
    }

    @Test
    public void offersOpenByTypeAndTheCloseControlDismisses() throws Exception {
        load(DEFAULT);
        open("DEFAULT");
        show(DEFAULT);
        Dialog ad = ShadowDialog.getLatestDialog();
        // The offer at index 1 opens a custom scheme link, index 2 queues a DownloadManager
        // request for an apk, and index 3 opens a dialog whose WebView loads a cpc page. Each one
        // counts as a CLICK.
        click("DEFAULT", 1, false);
        assertEquals("examplegreen://open/offer", opened());
        click("DEFAULT", 2, false);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(files + "apk/red.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        click("DEFAULT", 3, false);
        View cpc = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(files + "cpc/yellow.html", shadowOf((WebView) cpc).getLastLoadedUrl());
        ArrayList<View> close = new ArrayList<View>();
        // The close control is found by its content description "close".
        ad.getWindow().getDecorView().findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        idle();
        assertFalse(ad.isShowing());
        assertEquals("[READY DEFAULT, SHOW DEFAULT, CLICK DEFAULT, CLICK DEFAULT, CLICK DEFAULT, DISMISSED DEFAULT]", seen());
        assertEquals("[DEFAULT INTERSTITIAL_BACK]", said.toString());
    }

    @Test
    public void showWhileLoadingTimesOutOrStartsWhenReady() throws Exception {
        load(DEFAULT, MAIN_MENU);
        show(MAIN_MENU);
        // MAIN_MENU's page is never opened, so the show fails within ten seconds of looper time
        // with INTERSTITIAL_SHOW_ERROR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("[MAIN_MENU INTERSTITIAL_SHOW_ERROR]", said.toString());
        load(DEFAULT, MAIN_MENU); // the timed-out trigger loads again
        show(DEFAULT);
        // A show before the trigger is ready records nothing yet.
        assertEquals("[SHOW_ERROR MAIN_MENU]", seen());
        open("DEFAULT");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The waiting show starts once the page opens, so SHOW DEFAULT comes before READY DEFAULT.
        assertEquals("[SHOW_ERROR MAIN_MENU, SHOW DEFAULT, READY DEFAULT]", seen());
    }

    @Test
    public void showWithoutTriggerLoadsThenShows() throws Exception {
        assertFalse(MobileCore.isInterstitialReady());
        // Without a trigger the show uses NONE and loads it itself; the test then only runs the
        // flow and opens the page.
        MobileCore.showInterstitial(activity, cb);
        idle();
        flow();
        open("NONE");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        // After the dismissal, isInterstitialReady reports true.
        assertTrue(MobileCore.isInterstitialReady());
        assertEquals("[SHOW NONE, READY NONE, DISMISSED NONE]", seen());
        assertEquals("[NONE INTERSTITIAL_BACK]", said.toString());
    }

    @Test
    public void feedErrorsAndNotLoadedShow() throws Exception {
        load(BUTTON_CLICK, SETTINGS_SCREEN); // no feed; a disabled feed
        // BUTTON_CLICK ends as NOT_READY and SETTINGS_SCREEN as TRIGGER_DISABLED.
        assertTrue(events.has("NOT_READY BUTTON_CLICK") && events.has("TRIGGER_DISABLED SETTINGS_SCREEN"));
        // Cleared so the final assertion holds only what follows.
        events.seen.clear();
        show(BUTTON_CLICK);
        // Showing a trigger that is not loaded gives the callback INTERSTITIAL_NOT_READY and the
        // event SHOW_ERROR.
        assertEquals("[BUTTON_CLICK INTERSTITIAL_NOT_READY]", said.toString());
        MobileCore.loadAdUnit(I, DEFAULT, MAIN_MENU);
        idle();
        WebView flow = AdPageScript.flowView(I);
        // Together, these two page calls give LOAD_ERROR for both DEFAULT and MAIN_MENU.
        AdPageScript.call(flow, "onWrongTrigger", "DEFAULT", "MAIN_MENU");
        AdPageScript.call(flow, "reportFeedRequestError");
        assertEquals("[SHOW_ERROR BUTTON_CLICK, LOAD_ERROR DEFAULT, LOAD_ERROR MAIN_MENU]", seen());
    }
}
