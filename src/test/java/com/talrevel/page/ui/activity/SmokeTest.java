package com.talrevel.page.ui.activity;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.talrevel.page.newyear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        RecommendActivity a = Robolectric.buildActivity(RecommendActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class)).setup().get();
        assertNotNull(a.findViewById(R.id.ad_container));
        assertNotNull(a.getSupportActionBar());
    }
}
