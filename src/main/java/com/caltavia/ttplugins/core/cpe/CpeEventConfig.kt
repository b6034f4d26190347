package com.caltavia.ttplugins.core.cpe

/**
 * One milestone kind of additionalConfig.cpe_configs: its thresholds, and its windows in days
 * since install (-1 for the lifetime).
 */
data class CpeEventConfig(val thresholds: List<Int>, val windows: List<Int>)
