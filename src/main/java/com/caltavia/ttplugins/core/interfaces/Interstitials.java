/*
 * Checks readiness and shows interstitials at a location, either as themselves or as a
 * rewarded-video backfill in a TTPInterstitialRvMode.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Interstitials {
    boolean isReady();

    boolean isReadyAsRVBackfill();

    boolean isViewVisible();

    boolean show(String location);

    boolean showAsRVBackfill(String location, TTPInterstitialRvMode mode);
}
