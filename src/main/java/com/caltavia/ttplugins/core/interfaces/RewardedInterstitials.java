/*
 * Rewarded interstitial contract: readiness check, show by placement, and popup shown or cancelled
 * notifications.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface RewardedInterstitials {
    boolean isReady(Boolean startIfNoAds);

    boolean show(String placement, Boolean waitForAd);

    void popupShown();

    void popupCancelled();
}
