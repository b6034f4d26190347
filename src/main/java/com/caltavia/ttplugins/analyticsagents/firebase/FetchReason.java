package com.caltavia.ttplugins.analyticsagents.firebase;

/**
 * Why remote config is fetched: the first load, a reload on a new session, or a mid-session fetch
 * of the watched keys (ordinals 0, 1, 2).
 */
public enum FetchReason {
    FRCFR_LOAD,
    FRCFR_RELOAD,
    FRCFR_MIDSESSION
}
