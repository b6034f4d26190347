/*
 * Holds a parsed remote configuration split into clik models, a game model, a misc model and
 * file-based feature models, and answers key lookups across them. manageNewConfig reconciles a
 * fresh config with sticky features saved in local storage, then passes the result to
 * loadAndParseConfig. That method fills the clik, game and misc models at once, then downloads
 * file configs on an IO coroutine before reporting through its callback. A config that loads
 * without error is stored as the last good config, which loadDefaultOrDumped reloads later,
 * falling back to the bundled defaults when none is stored. cancelAndClean cancels pending work,
 * replaces the scope, deletes the download cache and clears every model.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.analyticsagents.firebase.models.AnalyticsModel
import com.caltavia.ttplugins.analyticsagents.firebase.models.FilesConfigDownloader
import com.caltavia.ttplugins.analyticsagents.firebase.models.ModelJsonMerger
import com.caltavia.ttplugins.analyticsagents.firebase.models.RemoteConfigFactory
import com.caltavia.ttplugins.analyticsagents.firebase.models.StickyFeatureHandler
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPFileUtils
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

open class RemoteConfigDataManager(
    private val appInfo: TTPAppInfo,
    private val localStorage: TTPLocalStorage,
    private val serviceMap: TTPServiceManager.ServiceMap
) {

    /**
     * The four model fields are written by loadAndParseConfig and its download coroutine, and
     * cancelAndClean sets them back to null.
     */
    var clikConfigs: ArrayList<AnalyticsModel>? = null
    var gameConfig: AnalyticsModel? = null
    var miscConfig: AnalyticsModel? = null
    var featureConfigs: List<AnalyticsModel>? = null

    open val logTag: String
        get() = "RemoteConfigDataManager"

    /**
     * cancelAndClean replaces both the job and the scope, so launches after a cancel run in a
     * scope that is not already cancelled.
     */
    private var job = Job()
    private var scope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Precedence is merged clik payloads, then game payload, then misc payload, then a feature
     * whose name equals the key. A key present in both clik and game returns the clik value. A
     * feature match returns that feature's whole payload object. The clik payloads are re-merged
     * on every call.
     */
    fun getValue(key: String): Any? {
        return clikConfigs?.let { ModelJsonMerger.mergeJsonPayloads(it) }?.opt(key)
            ?: gameConfig?.payload?.opt(key)
            ?: miscConfig?.payload?.opt(key)
            ?: featureConfigs?.firstOrNull { it.name == key }?.payload
    }

    /**
     * JSONObject.put with a null value removes the mapping, so keys that getValue cannot resolve
     * are simply absent from the result; runCatching drops any key whose put throws.
     */
    fun getValues(keys: HashSet<String>): JSONObject {
        return JSONObject().apply {
            keys.forEach { key ->
                runCatching { this.put(key, getValue(key)) }
            }
        }
    }


    /**
     * Deleting the cache while holding FilesConfigDownloader.LOCK keeps the deletion from
     * overlapping other code that synchronizes on that lock.
     */
    fun cancelAndClean() {
        Log.e(logTag, "cancelAndClean::")
        job.cancel()
        job = Job()
        scope = CoroutineScope(job + Dispatchers.IO)

        val activity = appInfo.activity
        synchronized(FilesConfigDownloader.LOCK) {
            File(FilesConfigDownloader.getDownloadCacheDir(activity)).deleteRecursively()
        }

        clikConfigs = null
        gameConfig = null
        featureConfigs = null
        miscConfig = null
    }

    fun loadDefaultOrDumped(callback: () -> Unit) {
        Log.d(logTag, "loadDefaultOrDumped::")

        val lastGoodConfig =
            localStorage.getString(KEY_LAST_GOOD_CONFIG_FIREBASE_CONFIG_WAS_LOADED_FROM)

        // If the stored string is not valid JSON or the defaults cannot be read, the exception is
        // swallowed here and callback is not called.
        runCatching {
            if (lastGoodConfig != null) {
                Log.d(logTag, "loadDefaultOrDumped:: will try to load last good config: $lastGoodConfig")
                // needReturn is true on both paths, so a failed download here ends in
                // cancelAndClean and an error result instead of calling loadDefaultOrDumped again.
                // The callback ignores the error it is given.
                loadAndParseConfig(JSONObject(lastGoodConfig), true) {
                    callback()
                }
            } else {
                Log.d(logTag, "loadDefaultOrDumped:: will try to load default config.")
                val localFileUtils = serviceMap.getService(TTPFileUtils::class.java)
                val appInfoService = serviceMap.getService(TTPAppInfo::class.java)
                val defaultParams = localFileUtils.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfoService)
                loadAndParseConfig(defaultParams, true) {
                    callback()
                }
            }
        }
    }

    open fun manageNewConfig(
        newConfig: JSONObject,
        newConfigReady: (Analytics.RemoteConfigError?) -> Unit
    ) {
        Log.d(logTag, "manageNewConfig:: newConfig: $newConfig")

        // This timer is stopped inside the loadAndParseConfig coroutine once the file download
        // finishes, whether it succeeded or failed.
        Stopwatch.stopwatchInstance.start(STOPWATCH_RC_PARSE_AND_DOWNLOAD)

        Log.d(StickyFeatureHandler.TAG, "getAndHandleStickyData: newConfig: $newConfig")
        val stickyFeatures = JSONObject()
        val processedConfig = JSONObject()
        var savedStickyFeatures = JSONObject()
        val savedStickyString = localStorage.getString(StickyFeatureHandler.KEY_STICKY_FEATURES)
        if (savedStickyString != null) {
            runCatching { savedStickyFeatures = JSONObject(savedStickyString) }
        }
        Log.d(StickyFeatureHandler.TAG, "getAndHandleStickyData: saved sticky features: $savedStickyFeatures")

        // Active experiment ids are separated by semicolons; a missing key yields a single empty
        // id, which can never match, because empty saved ids are rejected below.
        val activeExperiments = newConfig.optString(StickyFeatureHandler.KEY_ACTIVE_EXPERIMENTS).split(";")
        val gameParameters = newConfig.optJSONObject("gameConfig")?.optJSONObject("parameters")

        // Feature keys are clikConfig*, gameConfig and fileConfig_*. Other keys are copied unless
        // they duplicate a gameConfig parameter. Example: with gameConfig.parameters holding
        // speed, the top-level keys speed and x produce only x in processedConfig.
        newConfig.keys().forEach { key ->
            if (!key.startsWith("clikConfig") && key != "gameConfig" && !key.startsWith("fileConfig_")) {
                Log.d(StickyFeatureHandler.TAG, "getAndHandleStickyData: $key is not a feature")
                if (gameParameters != null && gameParameters.has(key)) {
                    Log.d(
                        StickyFeatureHandler.TAG,
                        "getAndHandleStickyData: $key is not a feature but it is a parameter that we need to ignore."
                    )
                    return@forEach
                }
                runCatching { processedConfig.put(key, newConfig.get(key)) }
            } else {
                Log.d(StickyFeatureHandler.TAG, "getAndHandleStickyData: $key is a feature")
                // A feature key whose value is not a JSON object is dropped from processedConfig.
                val newFeature = newConfig.optJSONObject(key) ?: return@forEach
                val savedFeature = savedStickyFeatures.optJSONObject(key)
                val savedExperimentId = savedFeature?.optJSONObject("metadata")?.optString("experiment_id")
                // A saved sticky feature is kept only while its experiment is still listed as active
                if (savedFeature == null || savedExperimentId.isNullOrEmpty() || !activeExperiments.contains(savedExperimentId)) {
                    Log.d(
                        StickyFeatureHandler.TAG,
                        "getAndHandleStickyData: saved sticky $key not found or is not active, using new $key feature"
                    )
                    // Only a new feature whose metadata has Sticky set to true is stored for later
                    // runs.
                    if (newFeature.optJSONObject("metadata")?.optBoolean("Sticky") == true) {
                        Log.d(
                            StickyFeatureHandler.TAG,
                            "getAndHandleStickyData: new $key feature is marked as sticky, saving new $key feature"
                        )
                        stickyFeatures.put(key, newFeature)
                    }
                    processedConfig.put(key, newFeature)
                    return@forEach
                }
                Log.d(
                    StickyFeatureHandler.TAG,
                    "getAndHandleStickyData: saved sticky $key is still active, using and saving saved sticky $key"
                )
                // Example: a saved clikConfigA with experiment_id e1 and active experiments e1;e2
                // keeps the saved clikConfigA. With only e2 active, the new clikConfigA is used.
                runCatching {
                    stickyFeatures.put(key, savedFeature)
                    processedConfig.put(key, savedFeature)
                }
            }
        }

        // Saved features missing from the new config are carried over without checking whether
        // their experiment is still active.
        savedStickyFeatures.keys().forEach { key ->
            if (!processedConfig.has(key)) {
                Log.d(
                    StickyFeatureHandler.TAG,
                    "getAndHandleStickyData: saved feature $key found, but doesn't exist in new config, will use saved feature"
                )
                runCatching {
                    processedConfig.put(key, savedStickyFeatures.opt(key))
                    stickyFeatures.put(key, savedStickyFeatures.opt(key))
                }
            }
        }
        // The stored set is replaced rather than merged, so a saved feature that was not kept
        // above is forgotten.
        localStorage.setString(StickyFeatureHandler.KEY_STICKY_FEATURES, stickyFeatures.toString())

        // This callback runs on success and on failure alike; processedConfig is stored as the
        // last good config only when it loaded without error.
        loadAndParseConfig(processedConfig, false) { error ->
            if (error == null) {
                Log.d(logTag, "dumpLoadedFromConfig:: saving config as last good config.")
                localStorage.setString(KEY_LAST_GOOD_CONFIG_FIREBASE_CONFIG_WAS_LOADED_FROM, processedConfig.toString())
            }
            newConfigReady(error)
        }
    }

    /**
     * The clik, game and misc models are replaced before this returns, while featureConfigs keeps
     * its old value until the download succeeds. needReturn selects the failure path: true reports
     * the error directly, false falls back through cancelAndReset.
     */
    protected fun loadAndParseConfig(
        config: JSONObject,
        needReturn: Boolean,
        newConfigReady: (Analytics.RemoteConfigError?) -> Unit
    ) {
        Log.d(logTag, "loadAndParseConfig::")

        Log.d("RemoteConfigFactory", "createClikConfig:")
        val clikList = ArrayList<AnalyticsModel>()
        config.keys().forEach { key ->
            if (key.startsWith("clikConfig")) {
                clikList.add(AnalyticsModel(key, config.getJSONObject(key)))
            }
        }
        clikConfigs = clikList

        // A missing gameConfig yields an empty payload object, so gameConfig itself is never null
        // after this point.
        val gameConfigJson = if (config.has("gameConfig")) config.getJSONObject("gameConfig") else JSONObject()
        val newGameConfig = AnalyticsModel("gameConfig", gameConfigJson)
        gameConfig = newGameConfig

        val currentClikConfigs = clikConfigs
        Log.d("RemoteConfigFactory", "createMiscConfig:")
        val miscJson = JSONObject()
        // A key lands in misc only if it is absent from the merged clik payloads and the game
        // payload, is not gameConfig, and has neither the clikConfig nor the fileConfig_ prefix.
        config.keys().forEach { key ->
            if (currentClikConfigs != null && ModelJsonMerger.mergeJsonPayloads(currentClikConfigs)?.has(key) == true) {
                return@forEach
            }
            if (newGameConfig.payload?.has(key) == true || key == "gameConfig") {
                return@forEach
            }
            if (!key.startsWith("clikConfig") && !key.startsWith("fileConfig_")) {
                miscJson.put(key, config.get(key))
            }
        }
        miscConfig = AnalyticsModel("configMisc", miscJson)
        Log.d(logTag, "loadAndParseConfig:: clik, game and misc config parsed.")

        var errorOccured = false
        scope.launch {
            RemoteConfigFactory.createFileConfigs(
                config,
                appInfo.activity,
                localStorage,
                serviceMap.getService(TTPHttpConnectorFactory::class.java),
                scope
            ).onSuccess {
                featureConfigs = it
                Log.d(logTag, "loadAndParseConfig:: files downloaded successfully")
            }.onFailure {
                errorOccured = true
                Log.e(logTag, "loadAndParseConfig:: files failed to download because of $it")
            }

            Stopwatch.stopwatchInstance.stop(STOPWATCH_RC_PARSE_AND_DOWNLOAD)

            Log.d(logTag, "loadAndParseConfig:: files downloaded.")

            // If cancelAndClean cancelled the job during the download, this throws
            // CancellationException and no callback runs for the abandoned load.
            coroutineContext.ensureActive()

            if (!errorOccured) {
                // Only the success callback is switched to the main thread; both failure branches
                // call back from the IO coroutine.
                withContext(Dispatchers.Main) {
                    Log.d(
                        logTag,
                        "loadAndParseConfig:: final config ready: ${mergeAllConfigs()}"
                    )
                    logConfigFeatures()
                    newConfigReady(null)
                }
            } else {
                // cancelAndClean has already cleared every model here, so the logged merged config
                // is an empty object.
                if (needReturn) {
                    cancelAndClean()
                    Log.d(
                        logTag,
                        "loadAndParseConfig:: final config ready: ${mergeAllConfigs()}"
                    )
                    logConfigFeatures()
                    newConfigReady(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP)
                } else {
                    // cancelAndClean cancels this coroutine's own job, and the fallback load then
                    // runs in the new scope; the caller receives the error only after that
                    // fallback finishes.
                    cancelAndReset {
                        newConfigReady(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP)
                    }
                }
            }
        }
    }

    private fun logConfigFeatures() {
        Log.d(logTag, "**********CONFIG_FEATURES**********")
        clikConfigs?.forEach {
            Log.d(logTag, "firebaseRemoteConfigUpdated: final CLIK (${it.name}) params: ${it.payload}")
            Log.d(logTag, "firebaseRemoteConfigUpdated: final CLIK (${it.name}) meta: ${it.metadata}")
        }
        Log.d(logTag, "firebaseRemoteConfigUpdated: final GAME params: ${gameConfig?.payload}")
        Log.d(logTag, "firebaseRemoteConfigUpdated: final GAME meta: ${gameConfig?.metadata}")
        Log.d(logTag, "firebaseRemoteConfigUpdated: final MISC params: ${miscConfig?.payload}")
        Log.d(logTag, "firebaseRemoteConfigUpdated: final MISC meta: ${miscConfig?.metadata}")
        featureConfigs?.forEach {
            Log.d(logTag, "firebaseRemoteConfigUpdated: final ${it.name} params: ${it.payload}")
            Log.d(logTag, "firebaseRemoteConfigUpdated: final ${it.name} meta: ${it.metadata}")
        }
        Log.d(logTag, "**********CONFIG_FEATURES**********")
    }

    private fun cancelAndReset(callback: () -> Unit) {
        Log.e(logTag, "cancelAndReset::")

        cancelAndClean()

        loadDefaultOrDumped(callback)
    }

    /**
     * Sections are written clik, game, features (each under its own name as a shallow copy), then
     * misc, so on a key clash misc wins here, unlike getValue.
     */
    fun mergeAllConfigs(): JSONObject {
        val finalConfig = JSONObject()

        clikConfigs?.let { ModelJsonMerger.mergeJsonPayloads(it) }?.let { merged ->
            merged.keys().forEach { key -> finalConfig.put(key, merged[key]) }
        }

        gameConfig?.let { gConfig ->
            gConfig.payload?.let {
                it.keys().forEach { key ->
                    finalConfig.put(key, it[key])
                }
            }
        }

        featureConfigs?.let {
            it.forEach { fConfig ->
                val fConfigJson = JSONObject()
                fConfig.payload?.let { payload ->
                    payload.keys().forEach { key -> fConfigJson.put(key, payload.get(key)) }
                }
                finalConfig.put(fConfig.name, fConfigJson)
            }
        }

        miscConfig?.let { mConfig ->
            mConfig.payload?.let {
                it.keys().forEach { key ->
                    finalConfig.put(key, it[key])
                }
            }
        }

        return finalConfig
    }

    /**
     * The lists are concatenated without removing duplicates, so a key present in two models
     * appears twice.
     */
    fun getAllKeys(): List<String> {
        return clikConfigs?.let { ModelJsonMerger.mergeJsonPayloads(it) }
            ?.keys()?.asSequence()?.toList().orEmpty()
            .plus(gameConfig?.payload?.keys()?.asSequence()?.toList().orEmpty())
            .plus(miscConfig?.payload?.keys()?.asSequence()?.toList().orEmpty())
            .plus(featureConfigs?.map { it.name }.orEmpty())
    }

    /**
     * Each value is setting;setting_id. optString returns an empty string for a missing key, so NA
     * appears only when metadata is null; metadata holding only setting B gives B; with nothing
     * after the semicolon. Misc is never listed.
     */
    open fun getSettingsMap(): LinkedHashMap<String, String> {
        val settingsMap = LinkedHashMap<String, String>()

        clikConfigs?.forEach { settingsMap[it.name] = "${it.metadata?.optString("setting") ?: "NA"};${it.metadata?.optString("setting_id") ?: "NA"}" }
        // A placeholder entry is added when there are no clik models, so the map always has a clik
        // entry.
        if (clikConfigs.isNullOrEmpty()) settingsMap["clikConfig"] = "NA;NA"
        gameConfig?.let { settingsMap[it.name] = "${it.metadata?.optString("setting") ?: "NA"};${it.metadata?.optString("setting_id") ?: "NA"}" }
        featureConfigs?.forEach { settingsMap[it.name] = "${it.metadata?.optString("setting") ?: "NA"};${it.metadata?.optString("setting_id") ?: "NA"}" }

        return settingsMap
    }

    /**
     * These keys name the local-storage entry for the last good config and the timer measuring
     * parse and download.
     */
    private companion object {
        const val KEY_LAST_GOOD_CONFIG_FIREBASE_CONFIG_WAS_LOADED_FROM = "lastGoodConfigWasLoadedFromThisFirebaseConfig"
        const val STOPWATCH_RC_PARSE_AND_DOWNLOAD = "RCParseDownload"
    }
}
