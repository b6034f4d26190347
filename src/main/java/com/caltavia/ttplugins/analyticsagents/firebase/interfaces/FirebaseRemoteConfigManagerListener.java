/*
 * Callbacks that a remote-config manager makes: fetch finished with its duration and result, a
 * mid-session config ready, a request to send an event, and config loaded with an error value.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.interfaces;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public interface FirebaseRemoteConfigManagerListener {

    /**
     * fetchSuccess is a boxed Boolean, so implementations may receive null.
     */
    public void remoteFetchFinished(final double timeSpent, final Boolean fetchSuccess);
    public void midSessionConfigReady(JSONObject configObj);

    void sendEvent(String eventName, JSONObject param, boolean realtime);

    /**
     * Implementations may throw JSONException while reading the loaded config.
     */
    public void configLoaded(Analytics.RemoteConfigError err)throws JSONException;
}
