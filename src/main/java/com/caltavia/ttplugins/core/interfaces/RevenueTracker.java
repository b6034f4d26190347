/*
 * Keeps show counts and revenue per ad type, plus the total ad revenue. trackAdUserProperties
 * records one impression, and the update methods overwrite the stored values.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void trackAdUserProperties(TTPAdType adType, float revenue);

    void updateLocalAdShows(TTPAdType adType, int shows);

    void updateLocalAdRevenue(TTPAdType adType, float revenue);

    void updateTotalAdRevenue(float revenue);
}
