package com.ironsource.mobilcore;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class ScriptBridge.
 */
abstract class ScriptBridge implements ScriptHost.ScriptCallback {

    public abstract String getTriggers(final String value);

    public String formatReturnStringValue(final String value) {
        String result = "";
        try {
            result = String.format("'%s'", value);
        } catch (Exception e) {
            e.printStackTrace();
            result = "'" + value + "'";
        }
        return result;
    }

    @JavascriptInterface
    public String getInstalledAppPackages() {
        return formatReturnStringValue(WebUtils.getInstalledPackages());
    }

    @JavascriptInterface
    public String getSharedPref(final String name, final String defaultVal) {
        return formatReturnStringValue(WebUtils.getPrefs().getString(name, defaultVal));
    }

    @JavascriptInterface
    public void setSharedPref(final String name, final String value) {
        SharedPreferences pref = WebUtils.getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, value);
        editor.commit();
    }

    @JavascriptInterface
    public String getMobileParams() {
        return WebUtils.getMobileParams(MobileCore.getAppContext());
    }

    @JavascriptInterface
    public double getScreenSize() {
        return WebUtils.getScreenSize(MobileCore.getAppContext());
    }

    @JavascriptInterface
    public void openReportEventWithAction(final String event, final String action,
                                          final String logicalName, final String extra) {
        ReportBuilder report = null;
        try {
            report = ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_EVENT);
            report.setEvent(event, action, logicalName);
            if (!TextUtils.isEmpty(extra)) {
                JSONObject extraJson = new JSONObject(extra);
                Iterator<?> keys = extraJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = extraJson.optString(key);
                    report.addExtra(key, value);
                }
            }

            report.send();
        } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
    }

    public abstract void openReportOffers(final String functionName, final String errorStatus,
                                          final String campaign);

    @JavascriptInterface
    public void openReportOffersWithFlow(final String functionName, final String errorStatus,
                                         final String campaign, final String offersJson) {

        try {
            JSONArray offersArray = new JSONArray(offersJson);
            ReportBuilder report = ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES)
                    .setFunction(functionName, errorStatus).setCampaign(campaign).setOffers(offersArray);
            report.send();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void reportFeedRequestError(final String statusDesc);

}
