package com.ironsource.mobilcore;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One report. The setters fill its JSON and return the builder; send() posts the JSON to the ad
 * server's /report on the reports thread, one report after another.
 */
final class ReportBuilder {

    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "mobilecore-reports");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final JSONObject report = new JSONObject();
    private final JSONObject params = new JSONObject();
    private final JSONObject extras = new JSONObject();

    ReportBuilder(Context context, ReportConstants.ReportType type) {
        this.context = context;
        set(report, "type", type.value);
    }

    ReportBuilder setAction(ReportConstants.ReportAction action) {
        set(report, "action", action.value);
        return this;
    }

    /**
     * A value in "params"; arrays and collections become JSON arrays.
     */
    ReportBuilder put(String key, Object value) {
        set(params, key, JSONObject.wrap(value));
        return this;
    }

    ReportBuilder addParam(String key, String value) {
        set(params, key, value);
        return this;
    }

    ReportBuilder addExtra(String key, String value) {
        set(extras, key, value);
        return this;
    }

    ReportBuilder setMessage(String message) {
        set(report, "message", message);
        return this;
    }

    ReportBuilder setException(Throwable e) {
        JSONObject exception = new JSONObject();
        set(exception, "class", e.getClass().getName());
        set(exception, "message", e.getMessage());
        set(exception, "stack", Log.getStackTraceString(e));
        set(report, "exception", exception);
        return this;
    }

    ReportBuilder setException(Throwable e, String message) {
        return setException(e).setMessage(message);
    }

    ReportBuilder setEvent(String event, String action, String logicalName) {
        JSONObject json = new JSONObject();
        set(json, "name", event);
        set(json, "action", action);
        set(json, "logical_name", logicalName);
        set(report, "event", json);
        return this;
    }

    ReportBuilder setFunction(String functionName, String errorStatus) {
        set(report, "function", functionName);
        set(report, "error_status", errorStatus);
        return this;
    }

    ReportBuilder setCampaign(String campaign) {
        set(report, "campaign", campaign);
        return this;
    }

    /**
     * The placement (flow) the report comes from and its campaign or unit key.
     */
    ReportBuilder setFlow(String placement, String campaign) {
        set(report, "placement", placement);
        set(report, "campaign", campaign);
        return this;
    }

    ReportBuilder setOffers(JSONArray offers) {
        set(report, "offers", offers);
        return this;
    }

    /**
     * Offers given as JSON text (an object or an array); text that is not JSON goes as it is.
     */
    ReportBuilder setOffersJson(String offersJson) {
        Object offers = offersJson;
        try {
            offers = new JSONTokener(offersJson).nextValue();
        } catch (JSONException e) {
        }
        set(report, "offers", offers);
        return this;
    }

    ReportBuilder setOffer(JSONObject offer) {
        set(report, "offer", offer);
        return this;
    }

    /**
     * Callers pass the trigger the report is about.
     */
    ReportBuilder setActionName(String actionName) {
        set(report, "action_name", actionName);
        return this;
    }

    ReportBuilder setReportData(String reportId, String referrer) {
        set(report, "report_id", reportId);
        set(report, "referrer", referrer);
        return this;
    }

    /**
     * Adds what every report carries and posts it off the calling thread. Without a server
     * address (no context yet) the report is dropped.
     */
    void send() {
        set(report, "params", params);
        set(report, "extras", extras);
        set(report, "time", System.currentTimeMillis());
        if (context != null) {
            set(report, "package", context.getPackageName());
        }
        set(report, "dev_hash", MobileCore.getDeveloperHash());
        set(report, "plugin", WebUtils.plugin);
        set(report, "mediation", WebUtils.mediation);

        final String serverUrl = WebUtils.getServerUrl();
        final String body = report.toString();
        if (serverUrl == null) {
            Logger.log("mobileCore SDK: report not sent, no server address yet | " + body, 3);
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WebUtils.httpPost(serverUrl + "/report", body);
                } catch (IOException e) {
                    Logger.log("mobileCore SDK: report not sent | " + e, 3);
                }
            }
        });
    }

    /**
     * A null value leaves the key out.
     */
    private static void set(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only a null key or a non-finite number gets here
            throw new IllegalArgumentException(e);
        }
    }
}
