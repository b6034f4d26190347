/*
 * Rewarded video callbacks: load, load failure, shown and show failure carry mediation name and
 * tier, while clicks, ILRD data and revenue report separately.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPRewardedVideoEventsListener {

    void onAdLoaded(String mediationName, String tier);

    void onAdFailedToLoad(String error, String mediationName, String tier);

    void onAdShown(String mediationName, String tier);

    void onAdFailedToShow(String mediation, String tier, String msg);

    /**
     * Unlike the other callbacks, the second argument here is a location rather than a tier.
     */
    void onAdClosed(String mediationName, String location);

    void onAdClicked(String mediationName);

    void onILRD(JSONObject ilrdTieredAdsParams);

    void onAdRevenueReceived(double revenue);
}
