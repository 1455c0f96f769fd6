package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

/**
 * Tells listeners, once each, that the app has started: when the first activity is resumed after
 * the listener was added, or at once when that already happened.
 */
final class AppLifecycle extends ActivityCallbacks {

    interface Listener {
        void onAppStart();
    }

    private static AppLifecycle instance;

    private final Application application;
    private final ArrayList<Listener> pendingListeners = new ArrayList<Listener>();
    private boolean started = false;

    private AppLifecycle(Application application) {
        this.application = application;
    }

    /**
     * One instance per application, watching that application's activities.
     */
    static synchronized AppLifecycle getInstance(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (instance == null || instance.application != app) {
            instance = new AppLifecycle(app);
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    void addListener(Listener listener) {
        if (started) {
            listener.onAppStart();
        } else {
            pendingListeners.add(listener);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (started) {
            return;
        }
        started = true;
        ArrayList<Listener> listeners = new ArrayList<Listener>(pendingListeners);
        pendingListeners.clear();
        for (Listener listener : listeners) {
            listener.onAppStart();
        }
    }
}
