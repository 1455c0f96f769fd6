package com.talrevel.page.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talrevel.page.newyear.R;

import unnamed.AppUtils;
import unnamed.RateHelper;

/**
 * Asks the user to rate the app. Rating opens the app's store page and is remembered, so the
 * screen is not offered again.
 */
public class RateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateHelper.setRated(getApplicationContext());
                AppUtils.openUrl(RateActivity.this, "market://details?id=" + getPackageName());
                finish();
            }
        });
    }
}
