package com.caltavia.ttplugins.appsflyer.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.delegates.AttributionUnityMessenger;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles AppsFlyer-related events and forwards them to Unity.
 */
public class TTPUnityAppsFlyerDelegate implements AttributionUnityMessenger {
    /**
     * Set once in the constructor and used for every install message to Unity.
     */
    private TTPUnityMessenger mUnityMessenger;

    /**
     * Constructs a new instance of TTPUnityAppsFlyerDelegate.
     *
     * @param unityMessenger An instance of TTPUnityMessenger for sending messages to Unity.
     */
    public TTPUnityAppsFlyerDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    /**
     * Called when the installation status changes, formats the attribution data, and forwards it to Unity.
     *
     * @param campaignId    Campaign ID associated with the installation.
     * @param campaignName  Campaign Name associated with the installation.
     * @param mediaSource   Media source associated with the installation.
     */
    @Override
    public void onInstallationChanged(String campaignId, String campaignName, String mediaSource) {
        Log.d("TTPUnityAppsFlyerDelegate", "onInstallationChanged called with campaignId: " + campaignId + ", campaignName: " + campaignName + ", mediaSource: " + mediaSource);

        try {
            JSONObject jsonData = new JSONObject();
            // Empty values become "NA", so Unity never gets an empty field. A null argument throws
            // NullPointerException here, and the JSONException catch does not handle that.
            jsonData.put("campaignId", campaignId.isEmpty() ? "NA" : campaignId);
            jsonData.put("mediaSource", mediaSource.isEmpty() ? "NA" : mediaSource);
            jsonData.put("campaignName", campaignName.isEmpty() ? "NA" : campaignName);
            // Sent only after all three puts succeed. On JSONException nothing reaches Unity and
            // the error is only logged.
            mUnityMessenger.unitySendMessage("AppsFlyerInstallationReceived", jsonData.toString());
        } catch (JSONException e) {
            Log.e("TTPUnityAppsFlyerDelegate", "Error creating JSON object for OnInstallationChanged", e);
        }
    }
}
