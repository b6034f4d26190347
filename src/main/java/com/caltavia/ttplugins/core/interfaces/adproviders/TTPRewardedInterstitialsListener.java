/*
 * Rewarded interstitial events keyed by network: loaded, load failure, shown, show failure,
 * closed, clicked, reward earned with amount and type, and ILRD data as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedInterstitialsListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String network, String error);

    void onAdShown(String network);

    void onAdFailedToShow(String error);

    void onAdClosed(String network);

    void onAdClicked(String network);

    void onUserEarnedReward(int amount, String type, String network);

    void onILRD(JSONObject ilrdData);
}
