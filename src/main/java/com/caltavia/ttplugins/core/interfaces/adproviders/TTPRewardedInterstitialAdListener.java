/*
 * Combines show and load callbacks and adds revenue data, revenue amount and show failure message.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPRewardedInterstitialAdListener extends TTPAdShowListener, TTPAdLoadListener {
    void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double revenue);

    void onShowFailed(String error);
}
