/*
 * Rewarded ad contract keyed by reward key for readiness and showing, with callbacks for readiness
 * per location, shown, show failure, close result and revenue, and an attachable Interstitials
 * service.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RewardedAds {
    boolean isReady(String rewardKey);

    boolean show(String rewardKey);

    boolean isViewVisible();

    void setInterstitialService(Interstitials interstitials);

    void adIsReady(String location);

    void adIsNotReady(String location);

    void adShown(String adNetwork, String location);

    void onShowFailed();

    /**
     * result is sent to the game as the close result.
     */
    void onClosedWithResult(JSONObject result);

    void onRevenueReceived(double revenue);
}
