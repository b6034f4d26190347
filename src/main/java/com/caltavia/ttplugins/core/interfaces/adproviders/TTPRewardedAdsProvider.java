/*
 * Controls rewarded video for a provider: its ad key and waterfall, caching, readiness per
 * location and showing. Events go to one listener and earned rewards to another.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

import java.util.List;

public interface TTPRewardedAdsProvider {
    void show(String location);

    void setListener(TTPRewardedVideoEventsListener listener);

    void setWaterfall(List<String> waterfall);

    String getKey();

    void setKey(String key);

    /**
     * Returns the locations that share this location's ad key.
     */
    List<String> getLocationsWithTheSameKey(String location);

    void startCaching();

    /**
     * location may be null.
     */
    boolean loaded(String location);

    void setRewardListener(TTPEarnedRewardListener listener);

    void updateLocationsConfiguration(JSONObject locationsConfiguration);
}
