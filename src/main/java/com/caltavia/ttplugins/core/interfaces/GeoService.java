/*
 * Fetches the user's geo code from the geo server and hands it to registered delegates and the
 * analytics delegate. A fixed location can be set for getGeo and later cleared.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;

public interface GeoService {
    /**
     * Blocking; call it off the main thread.
     */
    void connectToGEOServer();

    String getGeo();

    void registerModule(TTPGeoServiceDelegate module);

    void registerAnalyticsModule(TTPGeoServiceDelegate analyticsModule);

    void setAlwaysReturnedLocation(String geo);

    void clearAlwaysReturnedLocation();
}
