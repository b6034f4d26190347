package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

import org.json.JSONObject;

public interface TTPBannersAdProvider {
    boolean isInitialized();

    /**
     * Must run before the size getters, getHeightInPixels and initBanners.
     */
    void calculateBannerSizes(boolean landscape);

    /**
     * Sizes are (width, height) in dp.
     */
    Pair<Integer, Integer> getHouseAdsBannerSize();

    Pair<Integer, Integer> getRealBannerSize();

    int getHeightInPixels();

    View getAdView();

    JSONObject createFirebaseAdImpressionEvent();

    JSONObject getAdShowEventParameters();

    void initBanners();

    /**
     * A null key disables the AdMob banner.
     */
    void setAdKey(String key);

    void notifyHide();

    void notifyShow();

    void setListener(TTPBannersListener listener);

    void requestBanner();
}
