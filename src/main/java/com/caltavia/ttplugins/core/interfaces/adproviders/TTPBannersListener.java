/*
 * Banner events toward the caller: load success with network, load failure message, close, click,
 * open, and ILRD data as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPBannersListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String error);

    void onAdClosed();

    void onAdClicked();

    void onAdOpened();

    void onILRD(JSONObject ilrdData);
}
