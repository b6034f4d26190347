/*
 * App open provider contract: load by placement with retry and force-server flags, check and show,
 * report ad network and event parameters, and say whether to wait for mediation initialization.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import javax.annotation.Nullable;

import org.json.JSONObject;

public interface TTPAppOpenProvider {
    void loadAd(String placement, Boolean isFromRetry, Boolean forceLoadFromServer);

    boolean loaded();

    void show();

    /**
     * Can return null, so callers must check before reading the parameters.
     */
    @Nullable
    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();

    String getAdNetwork();

    boolean shouldWaitForMediationInit();

    void setListener(TTPAppOpenListener listener);
}
