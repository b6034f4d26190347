/*
 * Single banner ad: takes its unit ID, size and listener, exposes the View to place on screen and
 * an adaptive size pair, and receives show, hide, pause and resume notifications.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

public interface TTPBannerAd extends TTPAd {

    Pair<Integer, Integer> getAdaptiveBannerSize();

    void notifyShow();

    void notifyHide();

    void onPause();

    void onResume();

    void setListener(TTPBannerAdListener listener);

    void setAdSize(TTPAdSize trueAdSize);

    View getAdView();

    void setAdUnitId(String key);
}
