/*
 * Acts as the hub that fans analytics calls out to agent objects built by reflection and relays
 * remote config between a remote value provider and its listeners. setup pulls services from the
 * service map, creates agents from the analytics config, and registers lifecycle, geo and
 * setup-complete callbacks. After that, logEvent and the extras methods route work to agents
 * through a map from each agent to a target bit mask, guarded by mLock. Remote readiness reaches
 * listeners only once both the provider's ready report and the APP_START resume have arrived, in
 * either order. Ad revenue is summed until a threshold and then sent as one event.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.analytics.unity.TTPUnityDelegate;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the Analytics facade and RemoteValueReadyListener, so the same object is the
 * provider agent's listener (registered in createAgent) and the point that fans those callbacks
 * out to mAnalyticsRemoteValueListeners.
 */
public class TTPAnalytics implements Analytics, TTPService,
        RemoteFetcher,
        Analytics.RemoteValueReadyListener,
        Analytics.DdnaListener {
    public static final String TAG = "TTPAnalytics";

    protected TTPUnityDelegate mUnityDelegate;
    protected GeoService mGeoService;
    /**
     * Set by onGeoFetched and cleared when processOnResume starts a new geo request;
     * getAndSendGeoCodeAsync reports geo only while this is true.
     */
    private boolean mGeoReceived;
    /**
     * Records a getAndSendGeoCodeAsync call that came before the geo arrived, so onGeoFetched can
     * replay it once.
     */
    private boolean mShouldSendGeoUpdate;

    protected JSONObject mConfig;

    protected EventStorage mEventStorage;
    /**
     * Clients waiting for remote readiness. Clients are stored here only until both readiness
     * flags below are set; after that addRemoteValueAnalyticsListener calls them straight away
     * instead of storing them.
     */
    protected Set<RemoteValueReadyListener> mAnalyticsRemoteValueListeners;

    protected TTPServiceManager.ServiceMap mServiceMap;
    protected TTPAppInfo mAppInfo;
    protected TTPAppLifeCycleMgr mTTPAppLifeCycleMgr;
    protected TTPSessionMgr mSessionMgr;
    protected TTPLocalStorage mLocalStorage;
    protected TTPGameTimeManager mGameTimeManager;

    /**
     * Set from created agents by the interfaces they implement; if several agents implement the
     * same interface, the one created last wins. Each stays null when no such agent configured
     * successfully, and the methods below fall back to defaults then.
     */
    protected TTPAnalyticsAgent.RemoteValueProvider mRemoteValueProvider;
    protected TTPAnalyticsAgent.DdnaProvider mDdnaProvider;
    protected TTPAnalyticsAgent.FirebaseProvider mFirebaseProvider;
    /**
     * mIsRemoteValueProviderReady holds the last reported value, mGotIsRemoteValueProviderReady
     * tells whether any report came, and mGotOnResumeAppStart whether the APP_START resume has
     * run; listeners are notified only when the last two are both true.
     */
    private boolean mIsRemoteValueProviderReady;
    private boolean mGotIsRemoteValueProviderReady;
    private boolean mGotOnResumeAppStart;

    /**
     * Minimum accumulated ad revenue before user_ad_revenue is sent; read in setup with a default
     * of 0.01.
     */
    private float mAggrAdRevThreshold;

    private static final String ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY = "debugEvents";
    private final static String REMOTE_CONFIG_TTP_DEBUG_EVENTS_KEY = "ttpDebugEvents";
    /**
     * Starts from additionalConfig in setup and may be overridden by ttpDebugEvents in each remote
     * data delivery.
     */
    private boolean mDebugEvents = false;

    protected TTIDProvider mTTIDProvider;
    protected AppsFlyer mAppsFlyer;
    protected PopupMgr mPopupMgr;
    protected RevenueTracker mRevenueTracker;

    /**
     * Maps each live agent to the bit mask of targets it serves; logEvent sends an event to an
     * agent when the target argument shares any bit with that mask. Reads iterate under the read
     * lock of mLock, while createAgent and disableAgent change it under the write lock.
     */
    protected Map<TTPAnalyticsAgent, Long> mAgentToBitTarget;
    protected JSONObject mGlobalConfig;
    final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * These names are loaded by Class.forName in createAgent and compared with
     * getClass().getName() in getAgent, so they must match the agent classes exactly.
     */
    protected static final String TTP_CLS_NAME_TT_ANALYTICS = "com.caltavia.ttplugins.analyticsagents.ttanalytics.TTAnalyticsAgent";
    protected static final String TTP_CLS_NAME_DELTA_DNA = "com.caltavia.ttplugins.analyticsagents.deltadna.DeltaDNAAgent";
    protected static final String CONFIG_KEY_TT_ANALYTICS = "ttAnalytics";
    protected static final String CONFIG_KEY_DELTA_DNA = "deltaDna";
    protected static final String TTP_CLS_NAME_FIREBASE = "com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent";

    public static final String CONFIG_FILE_ANALYTICS = "analytics";
    public static final String CONFIG_KEY_AGGR_REVENUE_THRESHOLD = "aggrAdRevThreshold";

    /**
     * Running sum of ad revenue not yet reported; reset to zero after each report attempt at or
     * above the threshold.
     */
    private float mAccumulatedRevenue;

    /**
     * Builds an instance without running setup, so every service field stays null until setup is
     * called.
     */
    protected TTPAnalytics(){}

    public TTPAnalytics(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig){
        // Set before setup because createAgent passes mGlobalConfig to every agent constructor.
        mGlobalConfig = globalConfig;
        setup(serviceMap);
    }

    /**
     * Stores the keys used by triggerMidSessionConfigFetch in a static field shared by all
     * instances; Arrays.asList gives a fixed-size list backed by the given array.
     */
    public static void fetchMidSessionKeysAdded(String[] keys) {
        Log.e(TAG, "::fetchMidSessionKeysAdded: " + Arrays.toString(keys));
        midSessionKeys = Arrays.asList(keys);
    }

    private static List<String> midSessionKeys;
    public static boolean midSessionAttachedListener;
    /**
     * Sets the static flag that triggerMidSessionConfigFetch requires along with the keys; nothing
     * in this class clears it again.
     */
    public static void midSessionRemoteConfigUpdateCallbackAttached(){
        Log.e(TAG, "::midSessionRemoteConfigUpdateCallbackAttached");
        midSessionAttachedListener = true;
    }

    private void resetAccumulatedRevenue() {
        mAccumulatedRevenue = 0f;
    }

    @Override
    public void accumulateRevenue(float revenue) {
        mAccumulatedRevenue += revenue;
        logAccumulatedRevenue();
    }

    @Override
    public void logAccumulatedRevenue() {
        if (mAccumulatedRevenue < mAggrAdRevThreshold) {
            Log.d(TAG, "logAccumulatedRevenue: accumulated is less than " + mAggrAdRevThreshold + ": " + mAccumulatedRevenue);
            return;
        }
        try {
            JSONObject adRevenueJSONObject = new JSONObject();
            Log.d(TAG, "logAccumulatedRevenue: accumulated is " + mAccumulatedRevenue);
            adRevenueJSONObject.put("revenue", mAccumulatedRevenue);
            logEvent(ANALYTICS_TARGET_FIREBASE, "user_ad_revenue", adRevenueJSONObject, false, true);
            if(mAppsFlyer != null){
                mAppsFlyer.reportAccumulatedAdRevenue(mAccumulatedRevenue);
            }

        } catch (JSONException e) {
            Log.d(TAG, "logAccumulatedRevenue: error while sending user_ad_revenue event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // The reset also runs when building the JSON failed, so that amount is dropped rather than
        // carried over.
        resetAccumulatedRevenue();
    }

    /**
     * Order matters here: mEventStorage and the listener set are created before createAgents,
     * since each agent is built with the event storage and a provider agent gets this object as
     * its listener, whose callbacks use the set.
     */
    protected void setup(TTPServiceManager.ServiceMap serviceMap) {
        mGeoReceived = false;
        mShouldSendGeoUpdate = false;
        TTPConfiguration configService = serviceMap.getService(TTPConfiguration.class);
        JSONObject additionalConfig = configService.getConfiguration("additionalConfig");
        // optDouble falls back to 0.01 when the key is missing or not numeric.
        mAggrAdRevThreshold = (float) additionalConfig.optDouble(CONFIG_KEY_AGGR_REVENUE_THRESHOLD, 0.01f);
        mDebugEvents = additionalConfig.optBoolean(ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY, false);

        Log.d(TAG, "setup:" + CONFIG_KEY_AGGR_REVENUE_THRESHOLD + "=" + mAggrAdRevThreshold);
        Log.d(TAG, "setup:" + ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY + "=" + mDebugEvents);

        TTPUnityMessenger unityMessenger  = serviceMap.getService(TTPUnityMessenger.class);
        // Without a messenger mUnityDelegate stays null, and the Unity-bound calls below (geo
        // reporting, getRemoteValue without a listener, the string form of
        // getRemoteDictionaryForKeys, mid-session config) do nothing or return false.
        if(unityMessenger != null) {
            mUnityDelegate = new TTPUnityDelegate(unityMessenger);
        }

        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mTTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);

        // A missing PrivacySettings service leaves mTTIDProvider null, which keeps createAgents
        // from building the TT analytics agent until setTTIDProvider supplies one.
        mTTIDProvider = (TTIDProvider) serviceMap.getService(PrivacySettings.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        mGeoService = serviceMap.getService(GeoService.class);
        mRevenueTracker = serviceMap.getService(RevenueTracker.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);

        // Built before createAgents because every agent constructor receives it; its lifecycle
        // delegate is registered further down.
        mEventStorage = new EventStorage(mAppInfo);

        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);


        mAgentToBitTarget = new HashMap<>();

        // Runs when geo arrives. It copies the agent map under the read lock and calls
        // onReceivedGeo after releasing it, so agent code does not run while the lock is held.
        mGeoService.registerAnalyticsModule(new TTPGeoServiceDelegate() {

            @Override
            public void onGeoFetched(String geoCode) {

                mLock.readLock().lock();
                Map<TTPAnalyticsAgent, Long> mapCopy = new HashMap<TTPAnalyticsAgent, Long>(mAgentToBitTarget);
                mLock.readLock().unlock();

                // Set before the deferred send, so getAndSendGeoCodeAsync passes its check and
                // clears mShouldSendGeoUpdate.
                mGeoReceived = true;
                if (mShouldSendGeoUpdate) {
                    getAndSendGeoCodeAsync();
                }

                for (TTPAnalyticsAgent agent: mapCopy.keySet()) {
                    agent.onReceivedGeo(geoCode);
                }
            }
        });

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject config = configuration.getConfiguration(CONFIG_FILE_ANALYTICS);
        mServiceMap = serviceMap;
        mConfig = config;
        mAnalyticsRemoteValueListeners = new HashSet<>();

        if (mUnityDelegate != null) {
            addRemoteValueAnalyticsListener(mUnityDelegate);
        }

        createAgents(config, serviceMap);

        mTTPAppLifeCycleMgr.register(mEventStorage.getDelegate());
        // processOnResume runs from this listener on each resume, with the session state the
        // lifecycle manager passes.
        mTTPAppLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState appSessionState) {
                processOnResume(appSessionState);
            }
        });

        TTPFileUtils fileUtils = new TTPFileUtils();
        // send ir.json if exists
        String irFilePath = mAppInfo.getCacheDir() + "/ttpsdk/ir.json";

        // The install report goes to TT analytics only. The file is removed only after it
        // parses and is logged. A file with bad JSON stays and is tried again on each setup.
        if(fileUtils.isFileExist(irFilePath)) {
            String irJSONStr = fileUtils.getStringFromFile(irFilePath);
            // A null or empty file is skipped and left on disk, like one with bad JSON.
            if(irJSONStr != null && !irJSONStr.isEmpty()) {
                try {
                    JSONObject irEventParamsJSONObject = new JSONObject(irJSONStr);
                    logEvent(ANALYTICS_TARGET_TT_ANALYTICS, "ApplicationInstalled", irEventParamsJSONObject, false, true);
                    fileUtils.removeFile(irFilePath);
                }catch (JSONException e){
                    Log.e(TAG, "failed to parse json in - " + irFilePath + ". exception - " + irJSONStr);
                }
            }
        }

        Log.d(TAG, "PSDK FULL VERSION 5.8.0.467.16");


        // processOnResume sets this on APP_START; until then remote readiness is held back from
        // listeners.
        mGotOnResumeAppStart = false;
        mAccumulatedRevenue = 0f;
        TTPServiceManager ttpServiceManager = serviceMap.getService(TTPServiceManager.class);
        // Refreshes mAppsFlyer and mPopupMgr from the completed service map, replacing the values
        // read above, including any that were null.
        ttpServiceManager.addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                mAppsFlyer = serviceMap.getService(AppsFlyer.class);
                mPopupMgr = serviceMap.getService(PopupMgr.class);
            }
        });
    }

    /**
     * TT analytics is built here only when a TTID provider already exists; otherwise
     * setTTIDProvider can build it later.
     */
    protected void createAgents(JSONObject config, TTPServiceManager.ServiceMap serviceMap){
        // Agents are created in the order CONFIG_KEY_DELTA_DNA, TT analytics, then Firebase; when
        // more than one implements a provider interface, createAgent keeps the last one.
        JSONObject deltaDnaCfg = config.optJSONObject(CONFIG_KEY_DELTA_DNA);
        if(deltaDnaCfg != null) {
            createAgent(TTP_CLS_NAME_DELTA_DNA, deltaDnaCfg, serviceMap, ANALYTICS_TARGET_DELTA_DNA);
        }
        if(mTTIDProvider != null){
            JSONObject ttAnalyticsCfg = config.optJSONObject(CONFIG_KEY_TT_ANALYTICS);
            if(ttAnalyticsCfg != null){
                createAgent(TTP_CLS_NAME_TT_ANALYTICS, ttAnalyticsCfg, serviceMap, ANALYTICS_TARGET_TT_ANALYTICS);
            }
        }
        // The Firebase agent gets an empty config, so it is attempted on every setup; only a
        // failure in loading, construction or agentConfigure keeps it out.
        createAgent(TTP_CLS_NAME_FIREBASE, new JSONObject(), serviceMap, ANALYTICS_TARGET_FIREBASE);
    }

    protected void runOnThread(Runnable runnable){
        // run in thread
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void registerToFetcher(RemoteValueReadyListener client) {
        addRemoteValueAnalyticsListener(client);
    }

    protected void processOnResume(TTPSessionMgr.SessionState state){
        // && binds tighter than ||, so this reads: new session and either (no geo yet and network
        // up) or APP_START. An APP_START that counts as a new session reconnects regardless of geo
        // and network; other new sessions reconnect only when geo is missing and the network is
        // available.
        if(TTPSessionMgr.isNewSession(state) && (mGeoService.getGeo() == null && isNetworkAvailable() || state == TTPSessionMgr.SessionState.APP_START)){
            // only connect to geo server
            mGeoReceived = false;
            runOnThread(new Runnable() {
                @Override
                public void run() {
                    mGeoService.connectToGEOServer();
                }
            });
        }

        if(state == TTPSessionMgr.SessionState.APP_START){


            sendGameStartedEvent(mServiceMap);
            mGotOnResumeAppStart = true;
            // Completes the readiness handshake when the provider reported first, or when there is
            // no provider; in that second case listeners get the stored default, false. If a
            // provider exists but has not reported, onRemoteValueProviderReady finishes it later.
            if (mGotIsRemoteValueProviderReady || mRemoteValueProvider == null) {
                onRemoteValueProviderReady(mIsRemoteValueProviderReady);
            }
        }
        // userSession is sent again on every resume, not only at app start, using the current
        // session number.
        if(mSessionMgr != null){
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("userSession", String.valueOf(mSessionMgr.getSessionNumber()));
            setUserProperties(properties);
        }
    }

    private void sendGameStartedEvent(TTPServiceManager.ServiceMap serviceMap) {
        try {
            TTPSessionMgr ttpSessionMgr = serviceMap.getService(TTPSessionMgr.class);
            long sessionNumber = ttpSessionMgr.getSessionNumber();
            // first_open is true only for session number 1 or below with no psdkFirstInstall key:
            // session 1 without the key gives true, while session 2 or a set key gives false.
            boolean firstOpenValue = sessionNumber <= 1;
            if (mLocalStorage.hasKey("psdkFirstInstall")) {
                Log.d(TAG, "Dont count as a new User, since PSDK marker already marked it.");
                firstOpenValue = false;
            }
            JSONObject gameStartedJSONObject = new JSONObject();
            gameStartedJSONObject.put("first_open", firstOpenValue);

            gameStartedJSONObject.put("is_connected", isNetworkAvailable());
            logEvent(ANALYTICS_TARGET_FIREBASE, "game_started", gameStartedJSONObject, false, true);
        }catch (JSONException e) {
            Log.d(TAG, "setup: error while sending game_started event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reports that a restored progress id replaced the previous client id, with both ids and the
     * account id.
     */
    private void sendUserRestoredFromGameEvent(String accountId, String discardId, String restoredId) {
        try {
            JSONObject gameUserRestoredJSONObject = new JSONObject();
            gameUserRestoredJSONObject.put("accountId", accountId);
            gameUserRestoredJSONObject.put("discardedProgressId", discardId);
            gameUserRestoredJSONObject.put("restoredProgressId", restoredId);
            logEvent(ANALYTICS_TARGET_FIREBASE, "userRestoredFromGame", gameUserRestoredJSONObject, false, true);
        }catch (JSONException e) {
            Log.d(TAG, "setup: error while sending userRestoredFromGame event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    private void setFloatValueInUnityStorage(String keyName, float valueToSet) {
        // Writes to the Unity player prefs of the current activity rather than to mLocalStorage.
        TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity()).setFloat(keyName, valueToSet);
    }

    private void setIntValueInUnityStorage(String keyName, int valueToSet) {
        TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity()).setInt(keyName, valueToSet);
    }

    /**
     * Every stored key casts its value to Number. A number sent as text, such as "12", is read as
     * that number; any other value that is no number is only logged.
     */
    private void updateLocalPropertyValue(String keyName, Object value) {
        if (!(value instanceof Number)) {
            try {
                value = Double.valueOf(String.valueOf(value));
            } catch (NumberFormatException e) {
                Log.d(TAG, "restoreUserProperties:: updateLocalPropertyValue:: not a number, key: " + keyName + " value: " + value);
                return;
            }
        }
        switch (keyName) {
            // intValue truncates toward zero, so a restored 3.7 gives 3 for the int keys here.
            case "ttpTotalGameTime":
                if(mGameTimeManager != null){
                    mGameTimeManager.setTotalGameTime(((Number)value).intValue());
                }
                break;
            case "ttpDaysSinceInstall":
                if(mGameTimeManager != null){
                    mGameTimeManager.setInstallTimeOffsetByDays(((Number)value).intValue());
                }
                break;
            case "ttpFirstPurchaseValue":
                setFloatValueInUnityStorage(keyName, ((Number)value).floatValue());
                break;
            case "ttpInAppPurchases":
                setIntValueInUnityStorage(keyName, ((Number)value).intValue());
                break;
            // ttpInAppRevenue is stored under the key ttpStoredPurchases, not under its own name.
            case "ttpInAppRevenue":
                setFloatValueInUnityStorage("ttpStoredPurchases", ((Number)value).floatValue());
                break;
            // The four per-ad-type keys update show counts and revenue for rewarded ads and
            // interstitials; each is skipped when no RevenueTracker service exists.
            case "ttpRvShows":
                if(mRevenueTracker != null){
                    mRevenueTracker.updateLocalAdShows(TTPAdType.REWARDED_ADS, ((Number)value).intValue());
                }
                break;
            case "ttpRvRev":
                if(mRevenueTracker != null){
                    mRevenueTracker.updateLocalAdRevenue(TTPAdType.REWARDED_ADS, ((Number)value).floatValue());
                }
                break;
            case "ttpInterShows":
                if(mRevenueTracker != null){
                    mRevenueTracker.updateLocalAdShows(TTPAdType.INTERSTITIALS, ((Number)value).intValue());
                }
                break;
            case "ttpInterRev":
                if(mRevenueTracker != null){
                    mRevenueTracker.updateLocalAdRevenue(TTPAdType.INTERSTITIALS, ((Number)value).floatValue());
                }
                break;
            case "ttpAdRev":
                if(mRevenueTracker != null){
                    mRevenueTracker.updateTotalAdRevenue(((Number)value).floatValue());
                }
                break;
            // adECPM is stored in TTP local storage under ttpFirstAdECPM.
            case "adECPM":
                if(mLocalStorage != null){
                    mLocalStorage.setFloat("ttpFirstAdECPM", ((Number)value).floatValue());
                }
                break;
            // those could be set but are not stored locally
            case "soft_currency":
            case "hard_currency":
            case "userLevel":
            case "custom_segment_name":
                break;
            // Keys not listed, including a numeric progress_id passed on by restoreUserProperties,
            // reach here and are only logged.
            default:
                Log.d(TAG, "restoreUserProperties:: updateLocalPropertyValue:: unknown key, this shouldn't happen key: " + keyName + " value: " + value);
        }
    }

    boolean isNetworkAvailable() {
        return TTPUtils.isNetworkAvailable(this.mAppInfo.getActivity());
    }

    /**
     * Parses the string once and hands the same object to every agent; null input is ignored and
     * bad JSON is only printed.
     */
    public void addExtras(String jsonString){

        if(jsonString != null ) {
            mLock.readLock().lock();
            try {
                JSONObject extrasJsonObj = new JSONObject(jsonString);
                for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                    agent.addExtras(extrasJsonObj);
                }
            } catch (JSONException e){
                e.printStackTrace();
            }

            mLock.readLock().unlock();
        }
    }

    @Override
    public void addExtras(JSONObject extras){
        // Every agent gets the same extras object, whatever its target mask.
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent: mAgentToBitTarget.keySet()) {
            agent.addExtras(extras);
        }
        mLock.readLock().unlock();
    }

    @Override
    public void removeExtras(String keys){
        mLock.readLock().lock();
        if(keys != null ) {
            String[] keysArray = keys.split(";");

            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                agent.removeExtras(keysArray);
            }
        }
        mLock.readLock().unlock();
    }


    /**
     * Loads the class by name and calls its (ServiceMap, EventStorage, agent config, global
     * config) constructor. Any failure in loading, construction or agentConfigure is logged and
     * the agent is dropped; only an agent whose agentConfigure returned true enters
     * mAgentToBitTarget and the provider fields. A null config does nothing.
     */
    public void createAgent(String agentClassName, JSONObject agentConfig, TTPServiceManager.ServiceMap serviceMap, long targetID){
        if(agentConfig != null){
            TTPAnalyticsAgent newAgent = null;
            boolean agentConfigureSuccess = false;
            try {
                Class<?> agentClass = Class.forName(agentClassName);
                Constructor<?> cons = agentClass.getConstructor(TTPServiceManager.ServiceMap.class, EventStorage.class, JSONObject.class, JSONObject.class);
                newAgent = (TTPAnalyticsAgent) cons.newInstance(serviceMap, mEventStorage, agentConfig, mGlobalConfig);
                // This object is added as the provider's listener before agentConfigure runs, so
                // callbacks made during configuration already reach it.
                if (newAgent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                    ((TTPAnalyticsAgent.RemoteValueProvider)newAgent).addAnalyticsListener(this);
                }
                newAgent.setAnalytics(this);
                agentConfigureSuccess = newAgent.agentConfigure();
            } catch (Exception e) {
                Log.e(TAG, "failed to create class " + agentClassName + ". Exception - " + e.getMessage() );
            }
            if(newAgent != null && agentConfigureSuccess) {
                mLock.writeLock().lock();
                mAgentToBitTarget.put(newAgent, targetID);
                mLock.writeLock().unlock();

                // An agent can fill several provider roles at once; each check is independent.
                if (newAgent instanceof TTPAnalyticsAgent.DdnaProvider) {
                    mDdnaProvider = (TTPAnalyticsAgent.DdnaProvider) newAgent;
                }
                if (newAgent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                    mRemoteValueProvider = (TTPAnalyticsAgent.RemoteValueProvider) newAgent;
                }
                if (newAgent instanceof  TTPAnalyticsAgent.FirebaseProvider) {
                    mFirebaseProvider = (TTPAnalyticsAgent.FirebaseProvider) newAgent;
                }
            }
        }
    }

    /**
     * Removes the agent from event routing; provider fields set by createAgent keep pointing to
     * it.
     */
    public void disableAgent(TTPAnalyticsAgent agent) {
        mLock.writeLock().lock();
        mAgentToBitTarget.remove(agent);
        mLock.writeLock().unlock();
    }

    /**
     * Matches on the fully qualified runtime class name, such as TTP_CLS_NAME_DELTA_DNA, and
     * returns null when no such agent is live. The finally block releases the read lock on the
     * early return too.
     */
    public TTPAnalyticsAgent getAgent(String agentName){
        mLock.readLock().lock();
        try {
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                if (agent.getClass().getName().equals(agentName)) {
                    return agent;
                }
            }
        } finally {
            mLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Text that fails to parse becomes null params, which the final overload turns into an empty
     * object, so the event is still sent without parameters.
     */
    public void logEvent(long target, String event, String json, boolean realtime, boolean isInternalEvent){
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            params = null;
        }
        logEvent(target, event, params, realtime, isInternalEvent, false);
    }

    @Override
    public void logEvent(long target, String event, JSONObject params, boolean realtime){
        logEvent(target, event, params, realtime, false);
    }

    @Override
    public void logEvent(long target, String event, JSONObject params, boolean realtime, boolean isInternalEvent){
        logEvent(target, event, params, realtime, isInternalEvent, false);
    }

    @Override
    public void logEvent(long target, String event, JSONObject params, boolean realtime, boolean isInternalEvent, boolean appendSession) {
        mLock.readLock().lock();
        try {
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                // Bit mask routing: an agent registered with ANALYTICS_TARGET_FIREBASE receives
                // the event when target includes that bit, so OR-ing several target constants
                // reaches each matching agent once.
                if ((mAgentToBitTarget.get(agent) & target) != 0) {

                    if (agent != null) {
                        // Null params become an empty object once and stay so for the later agents
                        // in the loop.
                        if (params == null)
                            params = new JSONObject();
                        // Each agent gets its own copy made through toString and a new parse, so
                        // one agent's changes to the params cannot reach another. A JSONException
                        // ends the loop and is only logged, so agents after it in the map do not
                        // get the event.
                        agent.logEvent(event, new JSONObject(params.toString()), realtime, isInternalEvent, appendSession);
                    }
                }
            }
        } catch (JSONException je) {
            Log.v(TAG, "failed to log event due to json exception - " + je.getMessage());
        } finally {
            mLock.readLock().unlock();
        }
    }


    @Override
    public void endLogEvent(String eventName, Object jsonOrMap) {
        boolean isJson = jsonOrMap instanceof JSONObject;
        if (!isJson && !(jsonOrMap instanceof Map) && !(jsonOrMap instanceof String)) {
            Log.v(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
            return;
        }

        if (isJson) {
            mLock.readLock().lock();
            for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
                agent.endTimedEvent(eventName, (JSONObject)jsonOrMap);
            }
            mLock.readLock().unlock();
        }
        else if (jsonOrMap instanceof Map) {
            try {
                endLogEvent(eventName, new JSONObject((Map) jsonOrMap));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            // On bad JSON the recursive call gets null, which fails the type check above and
            // returns after logging.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject((String)jsonOrMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            endLogEvent(eventName, jsonObject);
        }
    }

    @Override
    public void setUserProperties(String[] keys, String[] values){
        HashMap<String, String> properties = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            properties.put(keys[i], values[i]);
        }

        setUserProperties(properties);
    }

    @Override
    public void setUserProperties(Map<String, String> properties){
        // With a remote value provider the properties go only to it; otherwise each one is kept in
        // LocalUserPropertyManager, whose contents getUserPropertiesJSON returns.
        if(mRemoteValueProvider != null){
            mRemoteValueProvider.setUserProperties(properties);
        } else {
            // supporting adding user properties without remote config init
            for(String key: properties.keySet()){
                LocalUserPropertyManager.Companion.getInstance(mAppInfo.getActivity().getApplicationContext()).setUserProperty(key, properties.get(key));
            }
        }
    }

    @Override
    public String getGeoCode(){
        return mGeoService.getGeo();
    }

    /**
     * Reads from the agent loaded from TTP_CLS_NAME_DELTA_DNA; returns null when that agent is not
     * live or has no params.
     */
    public String getAdditionalEventParamsJson(){
        TTPAnalyticsAgent agent = getAgent(TTP_CLS_NAME_DELTA_DNA);
        if(agent != null){
            JSONObject props = agent.getAdditionalEventParams();
            if(props != null){
                return props.toString();
            }
        }
        return null;
    }

    @Override
    public String getCustomerUserId(){
        TTPAnalyticsAgent agent = getAgent(TTP_CLS_NAME_DELTA_DNA);
        if(agent != null){
            return agent.getCustomerUserId();
        }
        return null;
    }

    @Override
    public void getAndSendGeoCodeAsync(){
        if(!mGeoReceived){
            mShouldSendGeoUpdate = true;
            return;
        }
        mShouldSendGeoUpdate = false;
        if(mUnityDelegate != null) {
            // run in thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mUnityDelegate.onGeoReady(mGeoService.getGeo());
                }
            }).start();
        }
    }


    @Override
    public void onGotRemoteData(JSONObject data, RemoteConfigError error) {
        for(RemoteValueReadyListener listener: mAnalyticsRemoteValueListeners){
            listener.onGotRemoteData(data, error);
        }

        if(data != null){
            mDebugEvents = data.optBoolean(REMOTE_CONFIG_TTP_DEBUG_EVENTS_KEY, mDebugEvents);
            Log.d(TAG, "onGotRemoteData:" + ADDITIONAL_CONFIG_DEBUG_EVENTS_KEY + "=" + mDebugEvents);
        }

    }

    @Override
    public void onRemoteValueProviderReady(boolean isReady) {
        mGotIsRemoteValueProviderReady = true;
        mIsRemoteValueProviderReady = isReady;
        if (!mGotOnResumeAppStart)
            return;

        for(RemoteValueReadyListener listener: mAnalyticsRemoteValueListeners){
            listener.onRemoteValueProviderReady(isReady);
        }
    }

    @Override
    public boolean didFetchComplete() {
        if(mRemoteValueProvider != null) {
            return mRemoteValueProvider.didFetchComplete();
        }
        return true;
    }

    @Override
    public void addRemoteValueAnalyticsListener(RemoteValueReadyListener client) {

        // Late clients are answered at once with the stored readiness and not kept; early clients
        // wait in the set for the handshake.
        if(mGotIsRemoteValueProviderReady && mGotOnResumeAppStart){
            client.onRemoteValueProviderReady(mIsRemoteValueProviderReady);
        } else {
            mAnalyticsRemoteValueListeners.add(client);
        }
    }

    @Override
    public String getStringValue(String key) {
        if(mRemoteValueProvider != null){
            String val = mRemoteValueProvider.getStringValue(key);
            return val != null ? val : "";
        }

        return "";
    }

    @Override
    public boolean getRemoteValue(String key, double defaultDouble) {
        // Results are delivered to the Unity delegate; false means nothing was requested because
        // the provider or the delegate is missing.
        if(mRemoteValueProvider != null && mUnityDelegate != null){
            return mRemoteValueProvider.getRemoteValue(key, mUnityDelegate, defaultDouble);
        }
        return false;
    }

    @Override
    public boolean getRemoteValue(String key, double defaultDouble, RemoteValueRequestListener listener) {
        if(mRemoteValueProvider != null){
            return mRemoteValueProvider.getRemoteValue(key, listener, defaultDouble);
        }
        // Without a provider the listener still hears back, with null, so callers waiting on it
        // get an answer.
        if(listener != null) {
            listener.oValueFetchComplete(null);
        }
        return false;
    }

    /**
     * False when no remote value provider was created.
     */
    public boolean getIsPremiumMode(){
        return mRemoteValueProvider != null && mRemoteValueProvider.isPremiumMode();
    }

    @Override
    public boolean getRemoteDictionaryForKeys(String keys, double defaultDouble) {
        // Keys arrive joined by ';' and are collected into a set, so "a;b;a" asks for a and b
        // once.
        Set<String> keysSet = new HashSet<>(Arrays.asList(keys.split(";")));
        if(mRemoteValueProvider != null && mUnityDelegate != null){
            return mRemoteValueProvider.getRemoteDictionaryForKeys(keysSet, mUnityDelegate, defaultDouble);
        }
        return false;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(Set<String> keys, double defaultDouble, RemoteDictionaryRequestListener listener) {
        if(mRemoteValueProvider != null){
            return mRemoteValueProvider.getRemoteDictionaryForKeys(keys, listener, defaultDouble);
        }
        if(listener != null){
            listener.onDictionaryFetchComplete(null);
        }
        return false;
    }

    @Override
    public JSONObject fetch() {
        if(mRemoteValueProvider != null){
            return mRemoteValueProvider.getConfig();
        }
        return null;
    }

    @Override
    public JSONObject fetchInternal() {
        if(mRemoteValueProvider != null){
            return mRemoteValueProvider.getInternalConfig();
        }
        return null;
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("5.8.0.467.16");
    }


    @Override
    public void ddnaIsReady(boolean didInit, String uuid) {
        if(mDdnaProvider != null){
            mDdnaProvider.ddnaIsReady(didInit, uuid);
        }
    }

    @Override
    public void forgetUser() {
        mLock.readLock().lock();
        for (TTPAnalyticsAgent agent : mAgentToBitTarget.keySet()) {
            agent.forgetUser();
        }
        mLock.readLock().unlock();
    }

    public String getTTIDorNA(){
        // Maps both a missing provider and a null TTID to NA, while getTTID below passes a null
        // TTID through.
        return mTTIDProvider != null ? (mTTIDProvider.getTTID() == null ? "NA": mTTIDProvider.getTTID()): "NA";
    }

    public String getTTID() {
        return mTTIDProvider != null ? mTTIDProvider.getTTID() : "NA";
    }

    @Override
    public String getUserPropertiesJSON() {
        // Serializes only the properties held by LocalUserPropertyManager, not those given to a
        // remote value provider.
        return new JSONObject(LocalUserPropertyManager.Companion.getInstance(mAppInfo.getActivity().getApplicationContext()).getAllUserProperties()).toString();
    }

    @Override
    public boolean isDebugEvents() {
        return mDebugEvents;
    }

    //region Send only for Unity Wrapper
    @Override
    public void setTTIDProvider(TTIDProvider ttidProvider){
        // saving this interface from unity so we will be later on able
        // to create TTAnalytics if necessary
        if (ttidProvider != null) {
            // A non-null provider creates the TT analytics agent unless setup or an earlier call
            // already did.
            JSONObject ttAnalyticsCfg = mConfig.optJSONObject(CONFIG_KEY_TT_ANALYTICS);
            if(ttAnalyticsCfg != null && getAgent(TTP_CLS_NAME_TT_ANALYTICS) == null){
                createAgent(TTP_CLS_NAME_TT_ANALYTICS, ttAnalyticsCfg, mServiceMap, ANALYTICS_TARGET_TT_ANALYTICS);
            }
            // The provider field changes after the agent is created; a null argument skips this
            // and keeps the earlier provider.
            this.mTTIDProvider = ttidProvider;
        }
    }
    //endregion Send only for Unity Wrapper

    @Override
    public void restoreUserProperties(String accountId, String userProperties) {
        Log.d(TAG, "restoreUserProperties:: accountId: " + accountId + " properties: " + userProperties);

        try{
            Map<String, String> properties = new HashMap<String, String>();
            JSONObject userPropsJSONObject = new JSONObject(userProperties);
            // progress_id replaces the stored client id; the old id is read first, so the
            // userRestoredFromGame event carries both.
            if(userPropsJSONObject.has("progress_id")) {
                // update local ttpClientId with unity progress id
                String restoredId = userPropsJSONObject.getString("progress_id");
                if (mLocalStorage != null) {
                    // fetch old progress id

                    String prevClientId = TTPUtils.getTTClientId(mLocalStorage);
                    // update the clientId in ttp local storage
                    TTPUtils.setClientId(mLocalStorage, restoredId);
                    sendUserRestoredFromGameEvent(accountId, prevClientId, restoredId);
                } else {
                    Log.d(TAG, "restoreUserProperties:: local storage is null didn't update ttpClientId");
                }
                properties.put("progress_id", restoredId);
            } else {
                Log.d(TAG, "restoreUserProperties:: progress_id not passed from unity, will not restore/update ttClientId");
            }
            // Every value is also sent as a string user property, including progress_id, which
            // updateLocalPropertyValue only logs.
            for(Iterator<String> iter = userPropsJSONObject.keys(); iter.hasNext();) {
                String key = iter.next();
                Object propValue = userPropsJSONObject.get(key);
                // Each value is turned into a string for the property map, while the raw value
                // goes to updateLocalPropertyValue so numbers keep their type.
                properties.put(key, String.valueOf(propValue));
                updateLocalPropertyValue(key, propValue);
            }

            // overriding ttpDaysSinceInstall with the locally computed value
            if(properties.containsKey("ttpDaysSinceInstall") && mGameTimeManager != null){
                // Replaced after updateLocalPropertyValue has applied the restored offset, so the
                // value sent is what mGameTimeManager now computes.
                properties.put("ttpDaysSinceInstall", String.valueOf(mGameTimeManager.getDaysSinceInstall()));
            }

            setUserProperties(properties);

        } catch (JSONException e) {
            // Text that is not a JSON object ends the restore here, before any property is sent.
            e.printStackTrace();
            Log.w(TAG, "restoreUserProperties:: properties json is not valid");
        }
    }

    //region Firebase provider analytics implementation for Unity wrapper
    @Override
    public String getFirebaseInstanceId() {

        // Returns NA when no Firebase provider agent was configured.
        if(mFirebaseProvider != null){
            return mFirebaseProvider.getFirebaseInstanceId();
        }
        Log.v(TAG, "getFirebaseInstanceId: mFirebaseProvider is null, returning NA");
        return "NA";

    }

    @Override
    public void setFirebaseInstanceId(String firebaseInstanceId) {

        if(mFirebaseProvider != null){
            mFirebaseProvider.setFirebaseInstanceId(firebaseInstanceId);
        }
        else {
            Log.v(TAG, "setFirebaseInstanceId: mFirebaseProvider is null");
        }

    }

    @Override
    public String getFirebaseCurrentConfig() {

        if(mRemoteValueProvider != null){
            // Returns an empty string when no remote value provider exists.
            return mRemoteValueProvider.getFirebaseCurrentConfig();
        }
        Log.v(TAG, "getFirebaseCurrentConfig: mRemoteValueProvider is null");
        return "";
    }

    @Override
    public void triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason reason) {
        // A fetch runs only when a provider exists, the static attached flag is set and the static
        // key list is non-empty; the keys come from fetchMidSessionKeysAdded.
        if (mRemoteValueProvider == null || !midSessionAttachedListener || midSessionKeys == null || midSessionKeys.isEmpty()) {
            Log.w(TAG, "::triggerMidSessionConfigFetch: mid session not enabled.");
            return;
        }
        Log.e(TAG, "::triggerMidSessionConfigFetch: " + reason);
        mRemoteValueProvider.triggerMidSessionConfigFetch(midSessionKeys);
    }

    @Override
    public void midSessionConfigReady(JSONObject sessionConfig) {
        // Forwards the mid-session config to the Unity side; it is dropped when there is no Unity
        // delegate.
        if (mUnityDelegate != null) {
            mUnityDelegate.midSessionConfigReady(sessionConfig);
        }
    }

    //endregion Firebase provider analytics implementation for Unity wrapper
}
