package com.caltavia.ttplugins.analytics;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Checks event parameters and warns about the ones analytics cannot take (an empty key, a null or
 * list value); it changes and rejects nothing.
 */
public class AnalyticsValidator {
    private static final String TAG = "AnalyticsValidator";

    public boolean validateParams(JSONObject params) {
        boolean valid = true;
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = params.opt(key);
            if (key.isEmpty() || value == null || value == JSONObject.NULL || value instanceof JSONArray) {
                Log.w(TAG, "validateParams:: invalid parameter '" + key + "' = " + value);
                valid = false;
            } else if (value instanceof JSONObject) {
                valid &= validateParams((JSONObject) value);
            }
        }
        return valid;
    }
}
