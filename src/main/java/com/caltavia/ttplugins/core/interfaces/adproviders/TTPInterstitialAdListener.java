/*
 * Interstitial ad listener that extends the show listener with load results, ad requests per
 * mediation and tier, show failures and revenue data, each tied to the TTPAd concerned.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPInterstitialAdListener extends TTPAdShowListener {
    /**
     * isPreCachingWaterfall flags whether the load result came from a pre-caching waterfall pass.
     */
    void onFailedToLoad(TTPAd ad, String mediation, String msg, Boolean isPreCachingWaterfall);

    void onLoaded(TTPAd ad, Double loadDuration, String mediation, Boolean isPreCachingWaterfall);

    void sendAdRequest(String mediation, String tier);

    void onShowFailed(TTPAd ad, String mediation, String msg);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String mediation);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double revenue);
}
