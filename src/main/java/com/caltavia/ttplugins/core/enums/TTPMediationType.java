/*
 * Enumerates the two mediation platforms, ADMOB and MAX, used by reportAdView.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMediationType {
    ADMOB,
    MAX
}
