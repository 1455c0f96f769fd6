package com.talrevel.page.ui.activity;

import android.app.Activity;

public class RateActivity extends Activity { } // SKELETON
