package com.talrevel.page;

import android.app.Application;

public class PageApplication extends Application {

    public static void runOnUiThread(Runnable r) {
        // SKELETON
    }
}
