package com.caltavia.ttplugins.analyticsagents.firebase.models

/**
 * Names for sticky features: the local-storage key of the saved sticky features and the remote
 * config key of the active experiments (ids separated by ';').
 */
object StickyFeatureHandler {
    const val TAG = "StickyFeatureHandler"
    const val KEY_STICKY_FEATURES = "stickyFeatures"
    const val KEY_ACTIVE_EXPERIMENTS = "activeExperiments"
}
