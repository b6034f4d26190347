/*
 * Holds process-wide static configuration for Firebase event handling. Fixed sets of country codes
 * and event names are built once at class load. Beside them sit mutable flags, an Analytics
 * reference and an override list, which any caller can reassign. Matching against the sets is
 * exact and case-sensitive, since they are plain HashSets of strings, and final fixes only each
 * set reference, not its contents.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Process-wide static state; the sets are filled at class load, while the flags, analytics and
 * eventsOverride are mutable and unsynchronized.
 */
public final class FirebaseConfigSets {

    /**
     * Every code here is also in extendedGeoCountryCodes.
     */
    public static final HashSet<String> geoCountryCodes = new HashSet<String>(
            Arrays.asList("US", "MK", "IL")
    );
    /**
     * Seventeen two-letter codes; the three in geoCountryCodes come first, followed by fourteen
     * more.
     */
    public static final HashSet<String> extendedGeoCountryCodes = new HashSet<String>(
            Arrays.asList("US", "MK", "IL", "GB", "DE", "FR", "CA", "AU", "BR", "JP", "SA", "MX", "RU", "KR", "IT",
                    "ES", "PL")
    );

    /**
     * All three flags start as true, so until something assigns them, both geo checks count as
     * complying and filtering by geo is on.
     */
    public static boolean geoCodeComplies = true;
    public static boolean extendedGeoCodeComplies = true;
    public static boolean filterNonClikEventsByGeo = true;

    /**
     * Shared static reference that stays null until some caller assigns it.
     */
    public static Analytics analytics;
    /**
     * The event names always allowed, null until assigned.
     */
    public static ArrayList<String> eventsOverride;

    /**
     * Twenty-four gameplay, ad and remote-config event names. All three entries of adEventNames
     * also appear here.
     */
    public static final HashSet<String> analyticsEventNames = new HashSet<String>(
            Arrays.asList(
                    "adLoadedResponseInfo", "adRequest",
                    "adIsReady", "gameAdLocation",
                    "adDisplayTime", "PopUpManagerBuildConfig",
                    "abTest", "firebaseRemoteConfigError",
                    "firebaseTimeoutReached", "rateUsPopup",
                    "rateUsButton", "missionFailed",
                    "missionStarted", "missionAbandoned",
                    "miniLevelStarted", "miniLevelCompleted",
                    "miniLevelFailed", "rvOffer",
                    "shopEntered", "tutorialStep",
                    "loadingTime", "gamePopup",
                    "virtualCurrencyTransaction", "virtualCurrencyDelta"
            )
    );
    /**
     * A three-name subset of analyticsEventNames.
     */
    public static final HashSet<String> adEventNames = new HashSet<String>(
            Arrays.asList(
                    "adRequest", "adIsReady",
                    "gameAdLocation"
            )
    );
    /**
     * Twenty-four names that share none with analyticsEventNames. Besides open-ad events, the set
     * also holds remote-config, debug, purchase and ad-timing names.
     */
    public static final HashSet<String> openAdsEventNames = new HashSet<String>(
            Arrays.asList(
                    "handleCachingCalled",
                    "openAdsWillNotShow",
                    "openAdsOnResume",
                    "openAdsOnStart",
                    "cacheAdCalled",
                    "adShowFailed",
                    "openAdsLoadAd",
                    "openAdsReachedTimeout",
                    "firebaseRemoteConfigRequest",
                    "firebaseReceivedConfigLocal",
                    "firebaseReceivedConfigFirebase",
                    "firebaseRemoteConfigTiming",
                    "firebaseReceivedConfigEmpty",
                    "firebaseReceivedConfigDiff",
                    "ttpDebugFailedToInitTracking",
                    "ttpDebugAFLogEventFailed",
                    "serverAttributionNotFound",
                    "ttpDebugUnityServicesFailed",
                    "purchaseReported",
                    "firebaseRemoteConfig_debug",
                    "admobKeywordUpdate",
                    "firebaseRemoteConfigTimings",
                    "interstitialAdTiming",
                    "rvAdTiming"
            )
    );
}
