/*
 * Fires one-time CPE events when a reported metric (ARPU in cents, level, or ad watch counts)
 * reaches a configured threshold within a configured day window since install. Each setter hands
 * its value, its parsed CpeEventConfig and a name generator to logCPEEvent, which tries every
 * reached threshold against every currently open window and builds names such as
 * reached_level_10_d3. An event is sent to the MMP and to Firebase analytics only if local storage
 * has no true flag under its name, and the flag is set afterwards, so each name fires at most once
 * per stored state. Configs are read once at construction; services arrive later through a setup
 * listener.
 */
package com.caltavia.ttplugins.core.cpe

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPGameTimeManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.CpeEventManager
import org.json.JSONObject

class TTPCpeEventManager(serviceMap: TTPServiceManager.ServiceMap) : CpeEventManager {

    companion object {
        const val TAG = "TTPCpeEventManager"

        /**
         * One day in milliseconds, used to turn time since install into 1-based day windows.
         */
        const val DAY_MILLIS = 1000 * 60 * 60 * 24L
    }

    /**
     * Null until the setup listener runs; meanwhile the sent check reads false and the sends and
     * flag writes are skipped, so nothing is marked as sent.
     */
    private var localStorage: TTPLocalStorage? = null
    private var mmp: AppsFlyer? = null
    private var gameTimeManager: TTPGameTimeManager? = null
    private var analytics: Analytics? = null

    /**
     * Each generator's name prefix matches one prefix checked by isCPEEvent; the tag is only used
     * in log output.
     */
    private val arpuCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String =
            "cumulative_arpu_${threshold}_${windowFormat(window)}"

        override fun getEventTag(): String = "arpu"
    }
    private val levelCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String =
            "reached_level_${threshold}_${windowFormat(window)}"

        override fun getEventTag(): String = "level"
    }
    private val rvWatchedCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String =
            "RV_watched_${threshold}_${windowFormat(window)}"

        override fun getEventTag(): String = "rvWatched"
    }
    private val interWatchedCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String =
            "Inter_watched_${threshold}_${windowFormat(window)}"

        override fun getEventTag(): String = "interWatched"
    }
    private val interRvWatchedCpeEventNameGenerator: CPEEventNameGenerator = object : CPEEventNameGenerator {
        override fun getEventName(threshold: Int, window: Int): String =
            "Inter_RV_watched_${threshold}_${windowFormat(window)}"

        override fun getEventTag(): String = "interRvWatched"
    }

    /**
     * Null when the section is missing or fails parseConfig, in which case the matching setter
     * only logs an error.
     */
    private var arpuConfig: CpeEventConfig? = null
    private var levelConfig: CpeEventConfig? = null
    private var rvWatchedConfig: CpeEventConfig? = null
    private var interWatchedConfig: CpeEventConfig? = null
    private var interRvWatchedConfig: CpeEventConfig? = null

    init {
        // Services are filled in whenever the service manager reports setup, replacing any earlier
        // references.
        serviceMap.getService(TTPServiceManager::class.java).addSetupListener { newServiceMap ->
            localStorage = newServiceMap.getService(TTPLocalStorage::class.java)
            gameTimeManager = newServiceMap.getService(TTPGameTimeManager::class.java)
            mmp = newServiceMap.getService(AppsFlyer::class.java)
            analytics = newServiceMap.getService(Analytics::class.java)
        }
        // Parsed only here, so the five configs keep these values for the manager's lifetime.
        serviceMap.getService(TTPConfiguration::class.java)
            .getConfiguration("additionalConfig")
            .optJSONObject("cpe_configs")?.let {
                arpuConfig = parseConfig(it.optJSONObject("arpu"))
                levelConfig = parseConfig(it.optJSONObject("level"))
                rvWatchedConfig = parseConfig(it.optJSONObject("rvWatched"))
                interWatchedConfig = parseConfig(it.optJSONObject("interWatched"))
                interRvWatchedConfig = parseConfig(it.optJSONObject("interRvWatched"))
            }
    }

    private fun eventAlreadySent(eventName: String): Boolean {
        return localStorage?.getBoolean(eventName, false) ?: false
    }

    /**
     * Day 1 covers the first 24 hours since install; for example 30 hours gives 30 / 24 + 1 = 2.
     * Used only for logging.
     */
    private fun getCurrentTimeWindow(): Int {
        return ((gameTimeManager?.millisSinceInstall() ?: 0L) / DAY_MILLIS + 1).toInt()
    }

    /**
     * Window -1 is always open, window 0 is open during the first 24 hours, and window N is open
     * while the current day is at most N; for example at 30 hours (day 2) window d3 is open and d1
     * is closed.
     */
    private fun isInside(window: Int): Boolean {
        if (window == -1) return true

        // Without a time manager the time counts as 0, which falls in day 1 and inside window 0.
        val millisSinceInstall = (gameTimeManager?.millisSinceInstall() ?: 0L)

        if (window == 0 &&
            millisSinceInstall <= DAY_MILLIS
        ) {
            return true
        }

        val currentTimeWindow = (millisSinceInstall / DAY_MILLIS + 1).toInt()

        return window >= currentTimeWindow
    }


    /**
     * Example: thresholds [100, 500] and windows [1, -1] with value 250 at 30 hours: only
     * threshold 100 matches, window 1 is closed on day 2, so only the ltv event for 100 is
     * attempted.
     */
    private fun logCPEEvent(
        eventConfig: CpeEventConfig?,
        value: Int,
        nameGenerator: CPEEventNameGenerator
    ) {
        if (eventConfig == null) return

        Log.d(
            TAG,
            "logCPEEvent: try log event: ${nameGenerator.getEventTag()}; value:$value;" +
                " event windows: ${eventConfig.windows}; event thresholds: ${eventConfig.thresholds}; " +
                "current timeframe: ${getCurrentTimeWindow()}"
        )

        // for every threshold reached by value, log the event for each window
        // that the current time since install falls into
        for (threshold in eventConfig.thresholds) {
            if (value >= threshold) {
                Log.d(TAG, "logCPEEvent: threshold match for: $threshold")

                for (window in eventConfig.windows) {
                    if (isInside(window)) {
                        Log.d(TAG, "logCPEEvent: threshold = $threshold, window match for: $window")

                        val eventName = nameGenerator.getEventName(
                            threshold = threshold,
                            window = window
                        )
                        logCpeEventIfNotLoggedYet(eventName)
                    }
                }
            }
        }
    }

    /**
     * The event name itself is the storage key, so a name logged once is skipped in later calls
     * even after the value changes.
     */
    private fun logCpeEventIfNotLoggedYet(eventName: String) {
        if (!eventAlreadySent(eventName)) {
            Log.d(TAG, "logCPEEvent: logging CPE event: $eventName")
            mmp?.logCpeEvent(eventName)
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, eventName, JSONObject(), false)
            // Written after both send calls have been made.
            localStorage?.setBoolean(eventName, true)
        } else {
            Log.w(TAG, "logCPEEvent: event $eventName already logged.")
        }
    }

    /**
     * Values below every threshold log nothing; repeated calls with the same value only find names
     * that were already sent.
     */
    override fun setArpu(arpuInCents: Int) {
        Log.d(TAG, "setArpu: $arpuInCents")
        arpuConfig?.let {
            logCPEEvent(eventConfig = it, value = arpuInCents, nameGenerator = arpuCpeEventNameGenerator)
        } ?: Log.e(TAG, "setArpu: arpu event not configured!")
    }

    override fun setLevel(level: Int) {
        Log.d(TAG, "setLevel: $level")
        levelConfig?.let {
            logCPEEvent(eventConfig = it, value = level, nameGenerator = levelCpeEventNameGenerator)
        } ?: Log.e(TAG, "setLevel: level event not configured!")
    }

    override fun setRvWatchedCount(rvWatchCount: Int) {
        Log.d(TAG, "setRvWatchedCount: $rvWatchCount")

        rvWatchedConfig?.let {
            logCPEEvent(
                eventConfig = it,
                value = rvWatchCount,
                nameGenerator = rvWatchedCpeEventNameGenerator
            )
        } ?: Log.e(TAG, "setRvWatchedCount: RV_watched event not configured!")

    }

    override fun setInterWatchedCount(interWatchCount: Int) {
        Log.d(TAG, "setInterWatchedCount: $interWatchCount")

        interWatchedConfig?.let {
            logCPEEvent(
                eventConfig = it,
                value = interWatchCount,
                nameGenerator = interWatchedCpeEventNameGenerator
            )
        } ?: Log.e(TAG, "setInterWatchedCount: Inter_watched event not configured!")
    }

    override fun setInterRvWatchedCount(interRvWatchCount: Int) {
        Log.d(TAG, "setInterRvWatchedCount: $interRvWatchCount")

        interRvWatchedConfig?.let {
            logCPEEvent(
                eventConfig = it,
                value = interRvWatchCount,
                nameGenerator = interRvWatchedCpeEventNameGenerator
            )
        } ?: Log.e(TAG, "setInterRvWatchedCount: Inter_RV_watched event not configured!")

    }

    /**
     * Maps a threshold and window to the event name and supplies a short tag for logs.
     */
    private interface CPEEventNameGenerator {

        fun getEventName(threshold: Int, window: Int): String

        fun getEventTag(): String
    }
}
