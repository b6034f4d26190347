/*
 * Reports an app open ad's lifecycle by network name, from load through show, click and close,
 * plus its impression revenue data as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPAppOpenListener {
    void onAdLoaded(String network);

    void onAdFailedToLoad(String network, String error);

    void onAdShown(String network);

    void onAdFailedToShow(String error);

    void onAdClosed(String network);

    void onAdClicked(String network);

    void onILRD(JSONObject ilrdData);
}
