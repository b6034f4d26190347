package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * Told when the no-ads purchase state changes.
 */
public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean purchased);
}
