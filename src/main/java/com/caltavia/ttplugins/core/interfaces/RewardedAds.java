package com.caltavia.ttplugins.core.interfaces;

public interface RewardedAds {
    boolean isReady(String rewardKey);

    /**
     * rewardKey selects the reward. isReady with the same key is the matching readiness check.
     */
    boolean show(String rewardKey);

    boolean isViewVisible();

    void setInterstitialService(Interstitials interstitials);
}
