/*
 * Rewarded interstitial provider: load by local key, loaded check, show by placement, ad network
 * and event parameter reporting, and a listener setter.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface TTPRewardedInterstitialsProvider {
    void loadAd(String typeLocalKey);

    boolean loaded();

    void show(String placement);

    /**
     * Can return null, so callers must check before using it.
     */
    @Nullable
    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();

    String getAdNetwork();

    void setListener(TTPRewardedInterstitialsListener listener);
}
