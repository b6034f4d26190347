/*
 * Single app open ad, loaded for an activity and ad unit ID, then shown on an activity, reporting
 * to its listener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd extends TTPAd {
    void loadAd(Activity activity, String adUnitId);

    void setAdListener(TTPAppOpenAdListener listener);

    void show(Activity activity);
}
