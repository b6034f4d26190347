package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RemoteConfig {
    interface Listener {
        /**
         * config is null when there is no remote config.
         */
        void onRemoteConfigReady(JSONObject config);
    }

    void addListener(Listener listener);

    boolean isEnabled();
}
