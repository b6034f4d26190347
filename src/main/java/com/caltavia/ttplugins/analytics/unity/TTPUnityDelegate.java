/*
 * Each listener callback maps to one fixed Unity method name. JSON answers are turned into their
 * string form, and every message goes through send. Readiness of the remote value provider is only
 * logged and reaches Unity as nothing.
 */
package com.caltavia.ttplugins.analytics.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

/**
 * Hands analytics answers to Unity: remote values, dictionaries, the remote config, the mid-session
 * config and the geo code. A null answer is sent as an empty string.
 */
public class TTPUnityDelegate implements Analytics.RemoteValueReadyListener,
        Analytics.RemoteValueRequestListener,
        Analytics.RemoteDictionaryRequestListener {
    private static final String TAG = "TTPUnityDelegate";

    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onRemoteValueProviderReady(boolean isReady) {
        Log.d(TAG, "onRemoteValueProviderReady: " + isReady);
    }

    @Override
    public void midSessionConfigReady(JSONObject sessionConfig) {
        send("OnMidSessionRemoteConfigUpdate", sessionConfig != null ? sessionConfig.toString() : null);
    }

    @Override
    public void onGotRemoteData(JSONObject data, Analytics.RemoteConfigError remoteConfigError) {
        // The config error is only logged and is not passed to Unity. An error with null data
        // therefore arrives as an empty OnRemoteConfigReceived.
        Log.d(TAG, "onGotRemoteData: error - " + remoteConfigError);
        send("OnRemoteConfigReceived", data != null ? data.toString() : null);
    }

    @Override
    public void oValueFetchComplete(String configValue) {
        send("OnRemoteValueReceived", configValue);
    }

    @Override
    public void onDictionaryFetchComplete(JSONObject result) {
        send("OnRemoteDictionaryReceived", result != null ? result.toString() : null);
    }

    /**
     * Not part of any listener interface here; it is called directly by whoever holds this
     * delegate.
     */
    public void onGeoReady(String geoCode) {
        send("OnGeoCodeReceived", geoCode);
    }

    private void send(String method, String message) {
        mUnityMessenger.unitySendMessage(method, message != null ? message : "");
    }
}
