package com.caltavia.ttplugins.core.stopwatch

import android.util.Log

import java.util.HashMap

/**
 * Stopwatch is a wrapper for simple time measurements in Android development.
 *
 * Measuring the time of an app event usually looks something like
 *
 * ```java
 * long timeStart = System.currentTimeMillis();
 * ...
 * long timeEnd = System.currentTimeMillis();
 *
 * long result = timeEnd - timeStart;
 *
 * Log.d("TimeMeasure", "Process jokes took " + result + "ms");
 * ```
 *
 * This does the job, but measuring several operations at the same time needs even more
 * variables. That's where Stopwatch comes in.
 *
 * With Stopwatch you have complete control of start, end and logging of time measurements.
 *
 * Simple usage:
 *
 * ```java
 * Stopwatch.Companion.getStopwatchInstance().start("test_stopwatch");
 * ...
 * Stopwatch.Companion.getStopwatchInstance().stop("test_stopwatch");
 * ```
 *
 * and your time has been logged, and saved for later retrieval by the id used to start it,
 * "test_stopwatch".
 *
 * A process that goes through multiple states can be measured with lap():
 *
 * ```java
 * Stopwatch.Companion.getStopwatchInstance().start("test_stopwatch_laps");
 * ...
 * Stopwatch.Companion.getStopwatchInstance().lap("test_stopwatch_laps", "lap_name");
 * ...
 * Stopwatch.Companion.getStopwatchInstance().lap("test_stopwatch_laps", "lap_name2");
 * ...
 * Stopwatch.Companion.getStopwatchInstance().stop("test_stopwatch_laps");
 * ```
 */
class Stopwatch private constructor() {

    /**
     * Start times in epoch milliseconds, keyed by id. An entry is removed when its stopwatch is
     * stopped.
     */
    private val running: HashMap<String, Long> = HashMap()
    /**
     * Finished results are never removed, so an id can be used only once per instance.
     */
    private val done: HashMap<String, StopwatchResult> = HashMap()


    /**
     * Retrieve a measured time
     *
     * @param id is the id of the measured Stopwatch
     * @return StopwatchResult of the stopwatch or null if stopwatch with id wasn't found
     */
    fun getFinished(id: String): StopwatchResult? {
        if (!done.containsKey(id)) {
            Log.e(TAG, "getFinished:: stopwatch with id = \"$id\" not found.")
            return null
        }

        return done[id]
    }


    /**
     * Start lap function
     *
     * @param id is the id of the measured Stopwatch
     * @param lap is the tag of the measured lap
     * @return StopwatchResult of the stopwatch and lap
     */
    fun lap(id: String, lap: String): StopwatchResult? {
        if (!running.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" not started.")
            return null
        }
        if (done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already finished.")
            return null
        }
        val startTime = running[id] ?: return null
        // Lap results are not stored and always measure from the start, not from the previous lap.
        // For example, start at 1000, lap at 1500 gives 500ms, and a later lap at 2200 gives
        // 1200ms.
        return StopwatchResult(
            startTime,
            System.currentTimeMillis(),
            id,
            lap
        )
    }

    /**
     * Start stopwatch function
     *
     * @param id is metadata value of the stop watch have to be saved
     */
    fun start(id: String) {
        // An id is rejected while it runs and also after it has finished, so results in done are
        // never overwritten.
        if (running.containsKey(id) || done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already exists.")
            return
        }
        running[id] = System.currentTimeMillis()
    }

    /**
     * Stop stopwatch function
     *
     * @param id is metadata value of the stop watch have to be process
     * @return StopwatchResult of the stopwatch
     */
    fun stop(id: String): StopwatchResult? {
        if (!running.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" not started.")
            return null
        }
        if (done.containsKey(id)) {
            Log.e(TAG, "Start:: stopwatch with id = \"$id\" already finished.")
            return null
        }

        val startTime = running[id] ?: return null
        // Building the result logs the measured time through its init block.
        done[id] = StopwatchResult(startTime, System.currentTimeMillis(), id)
        running.remove(id)

        return done[id]
    }

    companion object {

        @Volatile
        private var instance: Stopwatch? = null

        /**
         * Return a shared instance
         *
         * @return a shared instance
         */
        val stopwatchInstance: Stopwatch
            get() {
                // Double-checked locking. The volatile field makes a fully built instance visible
                // to other threads, and the local copy avoids a second volatile read.
                var localInstance = instance
                if (localInstance == null) {
                    synchronized(this) {
                        localInstance = instance
                        if (localInstance == null) {
                            instance = Stopwatch()
                            localInstance = instance
                        }
                    }
                }

                return localInstance!!
            }

        const val TAG = "Stopwatch"
    }

    /// THE RESULT CLASS
    class StopwatchResult(val startTime: Long, val endTime: Long, stopwatchTag: String, lap: String? = null) {

        fun inMillis(): Long = endTime - startTime

        /**
         * Integer division truncates: 59999ms is 59 seconds and 0 minutes.
         */
        fun inSeconds(): Long = inMillis() / 1000

        fun inMinutes(): Long = inSeconds() / 60

        fun inHours(): Long = inMinutes() / 60

        /**
         * Runs after startTime and endTime are assigned, so inMillis() is valid here. Laps log
         * too.
         */
        init {
            if (lap == null) {
                Log.d(TAG, "StopwatchResult:: \"" + stopwatchTag + "\"; measured " + inMillis() + "ms")
            } else {
                Log.d(TAG, "StopwatchResult:: \"" + stopwatchTag + "\" lap \"" + lap + "\"; stopwatch measured " + inMillis() + "ms")
            }
        }
    }

}
