/*
 * Resolves a geo code from a configured server, caches it in local storage and pushes the result
 * to registered delegates. setup runs from the constructor and builds the request URL from the
 * additionalConfig section. connectToGEOServer downloads and parses the response, and falls back
 * to the cached code when the server gives nothing usable. It then notifies the single analytics
 * delegate first and the set of module delegates after it. getGeo returns the in-memory code, and
 * reads the cache when that code is null or empty.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPGeoService implements TTPService, GeoService {

    /**
     * The same string is both the JSON field read from the response and the local storage key.
     */
    public static final String GEO_SERVER_KEY = "geoCode";
    public static final String GEO_PERSISTECY_KEY = "geoCode";
    public static final String TAG = "TTPGeoService";
    public static final String GEO_LOCATION_SERVER_SUBPATH = "geolocation";
    protected static final String CONFIG_KEY_GEO_URL = "geoLocationServer";
    private static final String DEFAULT_GEO_SERVER_URL = "geo.example";
    /**
     * A set, so a module registered twice is notified once.
     */
    protected Set<TTPGeoServiceDelegate> mModules;
    protected TTPLocalStorage mLocalStorage;
    protected TTPHttpConnectorFactory mHttpConnectorFactory;
    private String mGeoProviderUrl;
    private String mGeoCode;
    private TTPGeoServiceDelegate mAnalyticsModule;

    public TTPGeoService(TTPServiceManager.ServiceMap serviceMap) {
        setup(serviceMap);
    }

    @Override
    public String getServiceVersion() {
        return null;
    }

    /**
     * The configuration service and its additionalConfig section must exist, since both are
     * dereferenced unchecked. Example: a geoLocationServer of "host" gives "host/geolocation", and
     * without the key the built-in default server name is used.
     */
    protected void setup(TTPServiceManager.ServiceMap services) {
        mModules = new HashSet<>();
        mLocalStorage = services.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        TTPConfiguration ttpConfiguration = services.getService(TTPConfiguration.class);
        JSONObject config = ttpConfiguration.getConfiguration("additionalConfig");
        String urlServer = config.optString(CONFIG_KEY_GEO_URL, DEFAULT_GEO_SERVER_URL);
        mGeoProviderUrl = urlServer + "/" + GEO_LOCATION_SERVER_SUBPATH;
    }

    @Override
    public void connectToGEOServer() {
        // The call waits for startDownload with 5000 as its limit. A null result skips parsing and
        // goes straight to the cache fallback.
        String responseJson = mHttpConnectorFactory.createHttpConnector().startDownload(mGeoProviderUrl, 5000);
        String geoCode = null;
        if (null != responseJson) {
            try {
                geoCode = extractGeoCode(responseJson);

            } catch (JSONException e) {
                Log.e(TAG, "Could not parse geo code from server");
            }
        }
        // optString yields "" when the field is missing, so a response without geoCode counts as a
        // failure, just like a parse error. A good code replaces the cached one.
        if (geoCode != null && !geoCode.isEmpty()) {
            mGeoCode = geoCode;
            mLocalStorage.setString(GEO_PERSISTECY_KEY, mGeoCode);
        } else {
            String cachedGeo = mLocalStorage.getString(GEO_PERSISTECY_KEY);
            Log.v(TAG, "Could not retrieve geo data from server. Cached geo:" + cachedGeo);
            // If both the server and the cache give nothing, mGeoCode keeps its earlier value,
            // which is null before any success.
            if (cachedGeo != null && !cachedGeo.isEmpty()) {
                mGeoCode = cachedGeo;
            }
        }
        // Delegates are notified even when no code was found, so onGeoFetched must accept null.
        if (null != mAnalyticsModule) {
            mAnalyticsModule.onGeoFetched(mGeoCode);
        }
        for (TTPGeoServiceDelegate module : mModules) {
            module.onGeoFetched(mGeoCode);
        }
    }

    private String extractGeoCode(String json) throws JSONException {
        JSONObject geoJson = new JSONObject(json);
        return geoJson.optString(GEO_SERVER_KEY);
    }

    @Override
    public String getGeo() {
        // Lazily fills the code from the cache, so the last stored code is available before any
        // server call.
        if (mGeoCode == null || mGeoCode.isEmpty()) {
            String cachedGeo = mLocalStorage.getString(GEO_PERSISTECY_KEY);
            Log.v(TAG, "getGeo: Using cached geo code " + cachedGeo);
            if (cachedGeo != null && !cachedGeo.isEmpty()) {
                mGeoCode = cachedGeo;
            }
        }
        return mGeoCode;
    }

    @Override
    public void registerModule(TTPGeoServiceDelegate module) {
        mModules.add(module);
    }

    @Override
    public void registerAnalyticsModule(TTPGeoServiceDelegate analyticsModule) {
        // A single slot, so a later call replaces the earlier analytics delegate.
        this.mAnalyticsModule = analyticsModule;
    }

    @Override
    public void setAlwaysReturnedLocation(String geo) {
        ;
    }

    @Override
    public void clearAlwaysReturnedLocation() {
        ;
    }
}
