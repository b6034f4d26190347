package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

/**
 * One ad object handed out by the ads manager. Banner, app open and rewarded interstitial ads
 * extend it.
 */
public interface TTPAd {
    String getAdNetwork();

    String getAdRequestId();

    /**
     * Callers set the id before loadAd, so the load callbacks can report it.
     */
    void setAdRequestId(String adRequestId);

    void loadAd(String adUnitId);

    boolean isLoaded();

    /**
     * Adapter class names with their latencies, in the form TTPUtils.sendAdLoadedInfo takes.
     */
    List<Pair<String, Long>> getAdapterResponseInfo();

    String getAdSourceInstanceId();

    String getMediationGroupName();

    String getMediationAbTestName();

    String getAbTestVariantName();

    String maxAdUnitId();

    String maxNetworkName();

    String maxAdFormat();
}
