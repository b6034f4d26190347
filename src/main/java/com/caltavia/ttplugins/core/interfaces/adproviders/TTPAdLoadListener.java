package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdLoadListener {
    /**
     * ilrd is boxed and may be null.
     */
    void onLoaded(TTPAd ad, Double ilrd);

    void onFailedToLoad(TTPAd ad, String error);
}
