package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Impression-level revenue of one paid event.
 */
public interface TTPILRDData {
    /**
     * Revenue of this single impression, not a CPM. Callers multiply by 1000 for a CPM.
     */
    float getRevenue();

    String getCurrency();

    int getPrecision();

    String getAdUnitID();

    String getCreativeIdentifier();
}
