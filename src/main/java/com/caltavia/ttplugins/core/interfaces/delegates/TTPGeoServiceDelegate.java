package com.caltavia.ttplugins.core.interfaces.delegates;

/**
 * Receives the geo code after each fetch; it may be null when none is known.
 */
public interface TTPGeoServiceDelegate {
    void onGeoFetched(String geo);
}
