/*
 * Callback interface reporting interstitial show outcomes, dismissals and clicks by ad unit id.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import org.json.JSONObject;

public interface TTPInterstitialAdShowCallback {
    void onAdFailedToShowFullScreenContent(String adUnitId);

    void onAdShowedFullScreenContent(String adUnitId);

    void onAdDismissedFullScreenContent(String adUnitId);

    void onAdClicked(String adUnitId);

    /**
     * Receives a JSON object rather than an ad unit id.
     */
    void onPaidEvent(JSONObject data);
}
