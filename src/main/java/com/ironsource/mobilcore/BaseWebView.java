package com.ironsource.mobilcore;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A web view whose page runs script and talks to the SDK through one bridge object.
 */
class BaseWebView extends WebView {

    interface JsErrorListener {
        void onJsError(WebView webView, String message, int lineNum);
    }

    ScriptHost.ScriptCallback jsBridge;
    private JsErrorListener jsErrorListener;

    BaseWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // The page's script errors reach the error listener through the console.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && jsErrorListener != null) {
                    jsErrorListener.onJsError(BaseWebView.this, consoleMessage.message(), consoleMessage.lineNumber());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    final void setJsBridge(ScriptHost.ScriptCallback bridge) {
        jsBridge = bridge;
        addJavascriptInterface(bridge, ScriptHost.JS_NAME);
    }

    final void setJsErrorListener(JsErrorListener listener) {
        jsErrorListener = listener;
    }
}
