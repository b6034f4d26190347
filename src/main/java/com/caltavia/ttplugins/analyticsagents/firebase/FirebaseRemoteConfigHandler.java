package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONObject;

/**
 * Callbacks for remote config progress: fetch timing and outcome, the cached config before a
 * fetch, and the loaded config with its reason and error.
 */
public interface FirebaseRemoteConfigHandler {
    void remoteFetchFinished(double timeSpentInFetch,
                                    boolean fetchSuccess,
                                    Exception exception);
    void configPreFetch(JSONObject cachedConfig);
    void configLoaded(JSONObject configMap,
                             FetchReason reason,
                             Analytics.RemoteConfigError err);
}
