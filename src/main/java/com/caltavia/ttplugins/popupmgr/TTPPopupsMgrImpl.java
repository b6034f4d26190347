package com.caltavia.ttplugins.popupmgr;

import android.text.TextUtils;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core implementation of the {@link PopupMgr}
 */

public class TTPPopupsMgrImpl implements TTPService, PopupMgr, RemoteConfig.Listener {

    private static final String TAG = "TTPPopupsMgrImpl";


    //current values for params
    public boolean                              isAdShowing             = false;
    public int                                  firstPopupSession;
    public int                                  levelToFirstPopup;
    /**
     * Keyed by session number; a session uses the entry with the largest key not above it.
     */
    public TreeMap<Integer, Integer>            sessionTimeToFirstPopupMap;
    public TreeMap<Integer, Integer>            gameTimeToFirstPopupMap;
    public boolean                              cacheAdsOnShowEnabled;
    public JSONArray                            disabledLocations;
    public TreeMap<Integer, JSONArray>          popupIntervalsMap;
    public boolean                              backFromBackgroundEnabled;

    public TreeMap<Integer, Integer>            ecpmToResetProfileMap;
    public TreeMap<Integer, Integer>            timeBetweenRvAndInterMap;
    public TreeMap<Integer, Boolean>            resetOnAppOpenMap;
    public int                                  absoluteMinutesSincePurchase;
    public int                                  gameMinutesSincePurchase;
    public String                               geoCode = "";
    public boolean                              hasPersistentConfig     = false;
    /**
     * Keys supplied by the remote or stored config; the geo config does not overwrite these.
     */
    public final HashSet<String>                persistentConfigKeys    = new HashSet<>();

    //get values for current session
    public int                                  gameTimeToFirstPopup;
    public int                                  sessionTimeToFirstPopup;
    public JSONArray                            popupIntervals;
    public int                                  timeBetweenRvAndInter;
    public boolean                              resetPopupTimerOnAppOpen;
    public double                               ecpmToResetProfile;

    //counters for period
    public int                                  popupCounter;
    /**
     * -1 means no interstitial has closed yet this session, so no interval applies.
     */
    public long                                 lastPopupTime;
    /**
     * -1 until the first RV close; a new session does not reset it.
     */
    public long                                 lastRvTime;

    public final TTPSessionMgr                  sessionMgr;
    public final TTPGameTimeManager             gameTimeManager;
    public final TTPAppLifeCycleMgr             lifeCycleMgr;
    public final TTPConfiguration               configuration;
    public final TTPLocalStorage                localStorage;
    public long    lastPurchaseDate;
    public float   gameTimeForLastPurchase;
    public final Analytics analytics;   // reference to the analytics module
    public TTPsourceType      currentlyShowingSource;    // source of add currently playing
    public final ArrayList<PopupMgr.Listener> listeners;

    public int rvInterBackfillLocal = -1; // -1 not exist, 0 - off, 1 - on
    public boolean rvInterBackfillAdditional = false;
    public int rvInterMaxValueLocal = -1; // -1 not exist, 0 - off, 1 - on
    public boolean rvInterMaxValueAdditional = false;
    public long adShowStartTime;
    public long adShowDuration;
    public boolean isTrackingAdShow;
    public String adProvider;
    public String adShowLocation;
    public String adShowExtra;
    public boolean isAdShowPaused;

    public int currentLevel;

    /**
     * Constructor
     */
    public TTPPopupsMgrImpl(TTPServiceManager.ServiceMap services, JSONObject jsonConfig) {

        Log.d(TAG, "PopupsMgr start." );
        final TTPAppInfo appInfo = services.getService(TTPAppInfo.class);

        localStorage = new TTPLocalStorage(appInfo.getActivity());
        currentLevel = (int)localStorage.getLong("ttpCurrentLevel", 0);
        lastPurchaseDate = localStorage.getLong("ttpLastStoredPurchaseDate_long", 0);
        gameTimeForLastPurchase = localStorage.getFloat("ttpGameTimeForLastStoredPurchase", 0);

        if (localStorage.hasKey("ttpPopupMgrGeoCode")) {
            geoCode = localStorage.getString("ttpPopupMgrGeoCode");
        }
        //create configuration
        configuration = services.getService(TTPConfiguration.class);
        JSONObject config = configuration.getConfiguration("popupsMgr");
        JSONObject additionalConfig = configuration.getConfiguration("additionalConfig");

        if (additionalConfig.has("rvInterBackfill")) {
           rvInterBackfillAdditional =  additionalConfig.optBoolean("rvInterBackfill", false);
        }

        if (additionalConfig.has("rvInterMaxValue")) {
           rvInterMaxValueAdditional =  additionalConfig.optBoolean("rvInterMaxValue", false);
        }

        Log.d(TAG, "PopupsMgr start:config=" + config );

        //create analytics reference
        analytics = services.getService(Analytics.class);

        //initialize parameters from configuration
        readAndUpdateParamsFromLocalConfig(false);

        //initialize parameters for current session
        popupIntervals = new JSONArray();
        // Session values start at these defaults, and the per-session maps take effect only when
        // updateParamsForNewSession runs. That happens on a new session, a geo fetch or a remote
        // config. The local config read above passes false, so nothing is applied while sessionMgr
        // is still unassigned.
        popupIntervals.put(15);
        popupIntervals.put(30);
        timeBetweenRvAndInter = 0;
        resetPopupTimerOnAppOpen = true;
        gameTimeToFirstPopup = 0;
        ecpmToResetProfile = Double.MAX_VALUE;
        sessionTimeToFirstPopup = 0;

        //initialize counters
        popupCounter = 0;
        lastPopupTime = -1;
        lastRvTime = -1;

        Log.d(TAG, "PopupMgr start time btw RV and inter: " + timeBetweenRvAndInter);
        Log.d(TAG, "PopupMgr start reset app open: " + resetPopupTimerOnAppOpen);

        //register with App live cycle to keep track of sessions
        lifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override

            public void onResume(TTPSessionMgr.SessionState state) {
                Log.d(TAG, "onResume for state:" + state);
                // Only a new session resets the counter and the interstitial timer and re-selects
                // the session values. lastRvTime is kept, so the RV-to-interstitial gap spans
                // sessions. If this runs before sessionMgr is assigned, updateParamsForNewSession
                // returns without changes.
                if (TTPSessionMgr.isNewSession(state)) {
                    Log.d(TAG, "onResume");
                    //reset counters
                    popupCounter = 0;
                    lastPopupTime = -1;
                    //reset params
                    updateParamsForNewSession();
                }
            }
        });

        RemoteConfig remoteConfig = services.getService(RemoteConfig.class);
        if (remoteConfig != null) {
            remoteConfig.addListener(this);
        }

        // assign session mgr and game time manager
        sessionMgr = services.getService(TTPSessionMgr.class);
        gameTimeManager = services.getService(TTPGameTimeManager.class);

        currentlyShowingSource = TTPsourceType.TTP_NONE;
        listeners = new ArrayList<>();

        // read persistent configuration if exists
        String persistentConfig = localStorage.getString("TTPPopupsMgrConfig");
        // This must run after sessionMgr is assigned. readAndUpdateParamsFromConfig ends with
        // updateParamsForNewSession, which returns early while sessionMgr is null. The stored
        // config then takes precedence over the geo config for every key it contains.
        if (persistentConfig != null && !persistentConfig.isEmpty()){
            try {
                JSONObject persistentConfigJSON = new JSONObject(persistentConfig);
                readAndUpdateParamsFromConfig(persistentConfigJSON);
                hasPersistentConfig = true;
                //save keys in order to not override
                persistentConfigKeys.clear();
                for(Iterator<String> iter = persistentConfigJSON.keys(); iter.hasNext();) {
                    String key = iter.next();
                    persistentConfigKeys.add(key);
                }
            }
            catch (JSONException e) {
                Log.w(TAG, "could not find persistent config");
                e.printStackTrace();
            }
        }

        GeoService geoService = services.getService(GeoService.class);
        geoService.registerModule(new TTPGeoServiceDelegate() {
            @Override
            public void onGeoFetched(String geo) {
                Log.d(TAG, "onGeoFetched::geo=" + geo);
                // A null geo keeps the previously stored code, but the config is still re-read and
                // applied.
                if (geo != null){
                    geoCode = geo;
                    // The code is persisted so the next launch selects the country config at once
                    // instead of Default until the geo arrives.
                    localStorage.setString("ttpPopupMgrGeoCode", geoCode);
                }
                readAndUpdateParamsFromLocalConfig(true);
            }
        });
    }

    /**
     * Internal functionality specific to the implementation of the PopupsMgr
     */
    /** Floor between keys for session based config maps
     *
     * @param configuration map with session based config values
     * @param sessionsCount current session counter
     * @return current config value for session
     */
    public static Integer floorSessionKey(TreeMap<Integer, ?> configuration, long sessionsCount){
        // Returns the largest key not above sessionsCount, relying on the ascending key order of
        // TreeMap to stop at the first larger key. Keys {1, 5, 10} with session 7 give 5, and
        // session 0 gives 0. Callers treat 0 as no match and fall back to defaults, so a value
        // configured under key 0 is never used.
        Integer key = 0;
        //get appropriate key
        for (Integer currentKey: configuration.keySet()) {
            if (sessionsCount >= currentKey)
                key = currentKey;
            else
                break;
        }
        return key;
    }

    /** Parsing JSONObject into TreeMap<Integer, Boolean>
     *
     * @param json config for parsing
     * @return TreeMap with session as key and corresponding flag for parameter
     */
    public static TreeMap<Integer, Boolean> parseBooleanMap(JSONObject json){
        if (json == null){
            return null;
        }
        TreeMap<Integer, Boolean> result = new TreeMap<>();
        for(Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            if (TTPUtils.isInteger(key)){
                // Unparsable values default to true here and to 0 in parseIntegerMap, and keys
                // that are not integers are skipped. A null json returns null, which callers treat
                // as not configured.
                result.put(Integer.parseInt(key), json.optBoolean(key, true));
            }
            else {
                Log.e(TAG, "getBooleanTreeMapFromJson: incorrect session number in config: " + key);
            }
        }
        return result;
    }

    /** Parsing JSONObject into TreeMap<Integer, Integer>
     *
     * @param json config for parsing
     * @return TreeMap with session as key and corresponding values
     */
    public static TreeMap<Integer, Integer> parseIntegerMap(JSONObject json){
        if (json == null){
            return null;
        }
        TreeMap<Integer, Integer> result = new TreeMap<>();
        for(Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            if (TTPUtils.isInteger(key)){
                result.put(Integer.parseInt(key), json.optInt(key, 0));
            }
            else {
                Log.e(TAG, "getIntegerTreeMapFromJson: incorrect session number in config: " + key);
            }
        }
        return result;
    }

    /** Parsing JSONObject into TreeMap<Integer, JSONArray>
     *
     * @param json config for parsing
     * @return TreeMap with session as key and corresponding json arrays for parameter
     */
    public static TreeMap<Integer, JSONArray> parseJsonArrayMap(JSONObject json){
        if (json == null){
            return null;
        }
        TreeMap<Integer, JSONArray> result = new TreeMap<>();
        for(Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            if (TTPUtils.isInteger(key)){
                // optString turns an array value into its JSON text, so an entry may be either an
                // array or a string containing one. Entries that fail to parse are skipped.
                String stringArray = json.optString(key);
                try {
                    JSONArray array = new JSONArray(stringArray);
                    result.put(Integer.parseInt(key), array);
                }
                catch (JSONException jsonException){
                    Log.e(TAG, "getJsonArrayTreeMapFromJson: incorrect array in session config: " + key);
                }
            }
            else {
                Log.e(TAG, "getJsonArrayTreeMapFromJson: incorrect session number in config: " + key);
            }
        }
        return result;
    }

    /** Overrides a declined interstitial decision when the ad revenue is above the ecpm threshold
     */
    public final ShouldShowStatus applyEcpmOverride(ShouldShowStatus baseDecision, TTPsourceType source, double adRevenue) {
        // NaN revenue, the Double.MAX_VALUE sentinel for no threshold, or any source other than
        // interstitial leave the decision untouched. The overloads without revenue pass -1, which
        // overrides only when the configured threshold is below -1.
        if (Double.isNaN(adRevenue) || ecpmToResetProfile == Double.MAX_VALUE || source != TTPsourceType.TTP_INTERSTITIAL) {
            return baseDecision;
        }

        // SHOULD_SHOW and DECLINED_ALREADY_SHOWING are never changed, so high revenue cannot put a
        // second full-screen view over one already showing. Every other decline, including a
        // disabled location, can become SHOULD_SHOW_ECPM_THRESHOLD.
        switch (baseDecision) {
            case SHOULD_SHOW:
            case DECLINED_ALREADY_SHOWING: {
            }
            break;
            default: {
                // The comparison is strictly greater, so revenue equal to the threshold keeps the
                // original decision.
                if (adRevenue > ecpmToResetProfile) {
                    //ad revenue is big enough and we should resend it
                    Log.d(TAG, "shouldShowStatus return true for source " + source.toString()
                            + " since ecpm ad revenue " + adRevenue + " is bigger than the revenue to reset profile " + ecpmToResetProfile);
                    return ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD;
                } else {
                    Log.d(TAG, "shouldShowStatus return false for source " + source.toString()
                            + " since ecpm ad revenue " + adRevenue + " is smaller than the revenue to reset profile " + ecpmToResetProfile
                            + " will use the decision - " + baseDecision.toString());
                }
            }
            break;
        }
        return baseDecision;
    }

    /**
     * Once a remote or stored config exists, its keys win, and the local geo config may only set
     * keys it did not supply. Without a persistent config, every key is read.
     */
    public final boolean shouldReadParam(String key) {
        return (hasPersistentConfig) ? (!persistentConfigKeys.contains(key)): true;
    }

    public final ShouldShowStatus shouldShowStatusFor(TTPsourceType source) {

        Log.d(TAG, "shouldShowStatus source: " + source.toString() + " currently showing source:" + currentlyShowingSource.toString());

        // RV is checked first, so the purchase, first-popup and interval rules below never apply
        // to it.
        if (source == TTPsourceType.TTP_RV) {
            //RV can happen at any time we are not already showing it
            return (currentlyShowingSource == TTPsourceType.TTP_RV) ? ShouldShowStatus.DECLINED_ALREADY_SHOWING: ShouldShowStatus.SHOULD_SHOW;
        }

        // The purchase rules run before the already-showing check, so a recent purchase is
        // reported as the decline reason even while another view is showing.
        if (source == TTPsourceType.TTP_OPENADS || source == TTPsourceType.TTP_INTERSTITIAL) {
            // check absolute time passed
            int minutesPassSinceLastStoredPurchase = -1;
            if (lastPurchaseDate > 0) {
                long now = TTPUtils.now();
                // A purchase date later than now leaves the value at -1, which skips the
                // absolute-time rule instead of declining.
                if (lastPurchaseDate > now)
                    minutesPassSinceLastStoredPurchase = -1;
                else {
                    minutesPassSinceLastStoredPurchase = (int) (now - lastPurchaseDate);
                    // The difference is treated as seconds and rounded to the nearest minute, so
                    // 89 seconds gives 1 minute and 90 seconds gives 2.
                    minutesPassSinceLastStoredPurchase = minutesPassSinceLastStoredPurchase / 60 + (minutesPassSinceLastStoredPurchase % 60 >= 30 ? 1 : 0);
                }
            }
            // With the default threshold of 0 this never declines, because the rounded minutes are
            // never negative.
            if (minutesPassSinceLastStoredPurchase != -1 && minutesPassSinceLastStoredPurchase < absoluteMinutesSincePurchase) {
                Log.d(TAG, "shouldShow return NONE for source " + source + " since minutesPassSinceLastStoredPurchase: " + minutesPassSinceLastStoredPurchase + " < absoluteTimeSinceLastPurchaseInMinutes: " + absoluteMinutesSincePurchase);
                return ShouldShowStatus.DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES;
            }

            // check game time passed
            int gameMinutesPassSinceLastStoredPurchase = -1;

            // Game time is measured from the game time stored when the purchase was reported, so
            // only play time counts here.
            if (lastPurchaseDate > 0) {
                gameMinutesPassSinceLastStoredPurchase = (int) (gameTimeManager.getTotalGameTimeInSecs() - gameTimeForLastPurchase);
                // This uses the same rounding as the absolute check, applied to game seconds: 149
                // gives 2 minutes and 150 gives 3.
                gameMinutesPassSinceLastStoredPurchase = gameMinutesPassSinceLastStoredPurchase / 60 + (gameMinutesPassSinceLastStoredPurchase % 60 >= 30 ? 1 : 0);
            }
            if (gameMinutesPassSinceLastStoredPurchase != -1 && gameMinutesPassSinceLastStoredPurchase < gameMinutesSincePurchase) {
                Log.d(TAG, "shouldShow return NONE for source " + source + " since minutesPassSinceLastStoredPurchase: " + gameMinutesPassSinceLastStoredPurchase + " < gameTimeSinceLastPurchaseInMinutes: " + gameMinutesSincePurchase);
                return ShouldShowStatus.DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES;
            }
        }

        // Special case, we allow openads if the current ad is loading screen interstitial
        if ((currentlyShowingSource == TTPsourceType.TTP_LOADING_SCREEN) && (source == TTPsourceType.TTP_OPENADS)) {
            return ShouldShowStatus.SHOULD_SHOW;
        }

        // Special case, allow rewarded interstitial while the rewarded interstitial popup is showing
        if (currentlyShowingSource == TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP &&
                source == TTPsourceType.TTP_REWARDED_INTERSTITIAL) {
            return ShouldShowStatus.SHOULD_SHOW;
        }

        // Otherwise only one popup may be shown at a time
        if (currentlyShowingSource != TTPsourceType.TTP_NONE) {
            Log.d(TAG, "shouldShow return NONE because already showing something else");
            return ShouldShowStatus.DECLINED_ALREADY_SHOWING;
        }

        if (source == TTPsourceType.TTP_INTERSTITIAL) {
            // check first popup run out, return false if we have a limitation and not enough seconds passed from session start
            if (gameTimeManager != null && gameTimeManager.getTotalSessionTimeInSecs() < sessionTimeToFirstPopup) {
                Log.d(TAG, "shouldShow return NONE for source " + source.toString() + " since session accumulate time: "+ gameTimeManager.getTotalSessionTimeInSecs() + " < sessionTimeToFirstPopup: " +sessionTimeToFirstPopup);
                return ShouldShowStatus.DECLINED_SESSION_TIME_TO_FIRST_POPUP;
            }

            // check time between RV and inter
            if (lastRvTime != -1) {
                long timePassSinceLastRvDisplay = TTPUtils.now() - lastRvTime;
                if (timePassSinceLastRvDisplay < timeBetweenRvAndInter){
                    Log.d(TAG, "shouldShow return NONE for source " + source.toString() + " since timePassSinceLastRVDisplay: "+ (int)timePassSinceLastRvDisplay + " < timeBetweenRvAndInter: " +timeBetweenRvAndInter);
                    return ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER;
                }
            }
        }

        if (source == TTPsourceType.TTP_INTERSTITIAL || source == TTPsourceType.TTP_OPENADS) {
            // check first popup run out, return false if we have a limitation and not enough sessions passed
            if (sessionMgr != null && (sessionMgr.getSessionNumber() < firstPopupSession)) {
                Log.d(TAG, "shouldShow return NONE for source " + source.toString() + " since session count: " + sessionMgr.getSessionNumber() + " < firstPopupAtSession: " + firstPopupSession);
                return ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP;
            }
            // check first popup run out, return false if we have a limitation and not enough seconds passed from gameStart
            if (gameTimeManager != null && gameTimeManager.getTotalGameTimeInSecs() < gameTimeToFirstPopup) {
                Log.d(TAG, "shouldShow return false for source " + source.toString() + " since game accumulate time: "+ gameTimeManager.getTotalGameTimeInSecs() + " < gameTimeToFirstPopup: " + gameTimeToFirstPopup);
                return ShouldShowStatus.DECLINED_GAME_TIME_TO_FIRST_POPUP;
            }

            if (currentLevel < levelToFirstPopup) {
                Log.d(TAG, "shouldShow return false for source - " + source.toString() + " since current level is : " + currentLevel + " < mLevelToFirstPopup = " + levelToFirstPopup);
                return ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP;
            }

            // check interval from the last popup
            if (lastPopupTime != -1) {
                double timePassSinceLastPopupDisplay = TTPUtils.now() - lastPopupTime;
                // The interval depends on how many interstitials and app-open ads have closed this
                // session. A counter of 0 or 1 uses the first entry, a counter of n uses entry n,
                // and counts past the end keep using the last entry. With intervals [15, 30],
                // counter 1 waits 15, counter 2 waits 30 and counter 5 still waits 30.
                int popupIntervalIndex = (popupCounter > 0) ? Math.min(popupCounter, popupIntervals.length()) : 1;
                Object intervalEntry = popupIntervals.opt(popupIntervalIndex - 1);
                // Entries that are not Integer, such as decimals or strings, count as 0 and impose
                // no wait. An empty array also gives no wait, because opt returns null for a
                // missing index.
                int timeBetweenPopup = (intervalEntry instanceof Integer) ? (int) intervalEntry : 0;
                if ((int) timePassSinceLastPopupDisplay < timeBetweenPopup) {
                    Log.d(TAG, "shouldShow return false for source " + source.toString() + " since timePassSinceLastPopupDisplay: "+ (int)timePassSinceLastPopupDisplay + " < timeBetweenPopup: " +timeBetweenPopup);
                    return ShouldShowStatus.DECLINED_TIME_BETWEEN_POPUPS;
                }
            }
        }

        return ShouldShowStatus.SHOULD_SHOW;
    }

    public final void updateParamsForNewSession() {
        Log.d(TAG, "updateParamsForNewSession:");
        Integer currentKey;

        // Without sessionMgr the session values keep whatever they hold.
        if (sessionMgr == null) {
            return;
        }

        long sessionsCount = sessionMgr.getSessionNumber();
        Log.d(TAG, "updateParamsForNewSession:sessionNumber=" + sessionsCount);

        // adjust popups intervals for current session
        if (popupIntervalsMap != null) {
            // With no matching key, popupIntervals returns to the [15, 30] default. A null map,
            // meaning the key was absent or not an object, keeps the current value.
            currentKey = floorSessionKey(popupIntervalsMap, sessionsCount);
            if (currentKey > 0){
                popupIntervals = popupIntervalsMap.get(currentKey);
            }
            else {
                popupIntervals = new JSONArray();
                popupIntervals.put(15);
                popupIntervals.put(30);
            }
        }

        // adjust time to first popups for current session
        if (sessionTimeToFirstPopupMap != null) {
            currentKey = floorSessionKey(sessionTimeToFirstPopupMap, sessionsCount);
            if (currentKey > 0){
                sessionTimeToFirstPopup = sessionTimeToFirstPopupMap.get(currentKey);
            }
            else {
                sessionTimeToFirstPopup = 0;
            }
        }
        if (gameTimeToFirstPopupMap != null) {
            currentKey = floorSessionKey(gameTimeToFirstPopupMap, sessionsCount);
            if (currentKey > 0){
                gameTimeToFirstPopup = gameTimeToFirstPopupMap.get(currentKey);
            }
            else {
                gameTimeToFirstPopup = 0;
            }
        }

        if (ecpmToResetProfileMap != null) {
            currentKey = floorSessionKey(ecpmToResetProfileMap, sessionsCount);
            if (currentKey > 0) {
                ecpmToResetProfile = ecpmToResetProfileMap.get(currentKey);
            }
            else {
                // Double.MAX_VALUE turns off the revenue override in applyEcpmOverride.
                ecpmToResetProfile = Double.MAX_VALUE;
            }
        }

        if (timeBetweenRvAndInterMap != null) {
            currentKey = floorSessionKey(timeBetweenRvAndInterMap, sessionsCount);
            if (currentKey > 0){
                timeBetweenRvAndInter = timeBetweenRvAndInterMap.get(currentKey);
            }
            else {
                timeBetweenRvAndInter = 0;
            }
        }
        if (resetOnAppOpenMap != null) {
            currentKey = floorSessionKey(resetOnAppOpenMap, sessionsCount);
            if (currentKey > 0){
                resetPopupTimerOnAppOpen = resetOnAppOpenMap.get(currentKey);
            }
            else {
                resetPopupTimerOnAppOpen = true;
            }
        }
    }

    public void sendPopUpManagerBuildConfigEvent(JSONObject config) {
        String intervals = "popupsIntervalsBySession";
        String timeBetweenRvAndInter = "timeBetweenRvAndInterBySession" ;
        String sessionTimeToFirstPopupBySession = "sessionTimeToFirstPopupBySession" ;
        String gameTimeToFirstPopupBySession = "gameTimeToFirstPopupBySession" ;
        String ecpmToResetProfileBySession = "ecpmToResetProfileBySession" ;
        String resetPopupTimerOnAppOpenBySession = "resetPopupTimerOnAppOpenBySession" ;
        String absoluteTimeSinceLastPurchaseInMinutes = "absoluteTimeSinceLastPurchaseInMinutes";
        String gameTimeSinceLastPurchaseInMinutes = "gameTimeSinceLastPurchaseInMinutes";
        String NA = "NA";

        if (analytics == null) {
            return;
        }

        JSONObject popupIntervalsBySession = config.optJSONObject(intervals);
        JSONObject timeBetweenBySession = config.optJSONObject(timeBetweenRvAndInter);
        JSONObject sessionTimeToFirstPopupJSON = config.optJSONObject(sessionTimeToFirstPopupBySession);
        JSONObject gameTimeToFirstPopupJSON =  config.optJSONObject(gameTimeToFirstPopupBySession);
        JSONObject ecpmToResetProfileJSON =  config.optJSONObject(ecpmToResetProfileBySession);
        JSONObject resetPopupTimerOnAppOpenJSON =  config.optJSONObject(resetPopupTimerOnAppOpenBySession);
        int absoluteTimeSinceLastPurchaseInMinutesInt = config.optInt(absoluteTimeSinceLastPurchaseInMinutes, 0);
        int gameTimeSinceLastPurchaseInMinutesInt = config.optInt(gameTimeSinceLastPurchaseInMinutes, 0);
        JSONObject params = new JSONObject();
        try {
            // Missing objects are reported as NA and missing minutes as 0, matching the defaults
            // used when reading.
            params.put(intervals, popupIntervalsBySession != null ? popupIntervalsBySession.toString() : NA);
            params.put(timeBetweenRvAndInter,  timeBetweenBySession != null ? timeBetweenBySession.toString() : NA);
            params.put(sessionTimeToFirstPopupBySession,  sessionTimeToFirstPopupJSON != null ? sessionTimeToFirstPopupJSON.toString() : NA);
            params.put(gameTimeToFirstPopupBySession, gameTimeToFirstPopupJSON != null ? gameTimeToFirstPopupJSON.toString() : NA);
            params.put(ecpmToResetProfileBySession, ecpmToResetProfileJSON != null ? ecpmToResetProfileJSON.toString() : NA);
            params.put(resetPopupTimerOnAppOpenBySession, resetPopupTimerOnAppOpenJSON != null ? resetPopupTimerOnAppOpenJSON.toString() : NA);
            params.put(absoluteTimeSinceLastPurchaseInMinutes, absoluteTimeSinceLastPurchaseInMinutesInt);
            params.put(gameTimeSinceLastPurchaseInMinutes, gameTimeSinceLastPurchaseInMinutesInt);
            analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "PopUpManagerBuildConfig", params,false,true);
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to create params for PopUpManagerBuildConfig  event. exception - " + e.toString());
            e.printStackTrace();
        }
    }

    public final void readAndUpdateParamsFromLocalConfig(boolean updateParams){
        Log.d(TAG, "readAndUpdateParamsFromLocalConfig::mGeoCode=" + geoCode + " geoFetched=" + updateParams);
        String byCountry = "byCountry";
        String defaultCountry = "Default";

        // read and parse configuration
        JSONObject config = configuration.getConfiguration("popupsMgr");
        JSONObject geoConfig;
        try {
            if (!config.has(byCountry)) {
                Log.d(TAG, "readAndUpdateParamsFromLocalConfig::" + byCountry + " doesn't exist in configuration file");
                // Without a byCountry section all current values are kept.
                return;
            }
            JSONObject byCountryConfig = config.getJSONObject(byCountry);
            // Falls back to Default when no geo is known yet or the country has no entry. If
            // Default itself is missing, getJSONObject throws and nothing is changed.
            if (TextUtils.isEmpty(geoCode)  || !byCountryConfig.has(geoCode)) {
                geoConfig = byCountryConfig.getJSONObject(defaultCountry);
                Log.d(TAG, "config for " + defaultCountry + "=" + geoConfig);
            } else {
                geoConfig =  byCountryConfig.getJSONObject(geoCode);
                Log.d(TAG, "config for geo " + geoCode + "=" + geoConfig);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "readAndUpdateParamsFromLocalConfig::Can't read config for geo code " + geoCode + " e=" + e);
            return;
        }

        if (shouldReadParam("firstPopupAtSession")) {
            firstPopupSession = geoConfig.optInt("firstPopupAtSession", 0);
        }

        if (shouldReadParam("levelToFirstPopup")) {
            levelToFirstPopup = geoConfig.optInt("levelToFirstPopup", 0);
        }

        if (shouldReadParam("sessionTimeToFirstPopupBySession")) {
            sessionTimeToFirstPopupMap =  parseIntegerMap(geoConfig.optJSONObject("sessionTimeToFirstPopupBySession"));
        }

        if (shouldReadParam("gameTimeToFirstPopupBySession")) {
            gameTimeToFirstPopupMap =  parseIntegerMap(geoConfig.optJSONObject("gameTimeToFirstPopupBySession"));
        }
        if (shouldReadParam("ecpmToResetProfileBySession")) {
            ecpmToResetProfileMap =  parseIntegerMap(geoConfig.optJSONObject("ecpmToResetProfileBySession"));
        }
        if (shouldReadParam("timeBetweenRvAndInterBySession")) {
            timeBetweenRvAndInterMap =  parseIntegerMap(geoConfig.optJSONObject("timeBetweenRvAndInterBySession"));
        }
        if (shouldReadParam("resetPopupTimerOnAppOpenBySession")) {
            resetOnAppOpenMap =  parseBooleanMap(geoConfig.optJSONObject("resetPopupTimerOnAppOpenBySession"));
        }
        if (shouldReadParam("popupsIntervalsBySession")) {
            popupIntervalsMap =  parseJsonArrayMap(geoConfig.optJSONObject("popupsIntervalsBySession"));
        }

        if (shouldReadParam("cacheAdsOnShow")) {
            cacheAdsOnShowEnabled = geoConfig.optBoolean("cacheAdsOnShow", false);
        }
        if (shouldReadParam("locationsToDisable")) {
            disabledLocations = geoConfig.optJSONArray("locationsToDisable");
        }
        if (shouldReadParam("appOpenBackFromBackground")) {
            backFromBackgroundEnabled = geoConfig.optBoolean("appOpenBackFromBackground", false);
        }
        if (shouldReadParam("absoluteTimeSinceLastPurchaseInMinutes")) {
            absoluteMinutesSincePurchase = geoConfig.optInt("absoluteTimeSinceLastPurchaseInMinutes", 0);
        }
        if (shouldReadParam("gameTimeSinceLastPurchaseInMinutes")) {
            gameMinutesSincePurchase = geoConfig.optInt("gameTimeSinceLastPurchaseInMinutes", 0);
        }
        if (shouldReadParam("rvInterBackfill")) {
            // This is a tri-state: -1 when the key is absent, so interBackfillEnabled falls back
            // to the additional config, otherwise 1 or 0.
            rvInterBackfillLocal = geoConfig.has("rvInterBackfill") ? ((geoConfig.optBoolean("rvInterBackfill", false)) ? 1 : 0) : -1;
        }

        if (shouldReadParam("rvInterMaxValue")) {
            rvInterMaxValueLocal = geoConfig.has("rvInterMaxValue") ? ((geoConfig.optBoolean("rvInterMaxValue", false)) ? 1 : 0) : -1;
        }
        
        // Only geo-fetch calls apply the values and log the build config; at construction the
        // values are read but not applied.
        if (updateParams) {
            sendPopUpManagerBuildConfigEvent(geoConfig);
            updateParamsForNewSession();
        }
    }

    public final void readAndUpdateParamsFromConfig(JSONObject config){
        Log.d(TAG, "readAndUpdateParamsFromConfig:: " + config.toString());
        // Absent keys keep their current value through the optInt fallback. A present map key
        // replaces the map, and a value that is not an object sets the map to null, which leaves
        // the session value as it was.
        firstPopupSession = config.optInt("firstPopupAtSession", firstPopupSession);
        levelToFirstPopup = config.optInt("levelToFirstPopup", levelToFirstPopup);

        if (config.has("sessionTimeToFirstPopupBySession")) {
            sessionTimeToFirstPopupMap =  parseIntegerMap(config.optJSONObject("sessionTimeToFirstPopupBySession"));
        }

        if (config.has("gameTimeToFirstPopupBySession")) {
            gameTimeToFirstPopupMap =  parseIntegerMap(config.optJSONObject("gameTimeToFirstPopupBySession"));
        }
        if (config.has("ecpmToResetProfileBySession")) {
            ecpmToResetProfileMap =  parseIntegerMap(config.optJSONObject("ecpmToResetProfileBySession"));
        }
        if (config.has("timeBetweenRvAndInterBySession")) {
            timeBetweenRvAndInterMap =  parseIntegerMap(config.optJSONObject("timeBetweenRvAndInterBySession"));
        }
        if (config.has("resetPopupTimerOnAppOpenBySession")) {
            resetOnAppOpenMap =  parseBooleanMap(config.optJSONObject("resetPopupTimerOnAppOpenBySession"));
        }
        if (config.has("popupsIntervalsBySession")) {
            popupIntervalsMap =  parseJsonArrayMap(config.optJSONObject("popupsIntervalsBySession"));
        }

        if (config.has("rvInterBackfill")) {
            rvInterBackfillLocal = ((config.optBoolean("rvInterBackfill", false)) ? 1 : 0);
        }

        if (config.has("rvInterMaxValue")) {
            rvInterMaxValueLocal = ((config.optBoolean("rvInterMaxValue", false)) ? 1 : 0);
        }

        // The value is read as a string and then parsed, so both a JSON array and a string holding
        // array text are accepted. An unparsable value keeps the previous list.
        if (config.has("locationsToDisable")) {
            String locationsToDisableStr = config.optString("locationsToDisable");
            try {
                disabledLocations = new JSONArray(locationsToDisableStr);
            } catch (JSONException e) {
                Log.e(TAG, "Incorrect parameter locationsToDisable: " + locationsToDisableStr);
            }
        }

        absoluteMinutesSincePurchase = config.optInt("absoluteTimeSinceLastPurchaseInMinutes", absoluteMinutesSincePurchase);
        gameMinutesSincePurchase = config.optInt("gameTimeSinceLastPurchaseInMinutes", gameMinutesSincePurchase);
        cacheAdsOnShowEnabled = config.optBoolean("cacheAdsOnShow", cacheAdsOnShowEnabled);
        backFromBackgroundEnabled = config.optBoolean("appOpenBackFromBackground", backFromBackgroundEnabled);

        // This applies the new maps immediately instead of waiting for the next session.
        updateParamsForNewSession();
    }

    /**
     * The interface methods
     *
     */
    /** Register a listener to be notified on popup closed
     * @param listener - the listener
     */
    @Override
    public void addListener(PopupMgr.Listener listener) {
        listeners.add(listener);
    }

    /** Should the calling source be allowed to present a full screen view call the appropriate show... call
     * must first call this method before presenting any full screen views
     * @param source the party that requested to show the full screen view
     * @return true if a full screen view is allowed to be shown, false otherwise
     */
    @Override
    public boolean shouldShow(TTPsourceType source) {
        return shouldShow(source, -1);
    }

    /** Should the calling source be allowed to present a full screen view call the appropriate show... call
     * must first call this method before presenting any full screen views
     * @param source the party that requested to show the full screen view
     * @param ecpm ads revenue value
     * @return true if a full screen view is allowed to be shown, false otherwise
     */
    @Override
    public boolean shouldShow(TTPsourceType source, double ecpm) {
        ShouldShowStatus decision =  applyEcpmOverride(shouldShowStatusFor(source), source, ecpm);
        // Only the two show statuses count as allowed; every decline maps to false.
        return (decision == ShouldShowStatus.SHOULD_SHOW) || (decision == ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD);
    }

    /** Should the calling source be allowed to present a full screen view call must first call this method before presenting any full screen views
     * @param source the party that requested to show the full screen view
     * @return shouldShowStatus status as a result of shouldShow decision
     */
    @Override
    public ShouldShowStatus shouldShowStatus(TTPsourceType source, String adLocation) {
        return shouldShowStatus(source, adLocation, -1);
    }

    /** Should the calling source be allowed to present a full screen view call must first call this method before presenting any full screen views
     * @param source the party that requested to show the full screen view
     * @return shouldShowStatus status as a result of shouldShow decision
     */
    @Override
    public ShouldShowStatus shouldShowStatus(TTPsourceType source, String adLocation, double adRevenue) {

        ShouldShowStatus basicDecision = shouldShowStatusFor(source);
        ShouldShowStatus decision = basicDecision;

        if (disabledLocations != null){
            // Locations are compared as strings, so a null adLocation never matches.
            for (int i = 0; i < disabledLocations.length(); i++){
                if (disabledLocations.optString(i).equals(adLocation)){
                    decision = ShouldShowStatus.DECLINED_DISABLED_LOCATION;
                }
            }
        }

        return applyEcpmOverride(decision, source, adRevenue);
    }

    /** Should the calling source be allowed to present a full screen view call the appropriate show... call
     * @param sourceTypeAsString - current source type as string
     * @return true if a full screen view is allowed to be shown, false otherwise
     */
    public boolean shouldShow(String sourceTypeAsString) {
        return shouldShow(TTPsourceType.fromString(sourceTypeAsString));
    }

    /** Call this when your ad is displayed to the user and user interaction is possible.
     * This means when the ad is actually displayed after preloading and the user could now click it.
     * @param source the party that requested to show the full screen view
     */
    @Override
    public void onShow(TTPsourceType source) {
        onShow(source, null, null);
    }

    /**
     * Call this when your ad is displayed to the user and user interaction is possible.
     * This means when the ad is actually displayed after preloading and the user could now click it.
     *
     * @param source     the party that requested to show the full screen view
     * @param adLocation the ad placement name if available
     * @param adType     the ad provider of the displayed ad
     */
    @Override
    public void onShow(TTPsourceType source, String adLocation, String adType) {
        Log.d(TAG, "onShow source: " + source.toString());
        adShowLocation = adLocation;
        adProvider = adType;

        Log.d(TAG, "onWillShow:source= " + source.toString() + " mAdShowing=" + isAdShowing);
        TTPBreadCrumbs.writeBreadCrumb( "popUpDisplayedWillShow: " + source);
        // Overwrites any current source, unlike onDidShow, which claims the slot only when nothing
        // is showing.
        currentlyShowingSource = source;
    }

    /** Call this when your ad is displayed to the user and user interaction is possible.
     * This means when the ad is actually displayed after preloading and the user could now click it.
     * @param sourceTypeAsString calling party as a string. See AdSource values
     */
    public void onShow(String sourceTypeAsString) {
        onShow(TTPsourceType.fromString(sourceTypeAsString));
    }

    @Override
    public void onShowFailed(TTPsourceType source){
        // A mismatched source is only logged and leaves the current source in place.
        if (currentlyShowingSource != source){ // sanity check that this is indeed the currently showing source
            Log.e(TAG, "ERROR: onShowFailed for:" + source.toString() + " but was currently showing:" + currentlyShowingSource.toString());
        }
        else {
            TTPBreadCrumbs.writeBreadCrumb( "popUpClosed: " + source);
            currentlyShowingSource = TTPsourceType.TTP_NONE;
        }
    }

    /** Call this when your ad is displayed to the user and user interaction is possible.
     * This means when the ad is actually displayed after preloading and the user could now click it.
     * @param source the party that requested to show the full screen view
     */
    @Override
    public void onDidShow(TTPsourceType source) {
        Log.d(TAG, "onDidShow:mCurrentlyShowingSource=" + currentlyShowingSource.toString() + " source=" + source.toString() + " mAdShowing=" + isAdShowing);
        isAdShowing = true;

        // Keeps the source set by onShow or onRequestShow if one is already recorded.
        if (currentlyShowingSource == TTPsourceType.TTP_NONE){ // only take the source if nothing is showing yet
            TTPBreadCrumbs.writeBreadCrumb("popUpDisplayedDidShow: " + source);
            currentlyShowingSource = source;
        }
        Log.d(TAG, "startTrackingAdShow::");
        TTPsourceType trackedSource = currentlyShowingSource;
        Log.d(TAG, "shouldTrackAdShow, source=" + trackedSource + " location=" + adShowLocation
                + " adProvider=" + adProvider);

        // Timing is tracked only for these four sources, and only when onShow supplied an ad
        // provider.
        if ((trackedSource == TTPsourceType.TTP_INTERSTITIAL
                || trackedSource == TTPsourceType.TTP_RV
                || trackedSource == TTPsourceType.TTP_OPENADS
                || trackedSource == TTPsourceType.TTP_REWARDED_INTERSTITIAL)
                && adProvider != null && isAdShowing) {
            isTrackingAdShow = true;
            isAdShowPaused = false;
            // adShowDuration is not cleared here, so the time adds to the current total until
            // onClose sends and resets it.
            adShowStartTime = System.currentTimeMillis();
            Log.d(TAG, "startTrackingAdShow::mAdShowStartTimestamp=" + adShowStartTime);
            adShowExtra = "";
            lifeCycleMgr.registerAdShowListener(new PopupAdShowListener(TTPPopupsMgrImpl.this));
        }
    }

    /** Call this when your ad is dismiss and the user goes back to interact with your app
     * @param source the party that requested to close the full screen view
     */
    @Override
    public void onClose(TTPsourceType source) {
        Log.d(TAG, "onDidClose:source=" + source.toString() + " mAdShowing=" + isAdShowing);
        isAdShowing = false;
        if (isTrackingAdShow) {
            // pause tracking of the ad show time
            if (!isAdShowPaused) {
                long trackedPeriod = System.currentTimeMillis() - adShowStartTime;
                adShowDuration += trackedPeriod;
                isAdShowPaused = true;
                Log.d(TAG, "pauseTrackingAdShow::tracked period=" + trackedPeriod + "; total time=" + adShowDuration);
            }
            if (analytics != null) {
                Log.d(TAG, "sendAdShowTimeEvent::");
                // A zero duration sends nothing, but the tracking fields are still reset below.
                if (adShowDuration > 0) {
                    try {
                        JSONObject params = new JSONObject();
                        params.put("location", adShowLocation);
                        params.put("adProvider", adProvider);
                        params.put("adType",currentlyShowingSource);
                        // Sent in whole seconds, truncated, so 2500 ms gives 2.
                        params.put("adTime",adShowDuration/1000);
                        params.put(("sessionIndex"), (sessionMgr != null) ? sessionMgr.getSessionNumber() : 0L);

                        analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adDisplayTime", params,false,false);
                    }catch (JSONException e) {
                        Log.e(TAG, "failed to create params for sendAdShowTimeEvent event. exception - " + e);
                        e.printStackTrace();

                    }
                }

                adShowLocation = null;
                adProvider = null;
                adShowDuration = 0;
                adShowExtra = "";
                lifeCycleMgr.unregisterAdShowListener();
            }
        }
        Log.d(TAG, "onDidClose source: " + source.toString() + " reset AppOpen: " + resetPopupTimerOnAppOpen);
        //update counters
        Log.d(TAG, "updateCounter::source: " + source.toString());
        // Both interstitial and app-open closes advance the counter that selects the next
        // interval.
        if (source == TTPsourceType.TTP_INTERSTITIAL || source == TTPsourceType.TTP_OPENADS) {
            popupCounter ++;
        }

        Log.d(TAG, "updateIntervalTimer::source: " + source.toString() + " reset AppOpen: " + resetPopupTimerOnAppOpen);
        if (source == TTPsourceType.TTP_INTERSTITIAL){
            Log.d(TAG, "updateIntervalTimer::source: update lastDisplayTime");
            lastPopupTime = TTPUtils.now();
        }
        else if (source == TTPsourceType.TTP_RV || source == TTPsourceType.TTP_REWARDED_INTERSTITIAL){
            Log.d(TAG, "updateIntervalTimer::source: update rvLastDisplayTime");
            lastRvTime = TTPUtils.now();
        }
        else if (source == TTPsourceType.TTP_OPENADS) {
            boolean reset = resetPopupTimerOnAppOpen;
            Log.d(TAG, "updateIntervalTimerWithToggle::source: " + source.toString() + " reset: " + reset);

            if (reset) {
                Log.d(TAG, "time was reset because AppOpen ended");
                lastPopupTime = TTPUtils.now();
            }
            else {
                Log.d(TAG, "time was not reset because the flag was off!");
            }
        }

        if (currentlyShowingSource != source){ // sanity check that this is indeed the currently showing source
            Log.e(TAG, "ERROR: got close for:" + source.toString() + "  but was currently showing:" + currentlyShowingSource.toString());
        }
        TTPBreadCrumbs.writeBreadCrumb( "popUpClosed: " + source);

        // The slot is cleared even when the source does not match, so a stray close still frees
        // it.
        currentlyShowingSource = TTPsourceType.TTP_NONE;

        // Listeners run after the slot is cleared, so a shouldShow call from onAllPopupsClosed is
        // not declined as already showing.
        for(PopupMgr.Listener listener: listeners){
            listener.onAllPopupsClosed();
        }
    }

    /** Call this when your ad is dismiss and the user goes back to interact with your app
     * @param sourceTypeAsString calling party as a string. See AdSource values
     */
    public void onClose(String sourceTypeAsString) {
        onClose(TTPsourceType.fromString(sourceTypeAsString));
    }

    @Override
    public boolean shouldSendRevenue() {
        Log.d(TAG, "shouldSendRevenue:mAdShowing=" + isAdShowing + " source=" + currentlyShowingSource);

        // Revenue is reported only when no view is showing or claimed.
        return (isAdShowing == false && currentlyShowingSource == TTPsourceType.TTP_NONE);
    }

    @Override
    public boolean appOpenBackFromBackground() {
        Log.d(TAG, "appOpenBackFromBackground:" + backFromBackgroundEnabled);
        return backFromBackgroundEnabled;
    }

    @Override
    public boolean cacheAdsOnShow() {
        Log.d(TAG, "cacheAdsOnShow:" + cacheAdsOnShowEnabled);
        return cacheAdsOnShowEnabled;
    }

    /**
     *
     * @param level gets the current game level, it is used on popup manager configuration to decide on popups
     */
    @Override
    public void setLevel(int level) {
        //only keep the highest level reached
        Log.d(TAG, "setLevel " +  level);

        // Levels only increase; a lower level is ignored, and the highest one is persisted for the
        // levelToFirstPopup check.
        if ((level > currentLevel)) {
            currentLevel = level;
            localStorage.setLong("ttpCurrentLevel", level);
        }
    }

    // get RV inter backfill
    @Override
    public boolean interBackfillEnabled() {

        // -1 means the local config had no value, so the additional config decides.
        if (rvInterBackfillLocal == -1) {
            Log.d(TAG, "interBackfillEnabled: fromAdditionalConfig: " + rvInterBackfillAdditional);
            return rvInterBackfillAdditional;
        } else {
            Log.d(TAG, "interBackfillEnabled: fromLocalConfig: " + rvInterBackfillLocal);
            return rvInterBackfillLocal == 1;
        }
    }

    // get RV inter backfill max rule
    @Override
    public boolean interBackfillMaxValueEnabled() {

        // As with backfill, -1 defers to the additional config.
        if (rvInterMaxValueLocal == -1) {
            Log.d(TAG, "interBackfillMaxValueEnabled: fromAdditionalConfig: " + rvInterMaxValueAdditional);
            return rvInterMaxValueAdditional;
        } else {
            Log.d(TAG, "interBackfillMaxValueEnabled: fromLocalConfig: " + rvInterMaxValueLocal);
            return rvInterMaxValueLocal == 1;
        }
    }

    /**
     * Get version of the module
     * @return String representing version
     */
    @Override
    public String getServiceVersion(){

        return TTPUtils.parseServiceVersion("5.8.0.467.5");
    }

    /**
     *  get config from remote config
     */
    @Override
    public void onRemoteConfigReady(JSONObject parameters) {
        Log.d(TAG, "onRemoteConfigReady:");
        if (parameters != null) {
            Log.d(TAG, "onRemoteConfigReady:parameters=" + parameters);
            // Keys are recorded before the values are applied, so later geo re-reads do not
            // overwrite them. The raw parameters are stored and reapplied by the constructor on
            // the next launch.
            hasPersistentConfig = true;
            //save keys in order to not override
            persistentConfigKeys.clear();
            for(Iterator<String> iter = parameters.keys(); iter.hasNext();) {
                String key = iter.next();

                persistentConfigKeys.add(key);
            }
            readAndUpdateParamsFromConfig(parameters);
            localStorage.setString("TTPPopupsMgrConfig", parameters.toString());
        }
    }

    @Override
    public void onRequestShow(TTPsourceType source) {
        TTPBreadCrumbs.writeBreadCrumb( "popUpDisplayedRequestShow: " + source);
        // Claims the slot as soon as a show is requested, so shouldShow declines other sources
        // from this point.
        currentlyShowingSource = source;
    }

    /**
     * Reports the last purchase date
     * @param date the date of the last purchase, in UNIX time
     */
    public void reportPurchaseDate(long date){
        // The date must use the same unit as TTPUtils.now(), since the elapsed time is rounded
        // from seconds into minutes. The current game time is stored too, so the game-minute rule
        // counts only play since this purchase.
        lastPurchaseDate = date;
        localStorage.setLong("ttpLastStoredPurchaseDate_long", date);
        gameTimeForLastPurchase = (float)gameTimeManager.getTotalGameTimeInSecs();
        localStorage.setFloat("ttpGameTimeForLastStoredPurchase", gameTimeForLastPurchase);
    }
}
