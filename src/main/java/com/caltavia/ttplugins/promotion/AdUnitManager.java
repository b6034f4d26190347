/*
 * Caches AdUnit objects by adUnitId and refreshes them from content.json entries.
 * getOrCreateAdUnit reparses the cached unit in place when one exists; otherwise it builds and
 * parses a new one and stores it only if parsing succeeds. A null JSON, a missing or empty
 * adUnitId, or a failed parse yields null.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdUnitManager {
    private static final String TAG = "AdUnitMgr";
    public final TTPAppInfo appInfo;
    public final HashMap<String, AdUnit> adUnits;
    public final TTPServiceManager.ServiceMap serviceMap;

    public AdUnitManager(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap){
        this.appInfo = appInfo;
        this.adUnits = new HashMap<String, AdUnit>();
        this.serviceMap = serviceMap;
    }

    public final AdUnit getOrCreateAdUnit(JSONObject json){
        if(json == null){
            Log.e(TAG, "Could not craete set for adUnit json is null");
            return null;
        }

        String adUnitId = null;
        try {
            // getString throws when the key is missing, which leaves adUnitId null so the check
            // below returns null.
            adUnitId =  json.getString("adUnitId");
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to parse adUnitId in given json. exception - " + e.getMessage());
        }
        if(adUnitId == null || adUnitId.isEmpty()){
            Log.e(TAG, "Could not create ad unit since unitID is nil or empty");
            return null;
        }

        // If reparsing the cached unit fails, a new unit is tried. If that also fails, null is
        // returned and the map keeps the old entry.
        AdUnit result = this.adUnits.get(adUnitId);
        if(result != null && result.parseFromJson(json)){
            Log.v(TAG, "adUnit: "+adUnitId+" already exists.");
            return result;
        }

        Log.v(TAG, "adUnit: "+adUnitId+" does not exists, creating new.");
        result =  new AdUnit(this.appInfo, this.serviceMap);
        if(!result.parseFromJson(json)){
            Log.e(TAG, "Failed to create ad unit: " + adUnitId + " json: " + json.toString());
            return  null;
        }

        this.adUnits.put(adUnitId, result);
        return result;
    }
}
