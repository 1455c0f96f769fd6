package com.example.mobilcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mobilcore.AdPageScript;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * The SDK as an app uses it: init with a listener, load an interstitial trigger, show it when ready.
 * Robolectric hosts it against the stand-in; AdPageScript plays the flow and offer pages' scripts.
 * Run: mvn -q -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final StubServer server = StubServer.start();
    private int printed;
    private boolean shown;

    @Test
    public void initLoadShow() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CallbackResponse response = new CallbackResponse() {
            @Override
            public void onConfirmation(AD_UNIT_TRIGGER trigger, TYPE type) {
                System.out.println("  response " + trigger + " " + type);
            }
        };
        MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
            @Override
            public void onAdUnitEvent(AD_UNITS unit, EVENT_TYPE type, AD_UNIT_TRIGGER... triggers) {
                System.out.println("  event " + unit + " " + type + " " + triggers[0]);
                if (type == EVENT_TYPE.AD_UNIT_READY) {
                    MobileCore.showInterstitial(activity, triggers[0], response);
                } else if (type == EVENT_TYPE.AD_UNIT_SHOW) {
                    shown = true;
                }
            }
        });

        System.out.println("init");
        MobileCore.init(activity, "example-hash", MobileCore.LOG_TYPE.PRODUCTION, AD_UNITS.INTERSTITIAL);
        until(() -> server.received("/sdk/feed").size() > 0);
        printRequests();

        System.out.println("load DEFAULT");
        MobileCore.loadAdUnit(AD_UNITS.INTERSTITIAL, AD_UNIT_TRIGGER.DEFAULT);
        until(() -> AdPageScript.flowView(AD_UNITS.INTERSTITIAL) != null);
        // the flow and offer pages, as their scripts would run
        AdPageScript.runFlow(AdPageScript.flowView(AD_UNITS.INTERSTITIAL));
        AdPageScript.openPage(AdPageScript.offerView(AD_UNITS.INTERSTITIAL, "DEFAULT"));
        printRequests();
        System.out.println("show (called on AD_UNIT_READY)");
        until(() -> shown);
        printRequests();
    }

    // runs the main thread's queued work until the condition holds (at most 10 s)
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    // what the stand-in ad server received since the last print
    private void printRequests() throws JSONException {
        List<StubServer.Request> got = server.received("/sdk/");
        for (; printed < got.size(); printed++) {
            StubServer.Request r = got.get(printed);
            JSONObject report = r.body.isEmpty() ? null : new JSONObject(r.body);
            System.out.println("  ad server got " + (report == null ? r.method + " " + r.path + " " + r.query
                    : "report " + report.optString("type") + " " + report.getJSONObject("params").optString("method")));
        }
    }
}
