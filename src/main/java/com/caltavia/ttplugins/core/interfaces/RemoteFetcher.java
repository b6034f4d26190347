package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/**
 * Source of the fetched remote config.
 */
public interface RemoteFetcher {
    void registerToFetcher(Analytics.RemoteValueReadyListener listener);

    JSONObject fetch();

    JSONObject fetchInternal();
}
