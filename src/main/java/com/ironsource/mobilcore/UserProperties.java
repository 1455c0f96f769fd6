package com.ironsource.mobilcore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of the app's user that the app hands to MobileCore.init. They go with the first-run
 * report.
 */
public class UserProperties {

    private final JSONObject params = new JSONObject();

    /**
     * Sets one property; a later value for the same key replaces the earlier one.
     */
    public void put(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            // only a null key gets here
            throw new IllegalArgumentException(e);
        }
    }

    JSONObject getParams() {
        return params;
    }
}
