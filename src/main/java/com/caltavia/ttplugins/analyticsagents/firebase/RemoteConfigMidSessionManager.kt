/*
 * Restricts remote config handling to a list of watched keys for mid-session updates, building on
 * RemoteConfigDataManager. manageNewConfig copies the watched keys found in a new config into a
 * fresh object and passes it to the inherited loadAndParseConfig. getSettingsMap filters the
 * inherited settings down to the same keys. A key must be in watchedKeys before a config arrives
 * for its value to be used.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import org.json.JSONObject

internal class RemoteConfigMidSessionManager(
        /** The appInfo object. */
        appInfo: TTPAppInfo,
        /** The localStorage object. */
        localStorage: TTPLocalStorage,
        /** The serviceMap to retrieve services. */
        serviceMap: TTPServiceManager.ServiceMap
) : RemoteConfigDataManager(appInfo, localStorage, serviceMap) {

    /** logTag for logging */
    override val logTag = "RemoteConfigMidSessionDataManager"

    /** Keys whose values are taken from a mid-session config. */
    val watchedKeys: ArrayList<String> =  ArrayList()

    override fun manageNewConfig(newConfig: JSONObject, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(logTag, "manageNewConfig:: newConfig: $newConfig")
        Stopwatch.stopwatchInstance.start("RCParseDownload")
        val midSessionJson = JSONObject()
        // Watched keys missing from the new config are skipped. For example, if watchedKeys is [a,
        // b] and the config has only a, the result is {a}. An empty watchedKeys list passes on an
        // empty object.
        for (key in watchedKeys) {
            if (newConfig.has(key)) {
                midSessionJson.put(key, newConfig.get(key))
            }
        }
        // Only the watched keys of the new config are parsed.
        loadAndParseConfig(midSessionJson, false, newConfigReady)
    }

    override fun getSettingsMap(): LinkedHashMap<String, String> {
        // The LinkedHashMap keeps the order of watchedKeys, not the order of the parent map.
        val settings = LinkedHashMap<String,String>()
        val configMap = super.getSettingsMap()
        for (key in watchedKeys) {
            if (configMap.containsKey(key)) {
                // The empty-string fallback applies only when the parent map holds the key with a
                // null value.
                settings[key] = configMap[key] ?: ""
            }
        }
        return settings
    }
}
