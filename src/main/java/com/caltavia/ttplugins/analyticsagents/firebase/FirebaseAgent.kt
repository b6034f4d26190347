/*
 * Connects the plugin's analytics pipeline to Firebase Analytics and Firebase Remote Config. The
 * constructor reads "additionalConfig", fills the shared FirebaseConfigSets filter state and
 * creates the Firebase clients. It builds a FirebaseRemoteConfigManager only when a FirebaseApp
 * exists. Outgoing events pass through agentModifyParams, which adds ttID, timings and extras, and
 * then agentLogEvent. agentLogEvent holds events back until fbReady is set and consent is known,
 * applies geo filtering, converts parameters to a Bundle and logs the event. Remote-value
 * listeners are told the provider is ready only after both APP_START and applyConsent have
 * happened, in either order; loaded configs are then pushed to them with mid-session values
 * overriding fetched ones.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.analytics.EventStorage
import com.caltavia.ttplugins.analytics.LocalUserPropertyManager
import com.caltavia.ttplugins.analytics.TTPAnalytics
import com.caltavia.ttplugins.analytics.TTPAnalyticsAgent
import com.caltavia.ttplugins.analyticsagents.firebase.interfaces.FirebaseRemoteConfigManagerListener
import com.caltavia.ttplugins.analyticsagents.firebase.models.ModelJsonMerger
import com.caltavia.ttplugins.analyticsagents.firebase.unity.UnityMessengerBridge
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.cpe.isCPEEvent
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPEvents
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays
import java.util.Locale

/**
 * One object plays four roles: analytics agent, remote value provider, Firebase provider and
 * remote config listener. Firebase-dependent methods check initialized or remoteConfigManager
 * first because both stay unset when no FirebaseApp exists.
 */
open class FirebaseAgent() : TTPAnalyticsAgent(), TTPAnalyticsAgent.RemoteValueProvider, TTPAnalyticsAgent.FirebaseProvider, FirebaseRemoteConfigManagerListener {
    /**
     * Global parameters merged into every non-raw event by agentModifyParams. It is null until the
     * first addExtras call.
     */
    @JvmField
    var extras: JSONObject? = null
    /**
     * When null, applyConsent allows personalized ads, and agentLogEvent never holds events back
     * for UNKNOWN consent.
     */
    @JvmField
    var privacySettings: PrivacySettings? = null
    /**
     * Supplies the property name and ID that applyConsent writes. When null, the property
     * "appsflyerId" is written with "NA".
     */
    @JvmField
    var appsFlyer: AppsFlyer? = null

    /**
     * Stays empty until the placeholder assignment after Firebase detection or the app instance ID
     * callback sets it, whichever runs later.
     */
    @JvmField
    var firebaseInstanceId = ""
    /**
     * Filled by the Firebase Installations callback and stays empty if that task fails.
     */
    @JvmField
    var firebaseInstallationId = ""

    /**
     * Maximum number of parameters kept for firebase (25, or 100 in premium mode)
     */
    @JvmField
    var maxEventParams = 25

    /**
     * Marks if the application is set as Firebase premium application
     * If not, only 25 custom params can be set for firebase events
     */
    @JvmField
    var premiumMode = false
    /**
     * Holds events that sendEvent received before setAnalytics supplied mAnalytics. Access is
     * synchronized on the list itself because setAnalytics replays it from another call path.
     */
    @JvmField
    val pendingEvents = ArrayList<Pair<String, JSONObject>>()
    /**
     * Parameters that are never removed when the parameters are trimmed to the limit
     */
    @JvmField
    val protectedKeys: MutableList<String> = Arrays.asList(
        "platform",
        "timeInSession",
        "timeSinceInstall",
        "ttPluginsError"
    )
    
    // Whether the remote config is fetched again on each new session
    @JvmField
    var fetchRemoteEachSession = false

    /**
     * Assigned only by the settings constructor, like sessionMgr, remoteListeners and
     * firebaseAnalytics. All four throw UninitializedPropertyAccessException if read on an agent
     * built with the empty constructor.
     */
    lateinit var unityBridge: UnityMessengerBridge
    /**
     * While false, agentLogEvent returns false for every event, so nothing reaches Firebase. The
     * constructor resets it to false.
     */
    @JvmField
    var fbReady = false

    /** Set once the listeners were notified that the remote value provider is ready */
    @JvmField
    var gotOnResumeAppStart = false

    /**
     * Set to true once applyConsent() has been called.
     */
    @JvmField
    var consentApplied = false

    /** True when APP_START fired but applyConsent() hadn't been called yet */
    @JvmField
    var pendingResumeFetch = false

    lateinit var sessionMgr: TTPSessionMgr
    lateinit var remoteListeners: ArrayList<Analytics.RemoteValueReadyListener>

    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * True only when at least one FirebaseApp existed at construction, and remoteConfigManager is
     * created under the same condition. The remote methods rely on this when they dereference the
     * manager with !! after checking initialized.
     */
    @JvmField
    var initialized = false
    @JvmField
    var remoteConfigManager: FirebaseRemoteConfigManager? = null

    /**
     * Handles session transitions. APP_START releases remote readiness, either now or deferred
     * until consent, and NEW_SESSION optionally re-fetches remote config. Every state, matched or
     * not, then refreshes the three usage user properties.
     */
    fun onSessionStateChanged(sessionState: TTPSessionMgr.SessionState) {
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            // Listeners are notified only once consent was applied; otherwise
            // applyConsent() notifies them later.
            if (consentApplied) {
                notifyRemoteValueReady()
            } else {
                pendingResumeFetch = true
            }
        } else if (sessionState == TTPSessionMgr.SessionState.NEW_SESSION) {
            // Re-fetch firebase remote config on new session if enabled
            if (fetchRemoteEachSession && remoteConfigManager != null) {
                // The newUser property is recomputed before the reload so the fetch for the new
                // session sees the current value.
                val newUserProperty = getNewUserProperty()
                if (initialized) {
                    setFirebaseUserProperty("newUser", newUserProperty)
                }
                remoteConfigManager!!.startTimerAndLoadConfig(FetchReason.FRCFR_RELOAD)
            }
        }

        // These writes run for every session state, so the properties are refreshed on each
        // transition.
        setFirebaseUserProperty("ttpDaysSinceInstall", mGameTimeManager.daysSinceInstall.toString())
        setFirebaseUserProperty("ttpTotalGameTime", mGameTimeManager.totalGameTimeInMinutes.toString())
        val prefs = TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.getActivity())
        val firstPurchase = prefs.getFloat("ttpFirstPurchaseValue", 0f)
        // "%f" with Locale.US always gives a dot and six decimals, e.g. 4.99f becomes "4.990000".
        // That is 8 characters, well under the 36-character value cap.
        setFirebaseUserProperty("ttpFirstPurchaseValue", String.format(Locale.US, "%f", firstPurchase))
    }

    /**
     * Order matters here: base setup first, then config parsing, then the Firebase clients and
     * async ID requests, and the remote config manager last, only when Firebase is present.
     */
    constructor(services: TTPServiceManager.ServiceMap, eventStorage: EventStorage, settings: JSONObject, extraSettings: JSONObject) : this() {

        // Called before any use of base-class fields such as mAppInfo, mLocalStorage and
        // mGameTimeManager.
        super.setup(services, eventStorage, settings)

        val configuration = services.getService(TTPConfiguration::class.java)
        val config = configuration.getConfiguration("additionalConfig")
        Log.d("TTPFirebaseEventsFiltering", "configure::")
        val filterConfig = configuration.getConfiguration("additionalConfig")
        // Events that are always allowed, regardless of the geo rules
        if (filterConfig != null) {
            val events = filterConfig.optJSONArray("AnalyticsFilterOverride")
            if (events != null) {
                val length = events.length()
                // The shared override list is replaced only when AnalyticsFilterOverride is
                // present, and empty names are skipped. For example, ["a", "", "b"] becomes [a,
                // b].
                FirebaseConfigSets.eventsOverride = ArrayList()
                for (index in 0 until length) {
                    val eventName = events.optString(index)
                    if (!TextUtils.isEmpty(eventName)) {
                        FirebaseConfigSets.eventsOverride!!.add(eventName)
                    }
                }
            } else {
                Log.d("TTPFirebaseEventsFiltering", "readWwEventsOverride: events JsonArray is null")
            }
        }
        Log.d("TTPFirebaseEventsFiltering", "readWwEventsOverride: wwEventsOverride=" + FirebaseConfigSets.eventsOverride)
        // When the key is missing it defaults to true, so events outside TTPEvents.allEvents are
        // geo-filtered unless the config turns this off.
        FirebaseConfigSets.filterNonClikEventsByGeo = filterConfig!!.optBoolean("filterNonClikEventsByGeo", true)
        Log.d("TTPFirebaseEventsFiltering", "configure::debugEvents=" + (FirebaseConfigSets.analytics?.isDebugEvents() ?: false) + " filterNonClikEventsByGeo=" + FirebaseConfigSets.filterNonClikEventsByGeo)
        
        this.fetchRemoteEachSession = config!!.optBoolean("fetchRemoteEachSession", true)
        
        // Premium raises the parameter cap from 25 to 100, the cap used by
        // agentNormalizeRemoteConfigParameters.
        if (config.optBoolean("firebasePremium", false)) {
            this.maxEventParams = 100
            this.premiumMode = true
        }
        
        // Session timeout in minutes
        val firebaseSessionTimeout = config.optInt("firebaseSessionTime", 5)
        Log.d(TAG, "setup: firebaseSessionTimeout = $firebaseSessionTimeout minutes.")
        
        unityBridge = UnityMessengerBridge(services.getService(TTPUnityMessenger::class.java))

        // Resets the readiness state so remote listeners are notified only after both APP_START
        // and applyConsent.
        fbReady = false
        gotOnResumeAppStart = false
        consentApplied = false
        pendingResumeFetch = false

        sessionMgr = services.getService(TTPSessionMgr::class.java)

        services.getService(TTPServiceManager::class.java).addSetupListener(FirebaseSetupListener(this))
        
        remoteListeners = ArrayList()
        // Assigned before the async ID listeners below are registered, because their callbacks
        // call setFirebaseUserProperty, which needs it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(mAppInfo.getActivity())
        
        // Set session timeout duration
        val timeoutInMilliseconds = firebaseSessionTimeout * 60 * 1000L
        // The default of 5 minutes becomes 5 * 60 * 1000 = 300000 ms. The Long literal keeps the
        // product in Long.
        firebaseAnalytics.setSessionTimeoutDuration(timeoutInMilliseconds)
        
        // The ID arrives asynchronously. On success it is stored and also written as a user
        // property; on failure the field keeps its current value.
        firebaseAnalytics.appInstanceId.addOnSuccessListener(object : OnSuccessListener<String> {
            override fun onSuccess(instanceId: String?) {
                firebaseInstanceId = instanceId!!
                setFirebaseUserProperty("firebaseInstanceId", firebaseInstanceId)
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(ex: Exception) {
                Log.e(TAG, "Failed to get App instance ID: $ex")
            }
        })
        
        // The same task gets two complete listeners: the inline one stores and writes the ID, and
        // the second is a FirebaseInstallationCompleteListener bound to this agent.
        FirebaseInstallations.getInstance().id.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(task: Task<String>) {
                if (task.isSuccessful) {
                    firebaseInstallationId = task.result
                    setFirebaseUserProperty("firebaseInstallationId", firebaseInstallationId)
                } else {
                    Log.e(TAG, "Failed to get Firebase Installation ID:", task.exception)
                }
            }
        }).addOnCompleteListener(FirebaseInstallationCompleteListener(this))


        services.getService(TTPAppLifeCycleMgr::class.java).register(FirebaseAgentLifeCycleListener(this))
        // Firebase counts as initialized when FirebaseApp lists at least one app for this context.
        this.initialized = FirebaseApp.getApps(mAppInfo.getActivity()).size != 0

        if (this.initialized) {
            firebaseInstanceId = "unsupportedInThisVersion"
            val newUserProperty = getNewUserProperty()
            if (initialized) {
                setFirebaseUserProperty("newUser", newUserProperty)
            }

            // The manager receives this agent as its listener, which is how configLoaded,
            // remoteFetchFinished and midSessionConfigReady are called back.
            remoteConfigManager = FirebaseRemoteConfigManager(services, mAppInfo, mLocalStorage,
                this)
        }
    }

    /**
     * Payload written to the events file for each property set through setFirebaseUserProperty.
     */
    class UserPropertyEvent(val name: String, val value: Any)

    /**
     * Gets the newUser user property: "1" on the first session of the user, "0" otherwise.
     */
    fun getNewUserProperty(): String {
        /**
         * A stored nonzero PSDK_SESSION_NUMBER returns "0" at once and skips the breadcrumb. The
         * session manager is asked only when that value is 0 or missing.
         */
        val sessionNumber = mLocalStorage.getLong("PSDK_SESSION_NUMBER", 0)
        if (sessionNumber != 0L) {
            return "0"
        }

        val sessionNum = sessionMgr.getSessionNumber()
        Log.d("FirebaseAgent", "getPropertyForFirebaseNewUser::sessionNumber=$sessionNum")

        /**
         * Example: session number 0 gives breadcrumb "true" and property "1"; session number 3
         * gives "false" and "0".
         */
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.IS_NEW_USER, if (sessionNum == 0L) "true" else "false")

        return if (sessionNum == 0L) "1" else "0"
    }

    /**
     * Names are cut to 24 characters and values to 36. For example, a 40-character value keeps its
     * first 36. The result then goes to the events file, to Firebase and to the local property
     * store, in that order.
     */
    fun setFirebaseUserProperty(name: String, value: String) {
        val userProp = if (name.length > 24) name.substring(0, 24) else name
        val userPropValue = if (value.length > 36) value.substring(0, 36) else value

        Log.d("FirebaseAgent", "setUserProperty:$userProp=$userPropValue")
        TTPEventsFileHandler.getInstance().writeEvent("setUserProperty", "FirebaseUserProperties", UserPropertyEvent(userProp, userPropValue))
        firebaseAnalytics.setUserProperty(userProp, userPropValue)

        // Also store the user property locally
        LocalUserPropertyManager.getInstance(mAppInfo.getActivity().applicationContext).setUserProperty(userProp, userPropValue)
    }

    /**
     * Runs once privacy choices are known. It sets the ads-personalization property outside GDPR
     * and the MMP property once consent is not UNKNOWN. It then releases a deferred readiness
     * notification, flushes stored events and reports TCF string changes.
     */
    fun applyConsent() {
        Log.v("FirebaseAgent", "applyConsent")
        // Inside a GDPR jurisdiction the personalization property is not written at all.
        if (privacySettings == null || !privacySettings!!.isGdprJurisdiction()) {
            Log.v("FirebaseAgent", "applyConsent::setAdPersonalizationProperty")
            // Decision table: with no privacy settings the value is true. Under CCPA it is true
            // unless do-not-sell mode is on. Otherwise it is true only for PA or NE consent, and
            // any other consent leaves it false.
            var shouldAllowPersonaliziedAds = privacySettings == null
            if (privacySettings == null) {
                Log.v("FirebaseAgent", "applyConsent:: privacy settings not included - setting shouldAllowPersonaliziedAds to true.")
            } else if (privacySettings!!.isCcpaJurisdiction()) {
                shouldAllowPersonaliziedAds = !privacySettings!!.isCcpaDoNotSellMode()
                if (shouldAllowPersonaliziedAds) {
                    Log.v("FirebaseAgent", "applyConsent:: CCPA and not in do not sell mode - setting shouldAllowPersonaliziedAds to true.")
                }
            } else if (privacySettings!!.getConsent() === ConsentType.PA || privacySettings!!.getConsent() === ConsentType.NE) {
                shouldAllowPersonaliziedAds = true
                Log.v("FirebaseAgent", "applyConsent:: GDPR is PA or NE - setting shouldAllowPersonaliziedAds to true.")
            }
            var personaliziedAdsValue = "false"
            if (shouldAllowPersonaliziedAds) {
                personaliziedAdsValue = "true"
            }
            setFirebaseUserProperty("allow_personalized_ads", personaliziedAdsValue)
        }
        // Without privacy settings this always runs; with them it waits until consent is no longer
        // UNKNOWN.
        if (privacySettings == null || privacySettings!!.getConsent() !== ConsentType.UNKNOWN) {
            var mmpName = "appsflyerId"
            var mmpId = "NA"

            if (appsFlyer !=  null) {
                mmpName  = appsFlyer!!.nameForFirebaseUserProperty;
                mmpId  = appsFlyer!!.appsflyerId;
            }else {
                // Without an MMP the "appsflyerId" property is set to "NA"
                Log.v("FirebaseAgent", "applyConsent::setUserProperty mmp and appsflyerId set to NA since appsflyer/adjust is not included")
            }
            setFirebaseUserProperty(mmpName, mmpId)
        }

        // Mark that consent has been applied.
        consentApplied = true
        // If APP_START fired while we were waiting for consent, notify now.
        if (pendingResumeFetch) {
            notifyRemoteValueReady()
        }
        // Stored events are handed back through this agent, but agentLogEvent still refuses them
        // while fbReady is false or consent is UNKNOWN.
        mEventStorage.flush(this)

        // --- TCF String check and event sending ---
        val currentTCFString = privacySettings?.getConsentTCFStringFromSharedPreferences() ?: return
        val oldTCFString = mLocalStorage.getString("OldTCFS")
        // The event is sent only when no string was saved yet or the string changed. The new
        // string is saved only after sendEvent, so if building the JSON throws, nothing is saved
        // and the next call tries again.
        if (oldTCFString == null || currentTCFString != oldTCFString) {
            val tcfJson = JSONObject()
            try {
                tcfJson.put("tcfString", currentTCFString)
                sendEvent("ttpConsentTcfString", tcfJson, true)
                Log.e("FirebaseAgent", "ttpConsentTcfString $tcfJson")
                mLocalStorage.setString("OldTCFS", currentTCFString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    final override fun agentConfigure(): Boolean {
        return true
    }

    /**
     * Sends one event to Firebase. It returns false to keep the event while Firebase or consent is
     * not ready or when the name is empty, and true once the event is logged or deliberately
     * blocked.
     */
    final override fun agentLogEvent(eventName: String?, params: JSONObject?): Boolean {
        Log.d("FirebaseAgent", "agentLogEvent: eventName=$eventName")

        // Events are stored until the privacy settings are applied
        if (!fbReady || (privacySettings != null && privacySettings!!.getConsent() == ConsentType.UNKNOWN)) {
            Log.d("FirebaseAgent", "agentLogEvent: will store event because privacy was not set yet.")
            return false
        }
        if (TextUtils.isEmpty(eventName)) {
            return false // no event name
        }

        // Blocked events return true, which reports them as handled although nothing is logged.
        if (!eventCompliesWithRules(eventName!!)) {
            Log.d("FirebaseAgent", "TTPFirebaseEventsFiltering blocked the event $eventName")
            return true
        }

        val firebaseParams = Bundle()
        // params is expected to be non-null here; agentModifyParams always returns an object.
        val keys: Iterator<String> = params!!.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Spaces in keys become underscores only in the Bundle. The events file write below
            // receives the original params.
            val name = key.replace(" ", "_")
            try {
                val value = params[key]
                // JSON numbers and booleans keep their type: an Int such as 3 goes in with putInt.
                // Strings, nested objects and arrays fall through to getString and are stored as
                // text.
                if (value is Int) {
                    firebaseParams.putInt(name, value)
                } else if (value is Long) {
                    firebaseParams.putLong(name, value)
                } else if (value is Boolean) {
                    firebaseParams.putBoolean(name, value)
                } else if (value is Double) {
                    firebaseParams.putDouble(name, value)
                } else if (value is Float) {
                    firebaseParams.putFloat(name, value)
                } else {
                    firebaseParams.putString(name, params.getString(key))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        Log.d("FirebaseAgent", "agentLogEvent: event sent = $eventName. params = $params")

        TTPEventsFileHandler.getInstance().writeEvent(eventName, "Firebase", params)

        firebaseAnalytics.logEvent(eventName, firebaseParams)

        return true
    }

    /**
     * Adds ttID, timeSinceInstall and timeInSession to the event, plus extras unless raw. A null
     * input yields a new object that holds only these fields.
     */
    final override fun agentModifyParams(eventName: String?, inputParams: JSONObject?, raw: Boolean): JSONObject? {
        var params = inputParams

        // Both timing keys present marks params as already processed, so a second pass returns
        // them unchanged and does not merge extras twice.
        if (params != null && params.has("timeSinceInstall") && params.has("timeInSession")) {
            return params // already modified
        }

        // Add total game time (in game time manager)
        if (params == null) {
            params = JSONObject()
        }
        try {
            var ttID = "NA"
            if (mAnalytics != null) {
                ttID = mAnalytics!!.getTTIDorNA()
            }
            params.put("ttID", ttID)
            val timeSinceInstall = mGameTimeManager.totalGameTimeInSecs
            // Game time is clamped to fit an Int, so any value above Int.MAX_VALUE seconds is
            // stored as Int.MAX_VALUE.
            params.put("timeSinceInstall", if (timeSinceInstall > Int.MAX_VALUE) Int.MAX_VALUE else timeSinceInstall.toInt())
            params.put("timeInSession", mGameTimeManager.totalSessionTimeInSecs.toInt())
            if (!raw) {
                // Add global remote params
                params = TTPUtils.mergeJsons(params, extras, true)
            }
        } catch (e: Exception) {
            // Any exception still returns the partly filled params instead of failing the event.
            e.printStackTrace()
        }
        return params
    }

    /**
     * Make sure the remote parameters confine with the limitations of string length and number
     * of parameters.
     * If not, unprotected parameters are removed until the limit is met.
     */
    final override fun agentNormalizeRemoteConfigParameters(inputParams: JSONObject): JSONObject {
        Log.d("FirebaseAgent", "agentNormalizeRemoteConfigParameters: ")
        var params = inputParams
        var numToRemove = 0
        // The key names are captured before truncation, and this list drives both the count and
        // which keys get removed.
        val keysToRemove = params.names()
        val newParams = JSONObject()

        // truncate key/value to firebase limits
        try {
            val keys = params.keys()
            while (keys.hasNext()) {
                var key = keys.next()
                var value = params[key]
                // Keys longer than 40 characters are cut to 40, string values longer than 100
                // characters are cut to 100, and non-string values pass through untouched.
                if (key.length > 40) {
                    key = key.substring(0, 40)
                }
                if (value is String) {
                    if (value.length > 100) {
                        value = value.substring(0, 100)
                    }
                }
                newParams.put(key, value)
            }
            params = newParams
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (keysToRemove != null && keysToRemove.length() > maxEventParams) {
            // Worked example: 30 keys with a cap of 25 gives 30 - 25 + 1 = 6 removals. That leaves
            // 24 keys, and the marker added below brings the total back to 25.
            numToRemove = keysToRemove.length() - maxEventParams + 1
        }

        if (numToRemove == 0) {
            return params
        }

        // The scan walks backwards from the last name and skips protected keys. It stops when
        // enough keys are removed or the list runs out.
        var index = keysToRemove.length() - 1
        while (numToRemove > 0 && (index >= 0)) {
            try {
                val keyToRemove = keysToRemove.getString(index)
                if (!protectedKeys.contains(keyToRemove)) {
                    params.remove(keyToRemove)
                    numToRemove -= 1
                }
            } catch (e: JSONException) {
                Log.e("FirebaseAgent", "agentNormalizeRemoteConfigParameters: failed to remove key index $index")
                e.printStackTrace()
            }
            index--
        }

        try {
            // Added only when trimming was needed; the message embeds the cap, for example "more
            // than 25 params".
            params.put("ttPluginsError", "more than $maxEventParams params")
        } catch (e: JSONException) {
            Log.e("FirebaseAgent", "agentNormalizeRemoteConfigParameters: failed to add param more than $maxEventParams params")
            e.printStackTrace()
        }
        return params
    }

    /**
     * Sends the remote-ready notification to all registered listeners.
     */
    fun notifyRemoteValueReady() {
        // Setting this flag lets addAnalyticsListener answer later listeners directly. Clearing
        // pendingResumeFetch stops applyConsent from notifying a second time.
        gotOnResumeAppStart = true
        pendingResumeFetch = false  // consumed
        // Readiness is true whenever a remote config manager exists, even before its fetch has
        // finished; without Firebase every listener gets false.
        if (remoteConfigManager != null) {
            for (listener in remoteListeners) {
                listener.onRemoteValueProviderReady(true)
            }
        } else {
            for (listener in remoteListeners) {
                listener.onRemoteValueProviderReady(false)
            }
        }
    }

    /**
     * Registers a listener that is told when the remote value provider is ready.
     */
    override fun addAnalyticsListener(cb: Analytics.RemoteValueReadyListener) {
        // Without Firebase this reports false immediately, and the listener is then only stored.
        // Otherwise a listener added after readiness is told right away and gets the current
        // config if one was fetched. It is not added to remoteListeners, so later configLoaded
        // calls do not reach it.
        if (!initialized) {
            Log.v("FirebaseAgent", "addAnalyticsListener: mInit == false")

            cb.onRemoteValueProviderReady(false)
        } else if (gotOnResumeAppStart) {
            Log.v("FirebaseAgent", "addAnalyticsListener: mFirebaseRemoteConfigManager.isInitialized() && mGotOnResumeAppStart")
            cb.onRemoteValueProviderReady(true)
            // This branch is reached only with initialized true, so remoteConfigManager exists
            // here.
            if (remoteConfigManager!!.configReady.get()) {
                // Mid-session values override the fetched config
                val conf = remoteConfigManager!!.dataManager.mergeAllConfigs()
                val midSessionConfig = remoteConfigManager!!.midSessionConfigHandler?.mergeAllConfigs()
                if (midSessionConfig != null) {
                    val keys = midSessionConfig.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        conf.put(key, midSessionConfig.get(key))
                    }
                }
                cb.onGotRemoteData(conf, null)
            }
            return
        }
        Log.v("FirebaseAgent", "addAnalyticsListener: Final add listener")

        // Add cb unless a listener of the same class is already registered
        for (listener in remoteListeners) {
            // Deduplication is by runtime class: a second listener of the same class is dropped
            // even if it is a different instance.
            if (listener.javaClass == cb.javaClass) {
                return  // already added
            }
        }

        remoteListeners.add(cb)
    }

    /**
     * Synchronized on the agent instance. Without Firebase the callback gets null immediately, and
     * the method reports true in both cases.
     */
    @Synchronized
    override fun getRemoteValue(key: String, cb: Analytics.RemoteValueRequestListener, timeoutSeconds: Double): Boolean {
        if (!initialized) {
            cb.oValueFetchComplete(null)
            return true
        }
        remoteConfigManager!!.getRemoteValue(key, cb, timeoutSeconds)
        return true
    }

    /**
     * Same contract as getRemoteValue, for a set of keys.
     */
    @Synchronized
    override fun getRemoteDictionaryForKeys(keys: MutableSet<String>?, cb: Analytics.RemoteDictionaryRequestListener, timeoutSeconds: Double): Boolean {
        if (!initialized) {
            cb.onDictionaryFetchComplete(null)
            return true
        }

        remoteConfigManager!!.getRemoteDictionary(keys, cb, timeoutSeconds)
        return true
    }

    @Throws(JSONException::class)
    override fun configLoaded(error: Analytics.RemoteConfigError?) {
        Log.d("FirebaseAgent", "configLoaded:")
        for (listener in remoteListeners) {
            val configPayload = remoteConfigManager!!.dataManager.mergeAllConfigs()
            val midSessionConfig = remoteConfigManager!!.midSessionConfigHandler?.mergeAllConfigs()
            if (midSessionConfig != null) {
                val keys = midSessionConfig.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    configPayload.put(key, midSessionConfig.get(key))
                }
            }
            try {
                // Defaults to false until remoteFetchFinished first stores the flag.
                configPayload.put("isUserExcludedFromTest", mLocalStorage.getBoolean("isUserExcludedFromTest", false))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            listener.onGotRemoteData(configPayload, error)
        }
    }

    /**
     * False without Firebase and until the manager marks its config as ready.
     */
    override fun didFetchComplete(): Boolean {
        return remoteConfigManager != null && remoteConfigManager!!.configReady.get()
    }

    /**
     * Requires a remote config manager: without Firebase the !! throws NullPointerException.
     */
    override fun getConfig(): JSONObject {
        val conf = remoteConfigManager!!.dataManager.mergeAllConfigs()
        val midSessionConfig = remoteConfigManager!!.midSessionConfigHandler?.mergeAllConfigs()
        if (midSessionConfig != null) {
            val keys = midSessionConfig.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                conf.put(key, midSessionConfig.get(key))
            }
        }
        return conf
    }

    override fun getCustomerUserId(): String? {
        return null
    }

    /**
     * Same merge as getConfig, but returns null instead of throwing when Firebase is absent, and
     * gives JSON text.
     */
    override fun getFirebaseCurrentConfig(): String? {
        if (remoteConfigManager == null) {
            return null
        }

        val conf = remoteConfigManager!!.dataManager.mergeAllConfigs()
        val midSessionConfig = remoteConfigManager!!.midSessionConfigHandler?.mergeAllConfigs()
        if (midSessionConfig != null) {
            val keys = midSessionConfig.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                conf.put(key, midSessionConfig.get(key))
            }
        }
        return conf.toString()
    }

    override fun getFirebaseInstanceId(): String? {
        return firebaseInstanceId
    }

    fun getFirebaseInstallationId(): String? {
        return firebaseInstallationId
    }

    /**
     * Each value goes through setFirebaseUserProperty, so the 24 and 36 character caps apply.
     */
    override fun setUserProperties(dic: MutableMap<String, String>) {
        Log.d("FirebaseAgent", "setUserProperties:")
        for (key in dic.keys) {
            setFirebaseUserProperty(key, dic[key]!!)
        }
    }

    /**
     * Mid-session values take precedence: if "k" holds 1 in both stores and 2 in the mid-session
     * one, "2" is returned. A missing key or no Firebase gives null.
     */
    override fun getStringValue(key: String): String? {
        if (this.remoteConfigManager == null) {
            return null
        }

        val remoteConfigManager = this.remoteConfigManager
        val midSessionConfigHandler: RemoteConfigMidSessionManager? = remoteConfigManager!!.midSessionConfigHandler
        // Check mid-session values first
        if (midSessionConfigHandler != null) {
            val value = midSessionConfigHandler.getValue(key)
            if (value != null) {
                return value.toString()
            }
        }

        val value = remoteConfigManager.dataManager.getValue(key)
        return if (value != null) value.toString() else null
    }

    override fun remoteFetchFinished(fetchTime: Double, didSucceed: Boolean) {
        Log.d("FirebaseAgent", "remoteFetchFinished:didSucceed = $didSucceed")

        // Called on every fetch result, but it acts only once per install.
        setDefaultUserProperties()

        if (didSucceed) {
            val timeTakenJson = JSONObject()
            try {
                timeTakenJson.put("didSucceed", true)
                timeTakenJson.put("fetchTime", fetchTime)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            logEvent("firebaseRemoteConfigTiming", timeTakenJson, false, true)
        } else {
            Log.d("FirebaseAgent", "fetchRemoteData:Config not fetched")
            val timeTakenJson = JSONObject()
            try {
                timeTakenJson.put("didSucceed", false)
                timeTakenJson.put("fetchTime", fetchTime)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            logEvent("firebaseRemoteConfigTiming", timeTakenJson, false, true)
        }


        // Only the first finished fetch decides: a failure stores excluded = true, and later
        // fetches never change it because the key then exists.
        val excluded = !didSucceed
        if (!mLocalStorage.hasKey("isUserExcludedFromTest")) mLocalStorage.setBoolean("isUserExcludedFromTest", excluded)
    }

    override fun getName(): String? {
        return "FirebaseAgent"
    }

    override fun getInternalConfig(): JSONObject? {
        // Returns null without Firebase, until the config has been fetched, and also when there
        // are no clikConfigs.
        if (remoteConfigManager?.configReady?.get() != true) {
            return null
        }
        val inputList = remoteConfigManager!!.dataManager.clikConfigs
        if (inputList == null) {
            return null
        }
        return ModelJsonMerger.mergeJsonPayloads(inputList)
    }

    /**
     * Forwards only to listeners stored in remoteListeners; listeners answered directly by
     * addAnalyticsListener are not reached.
     */
    override fun midSessionConfigReady(configPayload: JSONObject) {
        Log.d("FirebaseAgent", "midSessionConfigReady:")
        for (listener in remoteListeners) {
            listener.midSessionConfigReady(configPayload)
        }
    }

    /**
     * Sets user properties, TTP related fields
     */
    fun setDefaultUserProperties() {
        // The flag is saved before the properties are written, so the defaults are attempted at
        // most once per install.
        if (mLocalStorage.getBoolean("defaultUserPropertiesSet", false)) {
            Log.d("FirebaseAgent", "setDefaultUserProperties default user properties already set")
            return
        }
        mLocalStorage.setBoolean("defaultUserPropertiesSet", true)

        Log.d("FirebaseAgent", "setDefaultUserProperties setting default user properties")
        val dic = HashMap<String, String>()
        // Six counters start at "0": interstitial and rewarded-video shows and revenue, total ad
        // revenue, and user level.
        dic.put("ttpInterShows", "0")
        dic.put("ttpInterRev", "0")
        dic.put("ttpRvShows", "0")
        dic.put("ttpRvRev", "0")
        dic.put("ttpAdRev", "0")
        dic.put("userLevel", "0")

        setUserProperties(dic)
    }

    override fun onReceivedGeo(geoCode: String?) {
        Log.d(TAG, "onReceivedGeo: $geoCode")
        // A null or empty code is ignored and leaves the previous compliance flags unchanged.
        if (geoCode == null || geoCode.length == 0) {
            return
        }

        Log.d("TTPFirebaseEventsFiltering", "setGetCode:geoCode=$geoCode")

        // Both flags are plain membership tests; they are read by eventCompliesWithRules for every
        // later event.
        FirebaseConfigSets.geoCodeComplies = FirebaseConfigSets.geoCountryCodes.contains(geoCode)
        FirebaseConfigSets.extendedGeoCodeComplies = FirebaseConfigSets.extendedGeoCountryCodes.contains(geoCode)

        Log.d("TTPFirebaseEventsFiltering", "setGetCode:mGeoCodeComplies=" + FirebaseConfigSets.geoCodeComplies)
        Log.d("TTPFirebaseEventsFiltering", "setGetCode:mExtendedGeoCodeComplies=" + FirebaseConfigSets.extendedGeoCodeComplies)
    }

    /**
     * Check if event complies with rules to be tracked to Firebase or not
     * Geo rules are taken into consideration
     *
     * @param eventName
     * @return boolean value If event should be sent to Firebase or not
     */
    private fun eventCompliesWithRules(eventName: String): Boolean {
        // Rules apply in order: the override list wins, then known TTP events are checked by
        // category, and unknown events use the CPE or geo test.
        var eventCompliesWithRules = false
        Log.d("TTPFirebaseEventsFiltering", "eventCompliesWithRules::eventName=$eventName")

        //check wwEventsOverride
        if (FirebaseConfigSets.eventsOverride != null && FirebaseConfigSets.eventsOverride!!.contains(eventName)) {
            eventCompliesWithRules = true
            Log.d("TTPFirebaseEventsFiltering", "eventCompliesWithRules: wwEventsOverride:eventName=$eventName")
        } else {
            //filter by geo rules
            if (TTPEvents.allEvents.contains(eventName)) {
                if (TextUtils.isEmpty(eventName)) {
                    eventCompliesWithRules = true
                } else if (FirebaseConfigSets.adEventNames!!.contains(eventName)) {
                    eventCompliesWithRules = if (!FirebaseConfigSets.extendedGeoCodeComplies) {
                        FirebaseConfigSets.analytics?.isDebugEvents() ?: false
                    } else {
                        true
                    }
                } else if (FirebaseConfigSets.analyticsEventNames!!.contains(eventName)) {
                    eventCompliesWithRules = if (!FirebaseConfigSets.geoCodeComplies) {
                        FirebaseConfigSets.analytics?.isDebugEvents() ?: false
                    } else {
                        true
                    }
                } else if (FirebaseConfigSets.openAdsEventNames!!.contains(eventName)) {
                    // Open-ads events pass only in debug-events mode, whatever the geo.
                    eventCompliesWithRules = FirebaseConfigSets.analytics?.isDebugEvents() ?: false
                } else {
                    eventCompliesWithRules = true
                }
            } else {
                // An event not in TTPEvents.allEvents passes if it is a CPE event, if
                // geoCodeComplies is set, or if geo filtering is turned off.
                eventCompliesWithRules = isCPEEvent(eventName) || FirebaseConfigSets.geoCodeComplies || !FirebaseConfigSets.filterNonClikEventsByGeo
            }
        }
        return eventCompliesWithRules
    }

    /**
     * Creates the mid-session config handler if needed and starts a mid-session fetch for the given keys
     */
    override fun triggerMidSessionConfigFetch(watchedKeys: List<String>) {
        // Without Firebase there is no manager, so nothing happens.
        if (remoteConfigManager == null) {
            return
        }
        // The handler is created on first use and stored on the manager, so getStringValue and the
        // merged configs pick up its values. Each call replaces the watched keys wholesale and
        // starts a mid-session load.
        var midSessionConfigHandler: RemoteConfigMidSessionManager? = remoteConfigManager!!.midSessionConfigHandler
        if (midSessionConfigHandler != null) {
            midSessionConfigHandler.watchedKeys.clear()
            midSessionConfigHandler.watchedKeys.addAll(watchedKeys)
            remoteConfigManager!!.configFetcher.startLoad(FetchReason.FRCFR_MIDSESSION)
        } else {
            midSessionConfigHandler = RemoteConfigMidSessionManager(remoteConfigManager!!.appInfo, remoteConfigManager!!.localStorage, remoteConfigManager!!.serviceMap)
            remoteConfigManager!!.midSessionConfigHandler = midSessionConfigHandler

            midSessionConfigHandler.watchedKeys.clear()
            midSessionConfigHandler.watchedKeys.addAll(watchedKeys)
            remoteConfigManager!!.configFetcher.startLoad(FetchReason.FRCFR_MIDSESSION)
        }
    }

    override fun sendEvent(eventName: String, params: JSONObject?, onlyImmediate: Boolean) {
        Log.d("FirebaseAgent", "sendEvent:eventName = $eventName, params = $params")
        if (mAnalytics == null) {
            // Until mAnalytics is set, events are queued, with a null params value replaced by an
            // empty object.
            synchronized(pendingEvents) {
                pendingEvents.add(Pair.create(eventName, params ?: JSONObject()))
                return
            }
        }

        // Targets both TT analytics and Firebase by combining the two flags with bitwise or.
        mAnalytics!!.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS or Analytics.ANALYTICS_TARGET_FIREBASE, eventName, params, false, true, onlyImmediate)
    }

    override fun addExtras(dic: JSONObject?) {
        // The first call starts from a null extras value and merges dic into it.
        extras = TTPUtils.mergeJsons(extras, dic, false)
    }

    override fun removeExtras(keys: Array<String>?) {
        // Null or empty keys, or null extras, make this a no-op; keys that are not present are
        // skipped.
        if (keys != null && keys.size > 0) {
            if (extras != null) {
                for (contentKey in keys) {
                    if (extras!!.has(contentKey)) {
                        extras!!.remove(contentKey)
                    }
                }
            }
        }
    }

    /**
     * Supplies the analytics instance and then replays queued events.
     */
    override fun setAnalytics(analytics: TTPAnalytics?) {
        super.setAnalytics(analytics)
        // Stored in the shared config so eventCompliesWithRules can read the debug-events setting.
        FirebaseConfigSets.analytics = analytics

        synchronized(pendingEvents) {
            // mAnalytics is set by now, so each queued event goes straight to logEvent with
            // onlyImmediate true.
            for (event in pendingEvents) {
                sendEvent(event.first, event.second, true)
            }
        }
    }

    override fun isPremiumMode(): Boolean {
        return premiumMode
    }

    companion object {
        /**
         * Log tag for the constructor and geo messages; most other logs pass the same text
         * directly.
         */
        private const val TAG = "FirebaseAgent"
    }
}
