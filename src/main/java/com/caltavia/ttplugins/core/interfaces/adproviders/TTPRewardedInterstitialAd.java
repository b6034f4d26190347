/*
 * Single rewarded interstitial ad: takes a listener, then is shown on an activity with a separate
 * earned-reward listener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

public interface TTPRewardedInterstitialAd extends TTPAd {
    void setAdListener(TTPRewardedInterstitialAdListener listener);

    void show(Activity activity, TTPEarnedRewardListener listener);
}
