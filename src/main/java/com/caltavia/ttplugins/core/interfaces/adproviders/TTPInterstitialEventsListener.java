/*
 * Interstitial lifecycle callbacks keyed by mediation name: loaded, load failure, shown, show
 * failure, closed and clicked, plus revenue amounts and ILRD data as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialEventsListener {


    void onAdLoaded(String mediationName);

    void onAdFailedToLoad(String mediationName, String error);

    void onAdShown(String mediationName);

    void onAdFailedToShow(String mediation, String error);

    void onAdClosed(String mediationName);

    void onAdClicked(String mediationName);

    void onAdRevenueReceived(double revenue);

    public void onILRD(JSONObject ilrd);
}
