/*
 * Robolectric tests of the reports the SDK sends to the stub server and of the bridge methods an
 * ad page calls. setUp initializes the interstitial unit, loads DEFAULT and APP_EXIT, runs the
 * flow page and opens the DEFAULT offer page; page then stands for that page in every call. count
 * and await read the server's received report requests as literal text. lastScript reads what the
 * bridge sent back to the page as a javascript url.
 */
package com.ironsource.mobilcore;

import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.APP_EXIT;
import static com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER.DEFAULT;
import static com.ironsource.mobilcore.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The SDK's reports and the ad page's bridge, AdPageScript playing the interstitial's pages. */
@RunWith(RobolectricTestRunner.class)
public class ReportBridgeTest {
    static final MobileCore.AD_UNITS I = MobileCore.AD_UNITS.INTERSTITIAL;
    final SdkTestSupport.Events events = new SdkTestSupport.Events();
    StubServer server;
    Activity activity;
    WebView page;
    File videos;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.reset();
        MobileCore.setAdUnitEventListener(events);
        MobileCore.init(RuntimeEnvironment.getApplication(), "hash", MobileCore.LOG_TYPE.PRODUCTION, I);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The folder video downloads go to; the tests check its listing directly.
        videos = new File(activity.getFilesDir(), "offerwall/videos");
        waitFor("session", () -> SessionManager.getInstance().hasSession());
        MobileCore.loadAdUnit(I, DEFAULT, APP_EXIT);
        waitFor("flow", () -> AdPageScript.flowView(I) != null);
        AdPageScript.runFlow(AdPageScript.flowView(I));
        page = AdPageScript.offerView(I, "DEFAULT");
        AdPageScript.openPage(page);
    }

    Object call(String method, Object... args) {
        return AdPageScript.call(page, method, args);
    }

    int count(String text) {
        // Pattern.quote makes text match literally, because the report texts contain characters
        // with regex meaning. The -1 limit keeps trailing matches counted.
        return server.received("/sdk/report").toString().split(Pattern.quote(text), -1).length - 1;
    }

    void await(String... texts) throws Exception {
        for (String t : texts) {
            // Each text is awaited in turn, and any of them may come from setUp's own loads.
            waitFor(t, () -> count(t) > 0);
        }
    }

    String prepareVideo(String name) {
        // Asks for one video from the stub server, with a cache count of 1, and names onVideoReady
        // as the callback that reports the result.
        call("prepareVideo", "{\"data\":[\"" + server.base() + "/files/sdk/videos/" + name
                + "\"],\"cache_num\":1,\"preparedCallback\":\"onVideoReady\"}");
        return name;
    }

    String lastScript() {
        // Idling first lets a posted callback reach the page before its last url is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void reportsOfEachKindReachTheServerWithTheirFields() throws Exception {
        call("openReportEventWithAction", "offerwall", "shown", "ow-default", "{\"k\":\"v\",\"n\":1}");
        call("openReportOffersWithFlow", "getOffers", "ok", "ow-campaign", "[{\"id\":\"ow-market\"}]");
        // The reports awaited include setUp's loadAdUnit usage with the triggers joined as
        // "DEFAULT, APP_EXIT", the first-run init, the offerwall result for DEFAULT and the
        // new_report for APP_EXIT. They also include the two page reports. In the event report the
        // extra number 1 arrives as the string "1" and params is empty.
        await("\"type\":\"usage\",\"params\":{\"ad_unit\":\"ad_unit_interstitial\",\"method\":\"loadAdUnit\","
                        + "\"is_unit_enabled\":true,\"trigger\":\"DEFAULT, APP_EXIT\"}",
                "\"type\":\"init\",\"action\":\"impression\",\"params\":{\"FirstRun\":\"true\"}",
                "\"type\":\"res\",\"placement\":\"offerwall\",\"campaign\":\"offerwall\",\"action_name\":\"DEFAULT\","
                        + "\"offers\":[{\"id\":\"ow-market\"",
                "\"type\":\"new_report\",\"action_name\":\"APP_EXIT\",\"report_id\":\"r-exit\",\"referrer\":\"ref-exit\"",
                "\"type\":\"event\",\"event\":{\"name\":\"offerwall\",\"action\":\"shown\",\"logical_name\":\"ow-default\"},"
                        + "\"params\":{},\"extras\":{\"k\":\"v\",\"n\":\"1\"}",
                "\"type\":\"res\",\"function\":\"getOffers\",\"error_status\":\"ok\",\"campaign\":\"ow-campaign\","
                        + "\"offers\":[{\"id\":\"ow-market\"}]");
    }

    @Test
    public void eachMethodIsReportedOncePerUnitAndAMalformedExtraIsAnError() throws Exception {
        // setUp's load and this one are for the same unit, and STICKEEZ is loaded twice. These 4
        // loads give 2 loadAdUnit reports, the STICKEEZ one marked not enabled.
        MobileCore.loadAdUnit(I, DEFAULT);
        MobileCore.loadAdUnit(MobileCore.AD_UNITS.STICKEEZ, DEFAULT);
        MobileCore.loadAdUnit(MobileCore.AD_UNITS.STICKEEZ, APP_EXIT);
        // The extras json is cut off, so an error report carrying JSONException is sent instead of
        // the event.
        call("openReportEventWithAction", "offerwall", "shown", "ow-default", "{\"k\":");
        await("\"is_unit_enabled\":false", "\"type\":\"error\",\"exception\":{\"class\":\"org.json.JSONException\"");
        assertEquals(2, count("\"method\":\"loadAdUnit\""));
        assertEquals(0, count("\"action\":\"shown\""));
    }

    @Test
    public void pageCallsActOnTheSdkAndTheDevice() throws Exception {
        call("setSharedPref", "seen", "ow-market");
        // getSharedPref returns the value wrapped in single quotes, and the given default when the
        // key is missing.
        assertEquals("'ow-market' 'none'", call("getSharedPref", "seen", "none") + " " + call("getSharedPref", "x", "none"));
        // The page's preferences live in "mobilecore_sdk", where the app can read them.
        assertEquals("ow-market", activity.getSharedPreferences("mobilecore_sdk", 0).getString("seen", null));
        assertFalse(((String) call("getInstalledAppPackages")).contains("com.example.blue"));
        PackageInfo blue = new PackageInfo();
        blue.packageName = "com.example.blue";
        shadowOf(activity.getPackageManager()).installPackage(blue);
        // The list follows the PackageManager and quotes each package name.
        assertTrue(((String) call("getInstalledAppPackages")).contains("\"com.example.blue\""));
        JSONObject params = new JSONObject((String) call("getMobileParams"));
        assertEquals("com.talrevel.page.newyear 320x470", params.get("package") + " " + params.get("screen_width")
                + "x" + params.get("screen_height"));
        assertEquals(3.55, (Double) call("getScreenSize"), 0.01);

        JSONObject ad = new JSONObject((String) call("getOfferwallJson")).getJSONArray("ads").getJSONObject(0);
        call("prepareLinkForOffer", ad.toString(), "onLink");
        waitFor("click url", () -> ClickUrlPool.getInstance(activity).getResult("ow-market") != null);
        // Once the click url is resolved it comes back quoted. An offer that was not prepared
        // gives an empty string.
        assertEquals("'market://details?id=com.example.blue'", call("getClickUrl", "ow-market"));
        assertEquals("", call("getClickUrl", "ow-apk"));

        assertTrue(videos.mkdirs() && new File(videos, "old.mp4").createNewFile());
        // The old file is dated at the epoch, so it is the oldest one in the folder.
        new File(videos, "old.mp4").setLastModified(0);
        prepareVideo("ad.mp4");
        waitFor("video", () -> "javascript:onVideoReady(true);".equals(lastScript()));
        // With a cache count of 1, only the new video is left in the folder.
        assertEquals("ad.mp4", String.join(",", videos.list()));
        call("playVideo", "ad.mp4", "onEnded", "onFailed");
        // playVideo starts InterstitialVideoActivity with the video's full path as the "path"
        // extra.
        Intent video = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialVideoActivity.class.getName() + " " + new File(videos, "ad.mp4"),
                video.getComponent().getClassName() + " " + video.getStringExtra("path"));

        call("mraidExpand");
        // Expanding is acknowledged by firing mraid's state change to 'expanded' on the page.
        assertEquals("javascript:mraid.fireStateChangeEvent('expanded');", lastScript());
        call("mraidOpenUrl", "market://details?id=com.example.green");
        assertEquals("market://details?id=com.example.green",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // Opening a url from the page also sends a click report.
        await("\"action\":\"click\"");
    }

    @Test
    public void aFailedDownloadFailsThePageAndNoVideoPlaysFromOutsideItsFolder() throws Exception {
        prepareVideo("missing.mp4");
        // A failed download fails the page load, leaves DEFAULT not ready and leaves the folder
        // empty.
        waitFor("load error", () -> events.has("LOAD_ERROR DEFAULT"));
        assertFalse(MobileCore.isReady(I, DEFAULT));
        assertEquals(0, videos.list().length);
        await("VideoDownloader ## ");
        assertTrue(new File(videos.getParentFile(), "outside.mp4").createNewFile());
        // The file exists, but its path leads out of the videos folder, so nothing is started and
        // a not-found report names it.
        call("playVideo", "../outside.mp4", "onEnded", "onFailed");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        await("Video file outside.mp4 not found");
    }
}
