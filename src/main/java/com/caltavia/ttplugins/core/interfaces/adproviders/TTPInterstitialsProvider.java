/*
 * Interstitial provider contract: key and unit ID waterfall setup, caching, loaded check, and
 * showing by placement, optionally with a TTPInterstitialRvMode; events go to the attached
 * listener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

import java.util.List;

public interface TTPInterstitialsProvider {
    void show(String placement);

    boolean loaded();

    void startCaching();

    public void show(String placement, TTPInterstitialRvMode rvMode);

    void setKey(String key);

    String getKey();

    void setListener(TTPInterstitialEventsListener listener);

    void setWaterfall(List<String> unitIdWaterfall);
}
