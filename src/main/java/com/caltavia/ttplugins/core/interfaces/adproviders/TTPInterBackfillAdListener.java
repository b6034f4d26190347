/*
 * Backfill interstitial callbacks: load, load failure, shown and show failure per mediation name,
 * close with JSON info, plus a revenue reset alongside revenue reports.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterBackfillAdListener {
    void onAdClosed(JSONObject info);

    void resetInterRevenue();

    void onInterRevenueReceived(Double revenue);

    void onAdLoaded(String mediationName);

    void onAdFailedToLoad(String mediationName);

    void onAdShownBFAD(String mediationName, String network);

    void onAdFailedToShow(String mediationName);
}
