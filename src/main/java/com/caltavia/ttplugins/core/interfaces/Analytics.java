/*
 * Declares the analytics contract: event logging routed by a bit mask of targets, user properties
 * and extras attached to events, revenue accumulation, and remote config lookups whose results
 * arrive through the nested listener interfaces. Callers pick destinations by OR-ing the target
 * constants into logEvent's targetMask and register a RemoteValueReadyListener to learn when
 * remote values can be read.
 */
package com.caltavia.ttplugins.core.interfaces;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface Analytics {
    /**
     * Holds the same value as ANALYTICS_TARGET_TT_ANALYTICS, so as a mask it selects only that
     * bit.
     */
    public static final long ANALYTICS_INTERNAL_TARGETS = 1L;
    /**
     * Target bits are distinct powers of two and combine with |: DELTA_DNA (2) | FIREBASE (4)
     * gives mask 6, and adding TT_ANALYTICS (1) gives 7.
     */
    public static final long ANALYTICS_TARGET_DELTA_DNA = 1 << 1;
    public static final long ANALYTICS_TARGET_TT_ANALYTICS = 1 << 0;
    public static final long ANALYTICS_TARGET_FIREBASE = 1 << 2;

    /**
     * All three not-available constants hold the same string, so a comparison against any of them
     * matches alike.
     */
    public static final String ANALYTICS_NA = "NA";
    public static final String NA = "NA";
    public static final String ANALYTICS_VALUE_NOT_AVAILABLE = "NA";

    String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION = "Location Manager Pop Ups - Impression";
    String ANALYTICS_LOCATION_MGR_EVENT_CLICK = "Location Manager Pop Ups - Click";
    String ANALYTICS_LOCATION_MGR_EVENT_CLOSE = "Location Manager Pop Ups - Close";

    String ANALYTICS_PROMOTION_EVENT_IMPRESSION = "Impression";
    String ANALYTICS_PROMOTION_EVENT_CLICK = "Click";
    String ANALYTICS_PROMOTION_EVENT_CLOSE = "Close";

    /**
     * These keys carry the same strings as the rewarded interstitial keys below, so both ad types
     * report under identical property names.
     */
    String ANALYTICS_REWARDEDADS_PARAM_ADID = "Unique Ad ID";
    String ANALYTICS_REWARDEDADS_PARAM_ADISREADY = "Ad Is Ready";
    String ANALYTICS_REWARDEDADS_PARAM_COUNTER = "Times Per Session";

    String ANALYTICS_REWARDED_INTERSTITIALS_PARAM_ADID = "Unique Ad ID";
    String ANALYTICS_REWARDED_INTERSTITIALS_PARAM_ADISREADY = "Ad Is Ready";
    String ANALYTICS_REWARDED_INTERSTITIALS_PARAM_COUNTER = "Times Per Session";

    enum AnalyticsType {
        AT_GAME,
        AT_PSDK
    }

    enum RemoteConfigError {
        RC_TIMEOUT,
        RC_FETCH_ACTIVATION,
        RC_PARSE_DOWNLOAD_UNZIP
    }

    enum MidSessionFetchTriggerReason {
        MSFTR_ATTRIBUTION,
        MSFTR_INAPP
    }

    interface DdnaListener
    {
        void ddnaIsReady(boolean wasInitialized, String ddnaUserId);
    }

    interface RemoteValueReadyListener {
        void onRemoteValueProviderReady(boolean isReady);

        void midSessionConfigReady(JSONObject sessionConfig);

        /**
         * Delivers the session config along with a RemoteConfigError naming the failed stage:
         * timeout, fetch activation, or parse/download/unzip.
         */
        void onGotRemoteData(JSONObject sessionConfig, RemoteConfigError remoteConfigError);
    }

    interface RemoteValueRequestListener {
        void oValueFetchComplete(String configValue);
    }

    interface RemoteDictionaryRequestListener {
        void onDictionaryFetchComplete(JSONObject result);
    }

    void getAndSendGeoCodeAsync();
    void setTTIDProvider(TTIDProvider ttidProvider);

    void forgetUser();

    void removeExtras(String key);

    void addExtras(JSONObject extras);

    boolean isDebugEvents();

    void setUserProperties(String[] keys, String[] values);

    void setUserProperties(Map<String, String> properties);

    void restoreUserProperties(String guid, String push);

    String getFirebaseCurrentConfig();

    void setFirebaseInstanceId(String firebaseInstanceId);

    void logAccumulatedRevenue();

    void accumulateRevenue(float revenue);

    String getFirebaseInstanceId();

    String getUserPropertiesJSON();

    String getStringValue(String key);

    /**
     * targetMask is a bitwise combination of the ANALYTICS_TARGET_* constants; the overloads
     * differ in the boolean flags they accept.
     */
    void logEvent(long targetMask, String event, JSONObject properties, boolean blockInDebug);

    void logEvent(long targetMask, String event, JSONObject properties, boolean isRequireRealtime, boolean ddnaAsProduction);

    void logEvent(long targetMask, String event, JSONObject properties, boolean blockInDebug, boolean skipProductionBlock, boolean forceParseValues);

    void endLogEvent(String txEventInitName, Object txn);

    String getGeoCode();

    boolean didFetchComplete();

    void addRemoteValueAnalyticsListener(RemoteValueReadyListener remoteValueAnalyticsListener);

    boolean getRemoteValue(String key, double timeout);

    boolean getRemoteValue(String key, double timeout, RemoteValueRequestListener listener);

    boolean getRemoteDictionaryForKeys(String key, double timeout);

    /**
     * The set form looks up several keys at once and hands the JSON result to
     * RemoteDictionaryRequestListener.
     */
    boolean getRemoteDictionaryForKeys(Set<String> keys, double timeout, RemoteDictionaryRequestListener listener);

    void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason);

    String getCustomerUserId();
}
