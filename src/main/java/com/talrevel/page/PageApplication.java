package com.talrevel.page;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The application. Gives helpers that run off the main thread a way back onto it.
 */
public class PageApplication extends Application {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /** Runs r on the main thread: now when called there, else as soon as the main looper gets to it. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            UI_HANDLER.post(r);
        }
    }
}
