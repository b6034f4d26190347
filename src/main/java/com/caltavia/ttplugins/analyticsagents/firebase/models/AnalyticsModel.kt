package com.caltavia.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

/**
 * One remote config part under its name. A feature ({"parameters": {...}, "metadata": {...}}) gives
 * its parameters as payload; any other object (misc values, downloaded file paths) is its own
 * payload, without "metadata".
 */
class AnalyticsModel(val name: String, source: JSONObject) {

    val metadata: JSONObject? = source.optJSONObject("metadata")

    val payload: JSONObject? = source.optJSONObject("parameters") ?: JSONObject(source.toString()).apply { remove("metadata") }

    /** What ModelJsonMerger merges: the payload. */
    val json: JSONObject? get() = payload

    /** The metadata of a downloaded file config (md5checksum). */
    val downloadInfo: JSONObject? get() = metadata

    /** Whether the part is sticky, and under which experiment. */
    fun stickyHash(): String = "${metadata?.optBoolean("Sticky") ?: false};${metadata?.optString("experiment_id") ?: "NA"}"
}
