package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The session with the ad server and each ad unit's flow: the flow page, loaded into a web view
 * whose script bridge is the unit's AdUnitCallback, asks for the unit's pending triggers and hands
 * it their feeds.
 */
final class SessionManager {

    /**
     * Told on the main thread whether the session opened.
     */
    interface Listener {
        void onSessionError();

        void onSessionResumed();
    }

    /**
     * Told when an activity of the app resumes or pauses.
     */
    interface LifecycleListener {
        void onResume();

        void onPause();
    }

    private static SessionManager instance;

    private final HashMap<MobileCore.AD_UNITS, AdUnitCallback> callbacks = new HashMap<MobileCore.AD_UNITS, AdUnitCallback>();
    private final HashMap<MobileCore.AD_UNITS, BaseWebView> flows = new HashMap<MobileCore.AD_UNITS, BaseWebView>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    private volatile String sessionId;
    private volatile boolean timedOut = false;
    private boolean starting = false;

    private SessionManager() {
    }

    static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Registers the unit's flow bridge.
     */
    synchronized void init(MobileCore.AD_UNITS unit, AdUnitCallback callback) {
        callbacks.put(unit, callback);
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void register(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    /**
     * An activity of the app resumed or paused (AdTracker.Listener watches them).
     */
    void onLifecycle(boolean resumed) {
        for (LifecycleListener listener : lifecycleListeners) {
            if (resumed) {
                listener.onResume();
            } else {
                listener.onPause();
            }
        }
    }

    boolean hasSession() {
        return sessionId != null;
    }

    boolean hasTimedOut() {
        return timedOut;
    }

    /**
     * Opens a session for the units off the main thread, unless one is open or opening (restart
     * opens a new one anyway).
     */
    synchronized void start(Context context, List<?> units, boolean restart) {
        if ((starting || hasSession()) && !restart) {
            return;
        }
        starting = true;
        StringBuilder names = new StringBuilder();
        for (Object unit : units) {
            names.append(names.length() == 0 ? "" : ",").append(unit);
        }
        final String url = WebUtils.getServerUrl() + "/session?units=" + names;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = new JSONObject(WebUtils.httpGet(url)).getString("session");
                } catch (Exception e) {
                    Logger.log("mobileCore SDK: Failed to open a session | " + e, 3);
                }
                final String openedId = id;
                MobileCore.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onStarted(openedId);
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the unit's flow page, which fetches the unit's pending triggers; the unit's ads count
     * as fresh from now.
     */
    void markLoading(final MobileCore.AD_UNITS unit) {
        NetworkUtils.setAdUnitExpired(unit, false);
        MobileCore.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                loadFlow(unit);
            }
        });
    }

    /**
     * The unit's loaded ad is to be shown: its flow bridge takes it from here.
     */
    void markShowing(MobileCore.AD_UNITS unit) {
        callback(unit).onFlowReady();
    }

    /**
     * Restarts the unit's flow, so the flow fetches the triggers queued again.
     */
    void reset(MobileCore.AD_UNITS unit) {
        markLoading(unit);
    }

    /**
     * Stops the unit's flow and drops its web view.
     */
    void stopAdUnit(final MobileCore.AD_UNITS unit) {
        MobileCore.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                NetworkUtils.stopLoading(unit);
                BaseWebView flow;
                synchronized (SessionManager.this) {
                    flow = flows.remove(unit);
                }
                if (flow != null) {
                    flow.destroy();
                }
            }
        });
    }

    private void onStarted(String id) {
        synchronized (this) {
            starting = false;
            sessionId = id;
            timedOut = id == null;
        }
        for (Listener listener : listeners) {
            if (id != null) {
                listener.onSessionResumed();
            } else {
                listener.onSessionError();
            }
        }
    }

    private synchronized AdUnitCallback callback(MobileCore.AD_UNITS unit) {
        return callbacks.get(unit);
    }

    private void loadFlow(final MobileCore.AD_UNITS unit) {
        BaseWebView flow;
        synchronized (this) {
            flow = flows.get(unit);
            if (flow == null) {
                flow = new BaseWebView(MobileCore.getAppContext());
                flow.setJsBridge(callbacks.get(unit));
                flow.setWebViewClient(new FlowClient(unit));
                flows.put(unit, flow);
            }
        }
        flow.loadUrl(WebUtils.getServerUrl() + "/flow?unit=" + unit + "&session=" + sessionId);
    }

    // Keeps NetworkUtils told which flow pages load; a flow page that fails to load fails the
    // unit's feed request.
    private final class FlowClient extends WebViewClient {
        private final MobileCore.AD_UNITS unit;

        FlowClient(MobileCore.AD_UNITS unit) {
            this.unit = unit;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            synchronized (NetworkUtils.loadingFlows) {
                NetworkUtils.loadingFlows.put(unit, view);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            synchronized (NetworkUtils.loadingFlows) {
                NetworkUtils.loadingFlows.remove(unit);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            callback(unit).reportFeedRequestError();
        }
    }
}
