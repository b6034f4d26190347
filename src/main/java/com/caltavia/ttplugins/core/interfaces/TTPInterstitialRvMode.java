package com.caltavia.ttplugins.core.interfaces;

/**
 * How an interstitial is shown: as itself, or in place of a rewarded video.
 */
public enum TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE,
    TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
}
