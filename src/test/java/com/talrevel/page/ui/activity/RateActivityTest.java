/*
 * Checks when the rate screen is offered after a ringtone is set, using
 * RingtoneDetailActivityTest's helpers. The first set opens only the recommend screen, and the
 * second opens the rate screen as well. After the rate button sends the user to the store, later
 * sets open only the recommend screen again.
 */
package com.talrevel.page.ui.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.talrevel.page.ui.activity.RingtoneDetailActivityTest.BELL;
import static com.talrevel.page.ui.activity.RingtoneDetailActivityTest.assertStarted;
import static com.talrevel.page.ui.activity.RingtoneDetailActivityTest.open;
import static com.talrevel.page.ui.activity.RingtoneDetailActivityTest.ringtone;
import static com.talrevel.page.ui.activity.RingtoneDetailActivityTest.setAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrevel.page.newyear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    @Test
    public void rateIsAskedFromTheSecondSetUntilGivenAndOpensTheStore() {
        RingtoneDetailActivity a = open(ringtone("Bell", "12 KB", BELL, null)).get();
        setAs(a, 0, BUTTON_POSITIVE);
        assertStarted(a, RecommendActivity.class);
        // After the first set, recommend is the only screen started.
        assertNull(shadowOf(a).getNextStartedActivity());

        setAs(a, 0, BUTTON_POSITIVE);
        // Started activities come back newest first: the rate screen opened before the recommend one.
        assertStarted(a, RecommendActivity.class);
        // After recommend has been consumed, the next intent is the rate screen's.
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());

        // Built from the captured intent, so the rate screen sees exactly what the detail screen
        // sent.
        RateActivity r = Robolectric.buildActivity(RateActivity.class, rate).setup().get();
        r.findViewById(R.id.btn_rate).performClick();
        Intent store = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talrevel.page.newyear", store.getDataString());
        // The rate button opens the store page for the app's own package and finishes the rate
        // screen.
        assertTrue(r.isFinishing());

        // Once rated, a third set no longer asks.
        setAs(a, 0, BUTTON_POSITIVE);
        assertStarted(a, RecommendActivity.class);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
