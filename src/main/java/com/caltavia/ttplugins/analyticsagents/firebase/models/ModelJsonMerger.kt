package com.caltavia.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

/**
 * Merges json payload from all analytics models into a single JSONObject
 */
fun List<AnalyticsModel>.mergeJsonPayloads(): JSONObject? {

    // Create merged json
    return this
        .mapNotNull { it.json }
        .fold(JSONObject()) { mergedJson, jsonToMerge ->

            // Insert all keys from json into merged json
            jsonToMerge.keys().forEach { key ->
                mergedJson.put(key, jsonToMerge.get(key))
            }

            // Later models win on duplicate keys because put overwrites; if nothing merged, takeIf
            // yields null instead of an empty object.
            return@fold mergedJson
        }
        .takeIf { it.length() > 0 }
}

object ModelJsonMerger {
    fun mergeJsonPayloads(models: List<AnalyticsModel>): JSONObject? = models.mergeJsonPayloads()

    fun jsonMergeMultiple(models: List<AnalyticsModel>): JSONObject? = models.mergeJsonPayloads()
}
