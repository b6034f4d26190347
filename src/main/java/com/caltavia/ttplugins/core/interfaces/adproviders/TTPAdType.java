/*
 * Enumerates the five ad formats: banners, interstitials, rewarded ads, rewarded interstitials and
 * app open.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS, REWARDED_INTERSTITIAL, APP_OPEN
}
