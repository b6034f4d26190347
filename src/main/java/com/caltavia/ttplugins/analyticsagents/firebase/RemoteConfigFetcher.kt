/*
 * Loads Firebase Remote Config and reports each stage to a FirebaseRemoteConfigHandler. startLoad
 * chooses whether fetch settings are applied first, and loadConfig then sets local defaults and
 * starts a fetch. onFetchComplete activates the fetched values on success, and onActivateComplete
 * reports configLoaded and remoteFetchFinished with the elapsed seconds. Every report to the
 * listener is built from configAsJson, which turns the current values into typed JSON.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.analytics.TTPAnalytics
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.get
import org.json.JSONException
import org.json.JSONObject

internal class RemoteConfigFetcher(
        private val serviceMap: TTPServiceManager.ServiceMap,
        appInfo: TTPAppInfo,
        private val listener: FirebaseRemoteConfigHandler
) {
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    /** The current remote config values as JSON; values that only come from the static default are null. */
    val configAsJson: JSONObject
        get() {
            val json = JSONObject()
            for (key in remoteConfig.all.keys) {
                var jsonValue: Any? = null
                val value = remoteConfig[key]
                if (value.source != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                    val stringValue = value.asString()
                    try
                    {
                        // A value that parses as a JSON object is kept as a nested object. Any
                        // other text goes on to the scalar attempts below.
                        jsonValue = JSONObject(stringValue)
                    }
                    catch (ignored: Throwable)
                    {
                        var parsedBoolean = false
                        // The text check limits booleans to the words true and false, in any case.
                        // For example, "1" skips this branch and becomes the Long 1.
                        if (stringValue.equals("true", ignoreCase = true) || stringValue.equals("false", ignoreCase = true))
                        {
                            try
                            {
                                jsonValue = value.asBoolean()
                                parsedBoolean = true
                            }
                            catch (ignored1: Throwable)
                            {
                            }
                        }
                        if (!parsedBoolean)
                        {
                            try
                            {
                                // Long is tried before Double, so "42" stays integral. "4.2" fails
                                // asLong and becomes the Double 4.2, and text that is neither ends
                                // up as the plain string.
                                jsonValue = value.asLong()
                            }
                            catch (ignored2: Throwable)
                            {
                                try
                                {
                                    jsonValue = value.asDouble()
                                }
                                catch (ignored3: Throwable)
                                {
                                    jsonValue = value.asString()
                                }
                            }
                        }
                    }
                }
                json.put(key, jsonValue)
            }
            return json
        }

    fun loadConfig(fetchReason: FetchReason) {
        Log.d("FirebaseRemoteConfigFetcher", "loadConfig::")
        val defaultsLoader = serviceMap.getService(TTPFileUtils::class.java)
        val appInfo = serviceMap.getService(TTPAppInfo::class.java)
        // Defaults are loaded from the keyvalue defaults configuration.
        val defaults = defaultsLoader.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)
        // If parsing the defaults throws, this empty map is passed to setDefaultsAsync and the
        // fetch still goes ahead.
        var jsonMap = mutableMapOf<String, Any>()
        try
        {
            jsonMap = TTPUtils.jsonKeyValueToMap(defaults)
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }
        // The listener gets the currently active values once the defaults are set.
        remoteConfig.setDefaultsAsync(jsonMap).addOnCompleteListener { listener.configPreFetch(configAsJson) }
        // Both completion paths compute the elapsed time from this timestamp. For example, 2500 ms
        // elapsed is reported as 2.5 seconds.
        val startedDownload = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")
        Stopwatch.stopwatchInstance.start("RCFetch")
        Stopwatch.stopwatchInstance.start("RCTotal")
        // The fetch starts right after setDefaultsAsync without waiting for it. So configPreFetch
        // and the fetch completion can arrive in either order.
        remoteConfig.fetch().addOnCompleteListener { onFetchComplete(fetchReason, startedDownload, it) }
    }

    /**
     * Only FRCFR_LOAD applies fetch settings first; the other reasons fetch with whatever
     * settings are already in place.
     */
    fun startLoad(fetchReason: FetchReason) {
        when (fetchReason) {
            FetchReason.FRCFR_MIDSESSION         ->
            {
                Log.d("FirebaseRemoteConfigFetcher", "startLoad:: mid-session load")
                loadConfig(fetchReason)
            }
            FetchReason.FRCFR_RELOAD        ->
            {
                Log.d("FirebaseRemoteConfigFetcher", "startLoad:: force reload (new session on resume).")
                loadConfig(fetchReason)
            }
            FetchReason.FRCFR_LOAD -> {
                Log.d("FirebaseRemoteConfigFetcher", "startLoad:: normal config load")
                // If the settings fail, configLoaded gets the current values with an error and no
                // fetch is made. remoteFetchFinished is not called on this path.
                configureSettings{ success ->
                    if (success) {
                        loadConfig(fetchReason)
                    } else {
                        listener.configLoaded(configAsJson,fetchReason,Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                    }
                }
            }
        }
    }

    private fun onFetchComplete(fetchReason: FetchReason, started: Long, task: Task<Void>) {
        // Holds the instance lock while deciding between starting activation and reporting the
        // failure.
        synchronized(this) {
            if (task.isSuccessful) {
                remoteConfig.activate().addOnCompleteListener { activateTask -> onActivateComplete(fetchReason, started, activateTask) }
            }
            else
            {
                TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                // On fetch failure the listener gets whatever values are already active, plus
                // RC_FETCH_ACTIVATION. remoteFetchFinished then gets false and the task's
                // exception.
                listener.configLoaded(configAsJson, fetchReason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                val downloadSeconds = (TTPUtils.nowInMillis() - started).toDouble() / 1000
                listener.remoteFetchFinished(downloadSeconds, false,task.exception)
            }
        }
    }

    private fun onActivateComplete(fetchReason: FetchReason, started: Long, task: Task<Boolean>) {
        Stopwatch.stopwatchInstance.stop("RCFetch")
        Log.d("FirebaseRemoteConfigFetcher", "loadConfig:: remote config activated.")
        TTPBreadCrumbs.writeBreadCrumb(if (task.isSuccessful) "remoteConfigDownloaded" else "remoteConfigActivationFailed")
        var remoteConfigError: Analytics.RemoteConfigError? = null
        // A failed activation reports the same error as a failed fetch. A successful one passes a
        // null error.
        if (!task.isSuccessful) {
            remoteConfigError = Analytics.RemoteConfigError.RC_FETCH_ACTIVATION
        }
        listener.configLoaded(configAsJson, fetchReason, remoteConfigError)
        val downloadSeconds = (TTPUtils.nowInMillis() - started).toDouble() / 1000
        listener.remoteFetchFinished(downloadSeconds, task.isSuccessful, task.exception)
    }

    fun configureSettings(function: (Boolean) -> Unit) {
        // The interval is 600 seconds only in non-debug mode with no mid-session listener.
        // Otherwise it is 0, so fetches are not held back by a cache window.
        val minimumIntervalSeconds = if (!TTPUtils.isDebugMode() && !TTPAnalytics.midSessionAttachedListener) 600L else 0L
        Log.w(
                "FirebaseRemoteConfigFetcher",
                "setConfigSettings:: firebase minimum fetch interval set to " + minimumIntervalSeconds
                        + "; debugMode: " + TTPUtils.isDebugMode()
                        + "; midSession: " + TTPAnalytics.midSessionAttachedListener
        )

        // Each fetch is also capped by a 10-second timeout.
        remoteConfig.setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(minimumIntervalSeconds)
                        .setFetchTimeoutInSeconds(10)
                        .build())
                .addOnCompleteListener(OnCompleteListener {
                    // The callback gets true only when the settings task succeeded.
                    if (it.isSuccessful) {
                        function(true)
                    } else {
                        function(false)
                    }
                })

    }
}
