/*
 * Hands out ad objects: the shared banner, app open and rewarded interstitial ads, and new
 * interstitial and rewarded video managers bound to the given listeners. It also exposes the
 * mediation provider, the ad platform name, the default network and the keywords.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

import javax.annotation.Nullable;

public interface TTPAdsManager extends TTPRequestKeywords {
    TTPBannerAd getBannerAd();

    TTPAppOpenAd getAppOpenAd();

    TTPRewardedInterstitialAd getRewardedInterstitialAd();

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener listener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener listener);

    TTPMediationProvider getMediationProvider();

    /**
     * "max" selects MAX mediation. Any other value is treated as AdMob.
     */
    String getAdPlatform();

    String getDefaultNetworkName();

    /**
     * Nullable, so callers must handle a missing keyword list.
     */
    @Nullable
    List<String> getKeywordsKeyValueList();
}
