/*
 * Gives access to the providers for each ad format: banners, interstitials, rewarded ads, rewarded
 * interstitials and app open ads. It also reports whether mediation has started, and register lets
 * a caller wait for that start.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdProvider {
    TTPBannersAdProvider getBannersAdProvider();

    TTPInterstitialsProvider getInterstitialAdsProvider();

    TTPRewardedAdsProvider getRewardedAdsProvider();

    TTPRewardedInterstitialsProvider getRewardedInterstitialsProvider();

    TTPAppOpenProvider getAppOpenProvider();

    boolean isMediationInitiated();

    /**
     * The listener gets onMediationInit once mediation is up.
     */
    void register(TTPMediationListener listener);
}
