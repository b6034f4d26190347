/*
 * Helpers that recognize CPE event names and parse a CPE config object into thresholds and day
 * windows, with windowFormat turning a parsed window back into the suffix used in event names.
 */
package com.caltavia.ttplugins.core.cpe

import org.json.JSONArray
import org.json.JSONObject

fun isCPEEvent(eventName: String): Boolean =
    eventName.startsWith("cumulative_arpu")
            || eventName.startsWith("reached_level")
            || eventName.startsWith("RV_watched_")
            || eventName.startsWith("Inter_watched_")
            || eventName.startsWith("Inter_RV_watched_")

/**
 * Returns null unless both lists parse to at least one entry.
 */
fun parseConfig(config: JSONObject?): CpeEventConfig? {
    if (config == null) return null

    val thresholds = parseThresholds(config.optJSONArray("thresholds")) ?: return null
    val windows = parseWindows(config.optJSONArray("windows"))

    return if (windows != null) {
        CpeEventConfig(
            thresholds = thresholds,
            windows = windows
        )
    } else null
}

fun parseThresholds(thresholds: JSONArray?): List<Int>? {
    val list = mutableListOf<Int>()
    if (thresholds == null) return null
    for (i in 0 until thresholds.length()) {
        // Entries that getInt rejects are skipped rather than failing the whole list.
        runCatching { list += thresholds.getInt(i) }
    }
    return list.takeIf { it.isNotEmpty() }
}

fun parseWindows(windows: JSONArray?): List<Int>? {
    val list = mutableListOf<Int>()
    if (windows == null) return null

    for (i in 0 until windows.length()) {
        runCatching {
            val value = windows.getString(i)

            // Only these two exact spellings map to -1, which windowFormat writes back as ltv.
            if (value == "LTV" || value == "ltv") {
                list += -1
            }

            // For example "D7" gives 7, while "7d" fails toInt and is skipped by runCatching.
            if (value.contains("D", ignoreCase = true)) {
                value.lowercase().removePrefix("d").toInt()
            } else {
                null
            }?.let {
                list += it
            }
        }
    }

    return list.takeIf { it.isNotEmpty() }
}

fun windowFormat(day: Int): String {
    return if (day == -1) "ltv" else "d${day}"
}
