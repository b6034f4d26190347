/*
 * Callbacks from the rewarded video manager: load results with location and RTB keywords, show
 * failures, impression revenue, and a hook for each outgoing ad request.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * The rewarded video manager calls this back.
 */
public interface TTPRewardedAdsListener extends TTPAdShowListener {
    /**
     * loadTime is boxed and may be null.
     */
    void onLoaded(TTPAd ad, Double loadTime, String location, String rtbKeywords, boolean reportLoadEvent);

    /**
     * requestILRD and reportLoadInfoEvent are flags passed along with each failure for the
     * listener to act on.
     */
    void onFailedToLoad(TTPAd ad, String error, String location, String rtbKeywords, boolean requestILRD,
                        boolean reportLoadInfoEvent);

    void onShowFailed(TTPAd ad, String error, String location);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data, String rtbKeywords);

    /**
     * onAdRevenuePaid carries the full ILRD data, while onAdRevenueReceived carries only the
     * revenue value.
     */
    void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double revenue);

    void sendAdRequest(String location, String adRequestId);
}
