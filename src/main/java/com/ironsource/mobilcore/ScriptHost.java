package com.ironsource.mobilcore;

/**
 * What the SDK's web views expose to their pages' scripts: one bridge object, under one name.
 */
interface ScriptHost {

    /** The name a page's script reaches its bridge by (window.adBridge). */
    String JS_NAME = "adBridge";

    /** A bridge a web view hands to its page (see BaseWebView.setJsBridge). */
    interface ScriptCallback {
    }
}
