/*
 * Loads remote configuration under a timeout, answers value and dictionary lookups, and reports
 * each stage as analytics events. Construction reads a default timeout, then starts a main-looper
 * timer and a fetch through RemoteConfigFetcher, which calls back into configPreFetch,
 * remoteFetchFinished and configLoaded. A load or reload config goes to dataManager, whose
 * completion runs handleRemoteConfigReady. If the timer fires first, the data manager is reset to
 * its default or dumped config and readiness is reported with RC_TIMEOUT. Lookups made before
 * readiness are queued and then either answered in handleRemoteConfigReady or expired with null.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.analyticsagents.firebase.interfaces.FirebaseRemoteConfigManagerListener
import com.caltavia.ttplugins.analyticsagents.firebase.models.ModelJsonMerger
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements FirebaseRemoteConfigHandler so that configFetcher, built with this instance, can
 * report fetch progress back. Construction starts loading at once, so the listener must already be
 * able to receive events.
 */
class FirebaseRemoteConfigManager(
    val serviceMap: TTPServiceManager.ServiceMap,
    val appInfo: TTPAppInfo,
    val localStorage: TTPLocalStorage,
    val listener: FirebaseRemoteConfigManagerListener
) : FirebaseRemoteConfigHandler {

    /**
     * Set to true only in handleRemoteConfigReady and back to false by startTimerAndLoadConfig. It
     * decides whether lookups are answered at once or queued, and whether the timeout and expiry
     * callbacks do anything.
     */
    val configReady: AtomicBoolean = AtomicBoolean(false)
    /**
     * Once this is set, load and reload results in configLoaded are dropped, so the timeout path's
     * fallback config is the only one that completes.
     */
    val timeoutReached: AtomicBoolean = AtomicBoolean(false)
    /**
     * Pending lookups made before readiness. android.util.Pair compares both elements, so the same
     * key and listener queued twice make a single entry.
     */
    val valueRequests = HashSet<Pair<String, Analytics.RemoteValueRequestListener>>()
    val dictionaryRequests = HashSet<Pair<HashSet<String>, Analytics.RemoteDictionaryRequestListener>>()
    /**
     * Created lazily by the first mid-session config. Set back to null by every
     * startTimerAndLoadConfig and by a failed mid-session update.
     */
    internal var midSessionConfigHandler: RemoteConfigMidSessionManager? = null

    val timeoutInSeconds: Int? //Default timeout from the additional configuration; a timeout stored from remote config takes precedence, else 10 seconds

    val dataManager = RemoteConfigDataManager(appInfo, localStorage, serviceMap)
    /**
     * Property initializers run in declaration order before the init block, so dataManager and
     * configFetcher already exist when init starts the load.
     */
    internal val configFetcher = RemoteConfigFetcher(serviceMap, appInfo, this)

    init {
        Log.d(TAG, "init::")
        // optInt falls back to -1 for a missing key, and takeIf turns any negative value into
        // null. For example, 5 stays 5 and -3 becomes null, while 0 is kept.
        timeoutInSeconds = serviceMap.getService(TTPConfiguration::class.java)
            .getConfiguration("additionalConfig")
            .optInt("remoteConfigTimeoutInSeconds", -1)
            .takeIf { it >= 0 }
        startTimerAndLoadConfig(FetchReason.FRCFR_LOAD)
    }

    //FirebaseRemoteConfigHandler (invoked by RCFetcher)
    override fun configPreFetch(preConfig: JSONObject) {
        Log.d(TAG, "configPreFetch:: firebaseCachedConfig: $preConfig")
        // The pre-fetch config is forwarded unchanged as a request event.
        listener.sendEvent("firebaseRemoteConfigRequest", preConfig, true)
    }

    override fun remoteFetchFinished(timeToFetch: Double, success: Boolean, fetchException: Exception?) {
        Log.d(TAG, "onConfigFetchFinished:: timeToFetch: $timeToFetch; success: $success")
        listener.remoteFetchFinished(timeToFetch, success)
        // The listener has already been told about the finish; an error event follows only when an
        // exception was supplied.
        if (fetchException != null) {
            val fetchErrorPayload = JSONObject()
            var errorString: String? = fetchException.localizedMessage
            if (errorString != null) {
                // Keep the part after the first "UserInfo" marker.
                val errorParts = errorString
                    .split("UserInfo".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (errorParts.size >= 2) {
                    errorString = errorParts[1]
                }

                // Truncate the message.
                try {
                    // A 150-character message is cut to its first 99 characters; shorter messages
                    // pass through unchanged.
                    if (errorString.length >= 99) {
                        errorString = errorString.substring(0, 99)
                    }
                    fetchErrorPayload.put("fetchError", errorString)
                } catch (ignored: Throwable) {
                }
            }
            // When localizedMessage is null, the error event is still sent, but with an empty
            // payload.
            listener.sendEvent("firebaseRemoteConfigError", fetchErrorPayload, true)
        }
    }

    override fun configLoaded(
        newConfig: JSONObject,
        fetchReason: FetchReason,
        error: Analytics.RemoteConfigError?
    ) {
        when (fetchReason) {
            FetchReason.FRCFR_LOAD, FetchReason.FRCFR_RELOAD -> {
                Log.d(TAG, "onConfigUpdate:: received config from firebase: $newConfig")
                // Blocks a late regular result from overwriting the fallback config that the
                // timeout path loaded.
                if (!timeoutReached.get()) {
                    Log.d(TAG, "onConfigUpdate:: sending config to data manager (parse/download)")
                    dataManager.manageNewConfig(newConfig) { downloadError: Analytics.RemoteConfigError? ->
                        Log.d(TAG, "onConfigUpdate:: remoteConfigDataManager.manageNewConfig::")
                        // An error from parsing or downloading takes priority over the error that
                        // came with the fetch.
                        handleRemoteConfigReady(downloadError ?: error)
                    }
                } else {
                    Log.d(TAG, "onConfigUpdate:: NOT sending config to data manager, timeout already reached.")
                }
            }

            FetchReason.FRCFR_MIDSESSION -> {
                Log.d(TAG, "onConfigUpdate:: received mid-session config from firebase: $newConfig")
                (midSessionConfigHandler ?: RemoteConfigMidSessionManager(appInfo, localStorage, serviceMap).also {
                    midSessionConfigHandler = it
                }).manageNewConfig(newConfig) { downloadError: Analytics.RemoteConfigError? -> onMidSessionConfigReady(downloadError) }
            }
        }
    }

    //Public methods
    fun getRemoteValue(
        key: String,
        listener: Analytics.RemoteValueRequestListener,
        timeout: Double
    ) {
        if (configReady.get()) {
            // Check mid session remote config handler.
            var value = midSessionConfigHandler?.getValue(key)?.toString()
            if (value == null) {
                value = dataManager.getValue(key)?.toString()
            }
            listener.oValueFetchComplete(value)
        } else {
            val request = Pair(key, listener)
            valueRequests.add(request)
            // The delay truncates the seconds before converting them, so 2.7 becomes 2000 ms and
            // 0.5 becomes 0. The expiry therefore runs on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                expireValueRequest(this, listener, request)
            }, timeout.toLong() * 1000)
        }
    }

    fun getRemoteDictionary(
        keySet: MutableSet<String>?,
        listener: Analytics.RemoteDictionaryRequestListener,
        timeout: Double
    ) {
        // A null or empty keySet becomes a fresh empty set, which means "all keys". A non-empty
        // set is used as given and is not added to later.
        val requestedKeys = if (keySet?.isNotEmpty() == true) {
            keySet as HashSet<String>
        } else {
            HashSet<String>()
        }

        if (configReady.get()) {
            // Make sure we have at least one requested key.
            if (requestedKeys.isEmpty()) {
                // Request all values.
                val keys = mutableListOf<String>()
                keys.addAll(dataManager.getAllKeys())
                midSessionConfigHandler?.getAllKeys()?.forEach {
                    if (!keys.contains(it)) {
                        keys.add(it)
                    }
                }
                keys.forEach { requestedKeys.add(it) }
            }

            // Mid-session entries are copied over the data manager's values, so they win on shared
            // keys.
            val dictionary = dataManager.getValues(requestedKeys)

            // Check mid session remote config handler.
            midSessionConfigHandler?.getValues(requestedKeys)?.let { midSessionDictionary ->
                val keys = midSessionDictionary.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    dictionary.put(key, midSessionDictionary[key])
                }
            }
            listener.onDictionaryFetchComplete(dictionary)
        } else {
            // An empty key set stays empty in the queue and is filled only when the request is
            // drained.
            val request = Pair(requestedKeys, listener)
            dictionaryRequests.add(request)
            Handler(Looper.getMainLooper()).postDelayed(
                { expireDictionaryRequest(this, listener, request) }, timeout.toLong() * 1000
            ) // pre-convert to millis.
        }
    }

    //Config methods
    fun remoteConfigTimeoutReached(timeoutInSeconds: Int) {
        // The timer is never cancelled, so this check is what makes a timer that fires after a
        // successful load do nothing.
        if (configReady.get()) {
            return
        }
        // This is set before the reset so that a late configLoaded for the regular fetch is
        // ignored.
        timeoutReached.set(true)
        Log.e(TAG, "remoteConfigTimeoutReached:: resetting config")
        val timeoutEventPayload = JSONObject()
        try {
            // Reports the timeout that was captured when the timer was scheduled, not the current
            // stored value.
            timeoutEventPayload.put("timeoutInSeconds", timeoutInSeconds)
        } catch (t: Throwable) {}
        listener.sendEvent("firebaseTimeoutReached", timeoutEventPayload, true)

        // Cancel the data manager and reset it to a fresh config.
        val newConfigReady: () -> Unit = { handleRemoteConfigReady(Analytics.RemoteConfigError.RC_TIMEOUT) }
        Log.e("RemoteConfigDataManager", "cancelAndReset::")
        // Any in-flight parse or download is cancelled before the fallback load begins. Its
        // callback then finishes readiness with RC_TIMEOUT.
        dataManager.cancelAndClean()
        dataManager.loadDefaultOrDumped(newConfigReady)
    }

    fun startTimerAndLoadConfig(fetchReason: FetchReason) {
        Log.d(TAG, "startTimerAndLoadConfig:: ${localStorage.getInt("remoteConfigTimeoutInSeconds", timeoutInSeconds ?: 10)} seconds remaining.")
        // Both flags are cleared so a reload can queue requests again and can be timed out again.
        configReady.set(false)
        timeoutReached.set(false)
        // Mid-session overrides are dropped, so lookups fall back to dataManager until a new
        // mid-session config arrives.
        midSessionConfigHandler = null

        // Start timeout timer.
        val timeoutInSeconds = localStorage.getInt("remoteConfigTimeoutInSeconds", timeoutInSeconds ?: 10)
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(TAG, "startTimerAndLoadConfig:: timeout reached.")
            remoteConfigTimeoutReached(timeoutInSeconds)
        }, timeoutInSeconds * 1000L) // Pre-convert to ms.

        // The fetch starts after the timer, so the timeout covers the whole fetch.
        configFetcher.startLoad(fetchReason)
    }


    //Callbacks
    fun handleRemoteConfigReady(error: Analytics.RemoteConfigError?) {
        run {
            Log.d(TAG, "handleRemoteConfigReady:: $error")
            // Set first, so lookups made during the notifications below are answered directly and
            // pending expiry callbacks become no-ops.
            configReady.set(true)
            
            // Check for and save config timeout.
            if (dataManager.clikConfigs?.let { ModelJsonMerger.jsonMergeMultiple(it) }?.has("remoteConfigTimeoutInSeconds") == true) {
                dataManager.clikConfigs?.let { ModelJsonMerger.jsonMergeMultiple(it) }
                    ?.getInt("remoteConfigTimeoutInSeconds")?.let {
                        localStorage.setInt(
                            "remoteConfigTimeoutInSeconds",
                            it
                        )
                    }
            } else {
                localStorage.delete("remoteConfigTimeoutInSeconds")
            }
            
            // Notify listeners of received config.
            val originalConfig = dataManager.mergeAllConfigs()
            // An empty merged config is reported with its own event and an empty payload instead
            // of the config itself.
            if (originalConfig.length() == 0) {
                listener.sendEvent("firebaseReceivedConfigEmpty", JSONObject(), true)
            } else {
                listener.sendEvent("firebaseReceivedConfigFirebase", originalConfig, true)
            }
            dataManager.miscConfig?.payload?.also {
                listener.sendEvent("firebaseRemoteConfig", it, false)
            }

            val settingsDictionary = dataManager.getSettingsMap()
            // Settings are sent in batches of 10 with the remainder sent last. For example, 23
            // settings produce events of 10, 10 and 3 entries.
            var chunk = JSONObject()
            for (key in settingsDictionary.keys) {
                try {
                    chunk.put(key, settingsDictionary[key])
                } catch (t: Throwable) {
                }
                if (chunk.length() >= 10) {
                    listener.sendEvent("firebaseRemoteConfig_clok", chunk, true)
                    chunk = JSONObject()
                }
            }
            if (chunk.length() != 0) {
                listener.sendEvent("firebaseRemoteConfig_clok", chunk, true)
            }

            // Collect the payloads of all configs.
            val defaultEntries = JSONObject()
            dataManager.clikConfigs?.let { ModelJsonMerger.jsonMergeMultiple(it) }?.let { merged ->
                val keys = merged.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    defaultEntries.put(key, merged.get(key))
                }
            }
            dataManager.gameConfig?.payload?.let { payload ->
                val keys = payload.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    defaultEntries.put(key, payload.get(key))
                }
            }
            dataManager.miscConfig?.payload?.let { payload ->
                val keys = payload.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    defaultEntries.put(key, payload.get(key))
                }
            }

            // Collect the sticky values of all configs.
            val stickyEntries = LinkedHashMap<String, String>()
            dataManager.clikConfigs?.forEach { config ->
                stickyEntries[config.name] = config.stickyHash()
            }
            dataManager.gameConfig?.let { config ->
                stickyEntries[config.name] = config.stickyHash()
            }
            dataManager.featureConfigs?.forEach { config ->
                stickyEntries[config.name] = config.stickyHash()
            }

            // Collect the md5 checksums of downloaded configs.
            val md5Entries = LinkedHashMap<String, String>()
            // optString returns an empty string for a missing key, so this null check only skips
            // configs that have no downloadInfo.
            dataManager.featureConfigs?.forEach { config ->
                val md5 = config.downloadInfo?.optString("md5checksum")
                if (md5 != null) {
                    md5Entries[config.name] = md5
                }
            }

            // One batch object is shared by the three loops, so a single event can mix plain,
            // "_sticky" and "_md5" keys. Only one final flush is needed.
            var debugChunk = JSONObject()
            for (key in defaultEntries.keys()) {
                try {
                    debugChunk.put(key, defaultEntries.opt(key))
                } catch (t: Throwable) {
                }
                if (debugChunk.length() >= 10) {
                    listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
                    debugChunk = JSONObject()
                }
            }
            for (key in stickyEntries.keys) {
                try {
                    debugChunk.put(key + "_sticky", stickyEntries[key])
                } catch (t: Throwable) {
                }
                if (debugChunk.length() >= 10) {
                    listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
                    debugChunk = JSONObject()
                }
            }
            for (key in md5Entries.keys) {
                try {
                    debugChunk.put(key + "_md5", md5Entries[key])
                } catch (t: Throwable) {
                }
                if (debugChunk.length() >= 10) {
                    listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
                    debugChunk = JSONObject()
                }
            }
            if (debugChunk.length() != 0) {
                listener.sendEvent("firebaseRemoteConfig_debug", debugChunk, true)
            }

            // Send timings.
            val stopwatch = Stopwatch.stopwatchInstance
            // TTPSetup and RCTotal are stopped here, while the fetch and parse timers are only
            // read. Any timer that is missing is reported as -1.
            val timeToSessionInit = stopwatch.stop("TTPSetup")?.inMillis()
            val timeToFetch = stopwatch.getFinished("RCFetch")?.inMillis()
            val timeToParseAndDownload = stopwatch.getFinished("RCParseDownload")?.inMillis()
            val timeToConfigReady = stopwatch.stop("RCTotal")?.inMillis()
            try {
                val timingsPayload = JSONObject()
                timingsPayload.put("RCTimeToFetch", timeToFetch ?: -1L)
                timingsPayload.put("RCTimeToParseDownload", timeToParseAndDownload ?: -1L)
                timingsPayload.put("RCTTPSetupToConfRdy", timeToSessionInit ?: -1L)
                timingsPayload.put("RCTotalTime", timeToConfigReady ?: -1L)
                listener.sendEvent("firebaseRemoteConfigTimings", timingsPayload, false)
            } catch (t: Throwable) {
            }

            // Notify listeners.
            Log.d(TAG, "handleRemoteConfigReady:: notifying listener (FirebaseAgent).")
            // The listener is told before queued lookups are answered.
            listener.configLoaded(error)

            // Process value and dictionary requests.
            valueRequests.forEach { request ->
                val key = request.first
                var value = midSessionConfigHandler?.getValue(key)?.toString()
                if (value == null) value = dataManager.getValue(key)?.toString()
                request.second?.oValueFetchComplete(value)
            }

            // Unlike getRemoteDictionary, drained dictionary lookups read only dataManager. An
            // empty key set is filled in place with every data manager key.
            dictionaryRequests.forEach { request ->
                val requestedKeys = request.first ?: HashSet()
                if (requestedKeys.isEmpty()) {
                    dataManager.getAllKeys().forEach { requestedKeys.add(it) }
                }
                val dictionary = dataManager.getValues(requestedKeys)
                request.second?.onDictionaryFetchComplete(dictionary)
            }

            // Clear value and dictionary requests.
            valueRequests.clear()
            dictionaryRequests.clear()
        }
    }

    private fun onMidSessionConfigReady(error: Analytics.RemoteConfigError?) {
        // A null error means the mid-session update succeeded.
        when(error) {
            null -> {
                // Send chunked settings.
                midSessionConfigHandler?.let { handler ->
                    val settingsDictionary = handler.getSettingsMap()
                    var chunk = JSONObject()
                    for (key in settingsDictionary.keys) {
                        try {
                            chunk.put(key, settingsDictionary[key])
                        } catch (t: Throwable) {
                        }
                        if (chunk.length() >= 10) {
                            listener.sendEvent("firebaseRemoteConfig_clok", chunk, true)
                            chunk = JSONObject()
                        }
                    }
                    if (chunk.length() != 0) {
                        listener.sendEvent("firebaseRemoteConfig_clok", chunk, true)
                    }
                }
                // Notify listener with mid-session config.
                listener.midSessionConfigReady(midSessionConfigHandler?.mergeAllConfigs())
            }
            else -> {
                // Mid-session config failed, discard it.
                midSessionConfigHandler = null
            }
        }
    }

    companion object {
        private const val TAG = "FirebaseRemoteConfigManager"
    }
}

// Request expiry logic.
private fun expireValueRequest(
    remoteConfig: FirebaseRemoteConfigManager,
    listener: Analytics.RemoteValueRequestListener,
    request: Pair<String, Analytics.RemoteValueRequestListener>
) {
    // Acts only while still not ready; after readiness the request has already been answered and
    // cleared. Removal matches by Pair equality.
    if (!remoteConfig.configReady.get()) {
        listener.oValueFetchComplete(null)
        remoteConfig.valueRequests.remove(request)
    }
}

private fun expireDictionaryRequest(
    remoteConfig: FirebaseRemoteConfigManager,
    listener: Analytics.RemoteDictionaryRequestListener,
    request: Pair<HashSet<String>, Analytics.RemoteDictionaryRequestListener>
) {
    // Uses the same rule as value expiry: the listener gets null only if readiness has not come
    // yet.
    if (!remoteConfig.configReady.get()) {
        listener.onDictionaryFetchComplete(null)
        remoteConfig.dictionaryRequests.remove(request)
    }
}
