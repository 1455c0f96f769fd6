package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view shown over the activity, in a full-screen dialog, for a CPC offer's destination.
 * Back goes back in its history, then closes it.
 */
final class CustomWebView extends WebView {

    private final Activity activity;

    CustomWebView(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        getSettings().setJavaScriptEnabled(true);
        // The destination's links open here, not in a browser.
        setWebViewClient(new WebViewClient());
    }

    final void show() {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (CustomWebView.this.canGoBack()) {
                    CustomWebView.this.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        };
        dialog.setContentView(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                CustomWebView.this.destroy();
            }
        });
        dialog.show();
    }
}
