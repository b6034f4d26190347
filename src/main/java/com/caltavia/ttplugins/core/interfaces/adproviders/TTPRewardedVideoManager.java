/*
 * Manages rewarded videos much like TTPRewardedAdsProvider, but the reward listener comes with
 * each show, and it exposes the ad last shown and its location.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

import java.util.List;

public interface TTPRewardedVideoManager {
    void show(String location, TTPEarnedRewardListener listener);

    void setWaterfall(List<String> waterfall);

    String getKey();

    void setKey(String key);

    List<String> getLocationsWithTheSameKey(String location);

    void startCaching();

    boolean isLoaded(String location);

    void updateLocationsConfiguration(JSONObject locationsConfiguration);

    TTPAd getShownRewardedAd();

    String getLocation();
}
