/*
 * Interstitial manager: keyed by a non-null name, fed a non-null mini waterfall list before
 * caching starts, then shown once loaded; it exposes the ad being shown.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

import javax.annotation.Nonnull;

public interface TTPInterstitialManager {

    String getKey();

    void setKey(@Nonnull String keyName);

    void show();

    boolean isLoaded();

    public void setWaterfall(@Nonnull List<String> miniWaterfall);

    public void startCaching();

    TTPAd getShownInterstitial();
}
