/*
 * Analytics agent that forwards events to a Unity-side DeltaDNA integration through
 * UnityDeltaDnaAgentDelegate. Unlike the base default it turns stored mode off, so logEvent sends
 * events straight to agentLogEvent. agentModifyParams adds app version, TTP version and game and
 * session time, and merges the shared extraParams unless extras are excluded. agentLogEvent adds
 * idfa and ttID at send time. addExtras and removeExtras edit extraParams, and ddnaIsReady records
 * the customer user id and the ready flag.
 */
package com.caltavia.ttplugins.analyticsagents.deltadna;

import android.text.TextUtils;
import android.util.Log;

import com.caltavia.ttplugins.analytics.EventStorage;
import com.caltavia.ttplugins.analytics.TTPAnalyticsAgent;
import com.caltavia.ttplugins.analyticsagents.deltadna.unity.UnityDeltaDnaAgentDelegate;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent extends TTPAnalyticsAgent implements TTPAnalyticsAgent.DdnaProvider {

    public JSONObject extraParams;
    public UnityDeltaDnaAgentDelegate unityDelegate;
    public String customerUserId;
    /**
     * Stays false until ddnaIsReady reports success.
     */
    public boolean ddnaReady = false;

    public DeltaDNAAgent() {
    }

    /**
     * Calls setup itself and then overrides the stored-mode flag that setup set to true.
     * unityDelegate stays null when no messenger service is present.
     */
    public DeltaDNAAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject config, JSONObject remoteConfig) {
        setup(serviceMap, eventStorage, config);
        mStoreEventsMode = false;

        TTPUnityMessenger messenger = serviceMap.getService(TTPUnityMessenger.class);
        if (messenger != null) {
            unityDelegate = new UnityDeltaDnaAgentDelegate(messenger);
        }

        extraParams = new JSONObject();
        // Registers a second listener, in addition to the base one from setup, to report game end
        // to Unity.
        mAppLifeCycleMgr.register(new DeltaDNALifeCycleListener(this));
    }

    public void addExtras(JSONObject extras) {
        extraParams = TTPUtils.mergeJsons(extraParams, extras, false);
    }

    public final boolean agentConfigure() {
        return true;
    }

    /**
     * Any exception on this path, including one from recordEvent, makes it return false, and the
     * base logEvent then stores the event.
     */
    public final boolean agentLogEvent(String eventName, JSONObject jsonParams) {
        validateParams(eventName, jsonParams);
        try {
            jsonParams.put("idfa", "NA");
            jsonParams.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");

            // isNull is true both for a missing key and for a JSON null, so an appVersion the
            // caller gave is kept.
            if (jsonParams.isNull("appVersion")) {
                if (mAppInfo != null && mAppInfo.getAppVer() != null) {
                    jsonParams.put("appVersion", mAppInfo.getAppVer());
                }
            }
            Log.v(getName(), "sent event - " + eventName + " with Params : " + jsonParams.toString());
            unityDelegate.recordEvent(eventName, jsonParams);

            return true;
        } catch (Exception excpt) {
            Log.e("DeltaDNAAgent", " Falied Sending " + eventName + " .Exception - " + excpt.getMessage());
            return false;
        }
    }

    public final JSONObject agentModifyParams(String eventName, JSONObject jsonParams, boolean excludeExtraParams) {
        // Params that already carry both time fields are not filled again; they only get the
        // extras merged, unless those are excluded.
        if (jsonParams != null && jsonParams.has(TOTAL_GAME_DURATION) && jsonParams.has(SESSION_DURATION)) {
            return !excludeExtraParams ? TTPUtils.mergeJsons(jsonParams, extraParams, true) : jsonParams;
        }

        try {
            if (jsonParams == null) {
                jsonParams = new JSONObject();
            }

            if (mAppInfo != null && mAppInfo.getAppVer() != null) {
                jsonParams.put("appVersion", mAppInfo.getAppVer());
            }
            jsonParams.put("ttpversion", TTPServiceManager.getTTPVersion());
            // The int casts drop the fractional seconds, e.g. 125.9 s becomes 125.
            jsonParams.put(TOTAL_GAME_DURATION, (int) mGameTimeManager.getTotalGameTimeInSecs());
            jsonParams.put(SESSION_DURATION, (int) mGameTimeManager.getTotalSessionTimeInSecs());

            return !excludeExtraParams ? TTPUtils.mergeJsons(jsonParams, extraParams, true) : jsonParams;
        } catch (Exception excpt) {
            excpt.printStackTrace();
            // On failure the params are returned as filled so far, without extras.
            return jsonParams;
        }
    }

    public final void agentValidateParams(String eventName, JSONObject jsonParams) {
        // Only logs warnings and never rejects anything. "Level Up" warns for the space and
        // "LevelUp" for the capital; a null name, used for nested objects, skips this check.
        if (eventName != null && (eventName.isEmpty() || eventName.indexOf(' ') != -1 || Character.isUpperCase(eventName.charAt(0)))) {
            Log.w("DeltaDNAAgent", "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");
        }

        Iterator<String> keys = jsonParams.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();

                // Empty keys are skipped so that charAt(0) is safe.
                if (!key.isEmpty() && (key.indexOf(' ') != -1 || Character.isUpperCase(key.charAt(0)))) {
                    Log.w("DeltaDNAAgent", "key - " + key + ". value contains either space or starts with uppercase letter.");
                }

                Object objVal = jsonParams.get(key);

                if (objVal instanceof JSONObject) {
                    // Nested objects go through validateParams, which copies them again and runs
                    // this hook with a null name plus the common validator; arrays are not
                    // descended into.
                    validateParams(null, (JSONObject) objVal);
                }
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
    }

    public void ddnaIsReady(boolean success, String userId) {
        // A null or empty id keeps the previous customerUserId.
        if (!TextUtils.isEmpty(userId)) {
            customerUserId = userId;
        }
        if (this.ddnaReady != success) {
            this.ddnaReady = success;
        }
    }

    /**
     * Builds the same fields an event would receive, plus idfa, ttID and the extras, without
     * validating them.
     */
    public JSONObject getAdditionalEventParams() {
        JSONObject params = new JSONObject();
        try {
            if (mAppInfo != null && mAppInfo.getAppVer() != null) {
                params.put("appVersion", mAppInfo.getAppVer());
            }
            params.put("ttpversion", TTPServiceManager.getTTPVersion());
            params.put(TOTAL_GAME_DURATION, (int) mGameTimeManager.getTotalGameTimeInSecs());
            params.put(SESSION_DURATION, (int) mGameTimeManager.getTotalSessionTimeInSecs());
            params.put("idfa", "NA");
            params.put("ttID", mAnalytics != null ? mAnalytics.getTTIDorNA() : "NA");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return TTPUtils.mergeJsons(params, extraParams, true);
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getName() {
        return "DeltaDNAAgent";
    }

    public void onReceivedGeo(String geo) {
    }

    public void removeExtras(String[] removeExtras) {
        // A null or empty array does nothing, and names not present in extraParams are ignored.
        if (removeExtras != null && removeExtras.length > 0) {
            for (String extraToRemove : removeExtras) {
                if (extraParams.has(extraToRemove)) {
                    extraParams.remove(extraToRemove);
                }
            }
        }
    }
}
