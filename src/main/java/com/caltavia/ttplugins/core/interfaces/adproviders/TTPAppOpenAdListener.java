/*
 * Joins the load and show callbacks for app open ads with revenue and show-failure events.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAppOpenAdListener extends TTPAdShowListener, TTPAdLoadListener {
    void onAdRevenuePaid(TTPAd ad, TTPILRDData data);

    void onAdRevenueReceived(double revenue);

    void onShowFailed(String error);
}
