/*
 * Shows one ad page over an activity in a translucent full-screen dialog and turns the ways it
 * ends into calls to the app's CallbackResponse and a listener. show puts the web view in a frame,
 * adds a close control unless the page's MRAID controller uses a custom close, shows the dialog
 * and calls onShown. close runs only once: it dismisses the dialog, confirms the close type to the
 * response and notifies the listener, while destroy only dismisses. The web view is removed from
 * any parent before it is added and after dismissal, so it can move between containers.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One show of an ad page over an activity: a full-screen dialog holding the page and a close
 * control. The back key and the close control close it.
 */
final class InterstitialSession {

    /**
     * onShown follows the dialog's display and onDismissed follows every close; a show-error close
     * calls onShowError first, and onOfferClicked carries this session's key, flow and trigger.
     */
    interface Listener {
        void onShown(InterstitialSession session);

        void onDismissed(InterstitialSession session);

        void onShowError(InterstitialSession session);

        void onOfferClicked(Context context, JSONObject offer, String key, String flow, BaseFlowAdUnit.OfferOptions options);
    }

    private final Activity activity;
    final BaseWebView webView;
    // The campaign key and the flow (placement) the page's reports and clicks carry.
    final String key;
    final String flow;
    /**
     * May be null; close then skips the confirmation.
     */
    private final CallbackResponse response;
    private final Listener listener;
    private final MobileCore.AD_UNIT_TRIGGER trigger;
    private Dialog dialog;
    /**
     * Set by the first close or by destroy, so later closes return at once; a close from both the
     * cancel and the button notifies only once.
     */
    private boolean closed;

    InterstitialSession(Activity activity, BaseWebView webView, String key, String flow, CallbackResponse response,
                        Listener listener, MobileCore.AD_UNIT_TRIGGER trigger) {
        this.activity = activity;
        this.webView = webView;
        this.key = key;
        this.flow = flow;
        this.response = response;
        this.listener = listener;
        this.trigger = trigger;
    }

    final MobileCore.AD_UNIT_TRIGGER getTrigger() {
        return trigger;
    }

    final void show() {
        // A view can have only one parent, and adding a view that still has one throws
        // IllegalStateException.
        detachWebView();
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        MraidController controller = webView instanceof AdWebView ? ((AdWebView) webView).getMraidController() : null;
        // The close control is added unless the page's MRAID controller uses a custom close; a web
        // view with no controller always gets one.
        if (controller == null || !controller.customClose) {
            TextView closeButton = new TextView(activity);
            closeButton.setText("\u00D7");
            closeButton.setTextSize(24);
            closeButton.setTextColor(Color.WHITE);
            closeButton.setBackgroundColor(0x80000000);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setContentDescription("close");
            // Converts 40 dp to pixels; at density 2.0 that is an 80 px square at the top right.
            int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
            frame.addView(closeButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(CallbackResponse.TYPE.INTERSTITIAL_BACK);
                }
            });
        }

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(frame);
        // The back key cancels the dialog, which closes the session the same way the close control
        // does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                close(CallbackResponse.TYPE.INTERSTITIAL_BACK);
            }
        });
        dialog.show();
        // The impression-to-click timer starts once the page is on screen.
        OfferLauncher.startTimer(TimedEvents.Type.INTERSTITIAL_IMPRESSION_TO_CLICK);
        listener.onShown(this);
    }

    /** Takes the page off the screen, confirms why to the app's CallbackResponse and tells the listener. */
    final void close(CallbackResponse.TYPE type) {
        if (closed) {
            return;
        }
        closed = true;
        dismiss();
        if (response != null) {
            response.onConfirmation(trigger, type);
        }
        // Only a show-error close reaches onShowError, and it comes before onDismissed.
        if (type == CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR) {
            listener.onShowError(this);
        }
        listener.onDismissed(this);
    }

    /** Takes the page off the screen without telling anyone; the web view can be shown again. */
    final void destroy() {
        // Setting closed makes any later close a no-op, so neither the response nor the listener
        // hears of it.
        closed = true;
        dismiss();
    }

    final void handleClickedOffer(JSONObject offer, boolean closeAfter) {
        BaseFlowAdUnit.OfferOptions options = new BaseFlowAdUnit.OfferOptions();
        options.trigger = trigger;
        listener.onOfferClicked(activity, offer, key, flow, options);
        // The listener handles the click first, and then the session closes.
        if (closeAfter) {
            close(CallbackResponse.TYPE.INTERSTITIAL_BACK);
        }
    }

    /** Ends the page's video; closeAd closes the ad as well. */
    final void closeVideo(boolean closeAd) {
        // Finishes the video activity on screen, if there is one; its own onDestroy clears
        // current.
        if (InterstitialVideoActivity.current != null) {
            InterstitialVideoActivity.current.finish();
        }
        if (closeAd) {
            close(CallbackResponse.TYPE.INTERSTITIAL_BACK);
        }
    }

    private void dismiss() {
        // Clearing dialog makes repeat calls harmless, as does calling this before show.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        detachWebView();
    }

    private void detachWebView() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
    }
}
