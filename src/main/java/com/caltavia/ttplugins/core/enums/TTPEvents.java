/*
 * Defines analytics event names as string constants grouped by feature in nested classes, plus
 * allEvents, a set of recognized names built once when the class loads. The set is filled from its
 * own string literals, not from the constants, so the two lists are kept in step by hand. Adding
 * or renaming a constant changes nothing in allEvents until the matching literal is edited too.
 * Lookups in the set are exact and case-sensitive, and the names mix camel case, snake case and
 * space-separated words, so callers must pass each value exactly as spelled.
 */
package com.caltavia.ttplugins.core.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TTPEvents {
    /**
     * Assigned in the static initializer, which completes before any code can read the field, so
     * readers never see it null.
     */
    public static final Set<String>  allEvents;

    static {
        // Arrays.asList wraps the literal array and the HashSet copies its entries. A repeated
        // literal would be stored once, so the set size can be below the literal count. The
        // literals follow roughly the order of the nested classes below, which helps when
        // comparing the two lists entry by entry.
        allEvents = new HashSet<>(Arrays.asList( new String[] {
                "adShow",
                "adRequest",
                "adClosed",
                "adIsReady",
                "adDisplayTime",
                "gameAdLocation",
                "adLoadedResponseInfo",
                "forwardConsentMode",
                "uiInteraction",
                "adShowFailed",
                "admobKeywordUpdate",
                "ad_impression",
                "appsFlyerAttribution",
                "ttpDebugFailedToInitTracking",
                "ttpDebugAFLogEventFailed",
                "serverAttributionNotFound",
                "Banner Ad Impression",
                "Banner Ad Click",
                "Banner Ad Request",
                "debugViewNull",
                "transaction",
                "receiptStatus",
                "reportValidPurchase",
                "Cross Promotion Ad Request",
                "Cross Promotion Ad Impression",
                "Cross Promotion Ad Is Ready",
                "Cross Promotion Ad Click",
                "firebaseReceivedConfigEmpty",
                "firebaseInstallation",
                "firebaseRemoteConfigTiming",
                "firebaseTimeoutReached",
                "firebaseReceivedConfigDiff",
                "firebaseReceivedConfigLocal",
                "firebaseReceivedConfigFirebase",
                "firebaseRemoteConfigRequest",
                "firebaseRemoteConfigError",
                "custom_ad_impression",
                "ttpConsentTcfString",
                "firebaseRemoteConfigTimings",
                "abTest",
                "ttplugins_initialized",
                "onStop",
                "ApplicationInstalled",
                "game_started",
                "firebaseRemoteConfig",
                "firebaseRemoteConfig_clok",
                "firebaseRemoteConfig_debug",
                "user_ad_revenue",
                "ttpPushNotificationEntry",
                "fakeImpression",
                "Interstitial Ad Request",
                "Interstitial Ad Is Ready",
                "Interstitial Ad Impression",
                "Interstitial Ad Click",
                "interstitialAdTiming",
                "PopUpManagerBuildConfig",
                "ageGate",
                "consentUrlIsNull",
                "displayConsentForm",
                "setConsent",
                "ttpUmpConsentForm",
                "clDumpLoadConsentFormFailure",
                "TT Stand Usage / Duration",
                "Promotion Page Ad Unit Click",
                "Promotion Page Ad Unit View",
                "rvInterPopupShown",
                "Rewarded Interstitials View",
                "Rewarded Interstitials Reward Achieved",
                "Rewarded Interstitials Complete View",
                "Rewarded Interstitials Ad Is Ready",
                "Rewarded Ads Ad Is Ready",
                "Rewarded Ads View",
                "Rewarded Ads Reward Achieved",
                "Rewarded Ads Complete View",
                "rvAdTiming",
                "openAdsOnStart",
                "openAdsOnResume",
                "openAdsLoadAd",
                "openAdsReachedTimeout",
                "handleCachingCalled",
                "cacheAdCalled",
                "openAdsWillNotShow",
                "OpenAds Ad Impression",
                "tutorialStep",
                "loadingTime",
                "gamePopup",
                "saveState",
                "saveStateError",
                "forceUpdateResponse",
                "forceUpdatePopup",
                "gameSessionStarted",
                "virtualCurrencyTransaction",
                "virtualCurrencyDelta",
                "mainScreen",
                "excludeFromABTest",
                "levelUp",
                "missionStarted",
                "missionCompleted",
                "missionAbandoned",
                "missionFailed",
                "miniLevelStarted",
                "miniLevelCompleted",
                "miniLevelFailed",
                "blendedObjectOnScreen",
                "blendedObjectOffScreen",
                "subscriptionStarted",
                "rateUsButton",
                "rateUsPopup",
                "ttpDebugUnityServicesFailed",
                "shopEntered",
                "rvOffer",
                "iapTransaction",
                "userRestoredFromGame"
        }));
    }

    /**
     * AD_IMPRESSION here is ad_impression, a different string from the AD_IMPRESSION fields of
     * Banners, CrossPromotion, Interstitial and OpenAds.
     */
    public static class AdEvents {
        public static final String AD_SHOW = "adShow";
        public static final String AD_REQUEST = "adRequest";
        public static final String AD_CLOSED = "adClosed";
        public static final String AD_IS_READY = "adIsReady";
        public static final String AD_DISPLAY_TIME = "adDisplayTime";
        public static final String GAME_AD_LOCATION = "gameAdLocation";
        public static final String AD_LOADED_RESPONSE_INFO = "adLoadedResponseInfo";
        public static final String FORWARD_CONSENT_MODE = "forwardConsentMode";
        public static final String UI_INTERACTION = "uiInteraction";
        public static final String AD_SHOW_FAILED = "adShowFailed";
        public static final String ADMOB_KEYWORD_UPDATE = "admobKeywordUpdate";
        public static final String AD_IMPRESSION = "ad_impression";
    }

    /**
     * Two of these values carry the ttpDebug prefix also used by Unity.UNITY_SERVICES_FAILED for
     * failure reports.
     */
    public static class AppsFlyer {
        public static final String ATTRIBUTION = "appsFlyerAttribution";
        public static final String DEBUG_FAILED_INIT_TRACKING = "ttpDebugFailedToInitTracking";
        public static final String DEBUG_LOG_EVENT_FAILED = "ttpDebugAFLogEventFailed";
        public static final String MMP_SERVER_ATTRIBUTION_NOT_FOUND = "serverAttributionNotFound";
    }

    /**
     * Banner events use title-case, space-separated names, while DEBUG_VIEW_NULL in the same group
     * is camel case.
     */
    public static class Banners {
        public static final String AD_IMPRESSION = "Banner Ad Impression";
        public static final String AD_CLICK = "Banner Ad Click";
        public static final String AD_REQUEST = "Banner Ad Request";
        public static final String DEBUG_VIEW_NULL = "debugViewNull";
    }

    public static class Billing {
        /**
         * The value is the bare word transaction; Unity.IAP_TRANSACTION is a separate event,
         * iapTransaction.
         */
        public static final String TRANSACTION = "transaction";
        public static final String RECEIPT_STATUS = "receiptStatus";
        public static final String REPORT_VALID_PURCHASE = "reportValidPurchase";
        public static final String PURCHASE_REPORTED = "purchaseReported";
    }

    public static class CrossPromotion {
        public static final String AD_REQUEST = "Cross Promotion Ad Request";
        public static final String AD_IMPRESSION = "Cross Promotion Ad Impression";
        public static final String AD_IS_READY = "Cross Promotion Ad Is Ready";
        public static final String AD_CLICK = "Cross Promotion Ad Click";
    }

    /**
     * FIREBASE_CUSTOM_AD_IMPRESSION is custom_ad_impression, distinct from AdEvents.AD_IMPRESSION.
     */
    public static class Firebase {
        public static final String RECEIVED_CONFIG_EMPTY = "firebaseReceivedConfigEmpty";
        public static final String INSTALLATION = "firebaseInstallation";
        public static final String REMOTE_CONFIG_TIMING = "firebaseRemoteConfigTiming";
        public static final String TIMEOUT_REACHED = "firebaseTimeoutReached";
        public static final String RECEIVED_CONFIG_DIFF = "firebaseReceivedConfigDiff";
        public static final String RECEIVED_CONFIG_LOCAL = "firebaseReceivedConfigLocal";
        public static final String RECEIVED_CONFIG_FIREBASE = "firebaseReceivedConfigFirebase";
        public static final String REMOTE_CONFIG_REQUEST = "firebaseRemoteConfigRequest";
        public static final String REMOTE_CONFIG_ERROR = "firebaseRemoteConfigError";
        public static final String FIREBASE_CUSTOM_AD_IMPRESSION = "custom_ad_impression";
        public static final String FIREBASE_CONSENT_TCFS_STRING = "ttpConsentTcfString";
        /**
         * REMOTE_CONFIG_TIMING and REMOTE_CONFIG_TIMINGS differ only by a trailing s and are two
         * separate events.
         */
        public static final String REMOTE_CONFIG_TIMINGS = "firebaseRemoteConfigTimings";
    }

    public static class General {
        public static final String AB_TEST = "abTest";
        public static final String TTP_INITIALIZED = "ttplugins_initialized";
        public static final String ON_STOP = "onStop";
        public static final String APPLICATION_INSTALLED = "ApplicationInstalled";
        public static final String GAME_STARTED = "game_started";
        /**
         * These firebaseRemoteConfig events sit in General rather than in Firebase. They share the
         * firebaseRemoteConfig stem, with the suffixes _clok and _debug.
         */
        public static final String FIREBASE_REMOTE_CONFIG = "firebaseRemoteConfig";
        public static final String FIREBASE_REMOTE_CONFIG_CLOK = "firebaseRemoteConfig_clok";
        public static final String FIREBASE_REMOTE_CONFIG_DEBUG = "firebaseRemoteConfig_debug";
        public static final String USER_AD_REVENUE = "user_ad_revenue";
        public static final String PUSH_NOTIFICATION_ENTRY = "ttpPushNotificationEntry";
    }

    /**
     * FAKE_IMPRESSION and AD_TIMING are camel case, while the other interstitial events are title
     * case with spaces.
     */
    public static class Interstitial {
        public static final String FAKE_IMPRESSION = "fakeImpression";
        public static final String AD_REQUEST = "Interstitial Ad Request";
        public static final String AD_IS_READY = "Interstitial Ad Is Ready";
        public static final String AD_IMPRESSION = "Interstitial Ad Impression";
        public static final String AD_CLICK = "Interstitial Ad Click";
        public static final String AD_TIMING = "interstitialAdTiming";
    }

    public static class PopupMgr {
        public static final String BUILD_CONFIG = "PopUpManagerBuildConfig";
    }

    public static class PrivacySettings {
        public static final String AGE_GATE = "ageGate";
        public static final String CONSENT_URL_IS_NULL = "consentUrlIsNull";
        public static final String DISPLAY_CONSENT_FORM = "displayConsentForm";
        public static final String SET_CONSENT = "setConsent";
        public static final String UMP_CONSENT = "ttpUmpConsentForm";
        public static final String UMP_CONSENT_LOAD_FORM_ERROR = "clDumpLoadConsentFormFailure";
    }

    public static class Promotion {
        /**
         * The value contains spaces and a slash but is still one event name, matched as a whole
         * string.
         */
        public static final String PAGE_USAGE = "TT Stand Usage / Duration";
        public static final String AD_UNIT_CLICK = "Promotion Page Ad Unit Click";
        public static final String AD_UNIT_VIEW = "Promotion Page Ad Unit View";
    }

    /**
     * RewardedInter and RewardedAd use parallel names (View, Reward Achieved, Complete View, Ad Is
     * Ready), told apart only by the Rewarded Interstitials or Rewarded Ads prefix.
     */
    public static class RewardedInter {
        public static final String POPUP_SHOWN = "rvInterPopupShown";
        public static final String VIEW = "Rewarded Interstitials View";
        public static final String REWARD_ACHIEVED = "Rewarded Interstitials Reward Achieved";
        public static final String COMPLETE_VIEW = "Rewarded Interstitials Complete View";
        public static final String AD_IS_READY = "Rewarded Interstitials Ad Is Ready";
    }

    public static class RewardedAd {
        public static final String AD_IS_READY = "Rewarded Ads Ad Is Ready";
        public static final String VIEW = "Rewarded Ads View";
        public static final String REWARD_ACHIEVED = "Rewarded Ads Reward Achieved";
        public static final String COMPLETE_VIEW = "Rewarded Ads Complete View";
        public static final String AD_TIMING = "rvAdTiming";
    }

    /**
     * Most open-ad events are camel case with an openAds prefix. HANDLE_CACHING_CALLED and
     * CACHE_AD_CALLED have no prefix, and AD_IMPRESSION is title case.
     */
    public static class OpenAds {
        public static final String ON_START = "openAdsOnStart";
        public static final String ON_RESUME = "openAdsOnResume";
        public static final String LOAD_AD = "openAdsLoadAd";
        public static final String REACHED_TIMEOUT = "openAdsReachedTimeout";
        public static final String HANDLE_CACHING_CALLED = "handleCachingCalled";
        public static final String CACHE_AD_CALLED = "cacheAdCalled";
        public static final String WILL_NOT_SHOW = "openAdsWillNotShow";
        public static final String AD_IMPRESSION = "OpenAds Ad Impression";
    }

    /**
     * BLENDED_OBJECT_OFF_SCREEN is declared before ON_SCREEN here but comes after it in allEvents,
     * which makes no difference to a set.
     */
    public static class Unity {
        public static final String TUTORIAL_STEP = "tutorialStep";
        public static final String LOADING_TIME = "loadingTime";
        public static final String GAME_POPUP = "gamePopup";
        public static final String SAVE_STATE = "saveState";
        public static final String SAVE_STATE_ERROR = "saveStateError";
        public static final String FORCE_UPDATE_RESPONSE = "forceUpdateResponse";
        public static final String FORCE_UPDATE_POPUP = "forceUpdatePopup";
        public static final String GAME_SESSION_STARTED = "gameSessionStarted";
        public static final String VIRTUAL_CURRENCY_TRANSACTION = "virtualCurrencyTransaction";
        public static final String VIRTUAL_CURRENCY_DELTA = "virtualCurrencyDelta";
        public static final String MAIN_SCREEN = "mainScreen";
        public static final String EXCLUDE_FROM_AB_TEST = "excludeFromABTest";
        public static final String LEVEL_UP = "levelUp";
        public static final String MISSION_STARTED = "missionStarted";
        public static final String MISSION_COMPLETED = "missionCompleted";
        public static final String MISSION_ABANDONED = "missionAbandoned";
        public static final String MISSION_FAILED = "missionFailed";
        public static final String MINI_LEVEL_STARTED = "miniLevelStarted";
        public static final String MINI_LEVEL_COMPLETED = "miniLevelCompleted";
        public static final String MINI_LEVEL_FAILED = "miniLevelFailed";
        public static final String BLENDED_OBJECT_OFF_SCREEN = "blendedObjectOffScreen";
        public static final String BLENDED_OBJECT_ON_SCREEN = "blendedObjectOnScreen";
        public static final String SUBSCRIPTION_STARTED = "subscriptionStarted";
        public static final String RATE_US_BUTTON = "rateUsButton";
        public static final String RATE_US_POPUP = "rateUsPopup";
        public static final String UNITY_SERVICES_FAILED = "ttpDebugUnityServicesFailed";
        public static final String SHOP_ENTERED = "shopEntered";
        /**
         * RV_AVAILABLE's value is rvOffer, so the constant name and the sent string differ.
         */
        public static final String RV_AVAILABLE = "rvOffer";
        public static final String IAP_TRANSACTION = "iapTransaction";
        public static final String USER_RESTORED_FROM_GAME = "userRestoredFromGame";

    }
}
