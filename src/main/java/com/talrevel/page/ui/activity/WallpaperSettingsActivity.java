package com.talrevel.page.ui.activity;

import android.app.Activity;

public class WallpaperSettingsActivity extends Activity { } // SKELETON
