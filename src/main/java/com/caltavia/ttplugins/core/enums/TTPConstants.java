/*
 * Holds shared string literals: client-id and global-config keys, provider identifiers, Appsflyer
 * ad-type labels, AdMob request keywords and Firebase parameter names. Nothing is computed, so any
 * equality check against these depends on exact spelling and case.
 */
package com.caltavia.ttplugins.core.enums;

public class TTPConstants {

    /**
     * The two client-id keys are distinct strings, so swapping them addresses a different key.
     */
    public static final String TTPSDK_CLIENT_ID = "ttAnalyticsClientId";
    public static final String TTP_CLIENT_ID = "ttClientId";
    /**
     * The value is progress_id, which does not follow the constant's name, so search by value when
     * tracing its use.
     */
    public static final String TTP_CLIENT_ID_USER_PROPERTY_NAME = "progress_id";
    public static final String DEFAULT_LOCATION = "default";
    public static final String TTP_GLOBAL_CONFIG_STORE = "store";
    public static final String TTP_GLOBAL_CONFIG_ORIENTATION = "orientation";
    public static final String TTP_GLOBAL_CONFIG_DISABLE_ADS = "disableAds";
    /**
     * These two values are the recognized contents under the orientation key; any other string
     * equals neither.
     */
    public static final String TTP_GLOBAL_CONFIG_ORIENTATION_PORTRAIT = "portrait";
    public static final String TTP_GLOBAL_CONFIG_ORIENTATION_LANDSCAPE = "landscape";
    /**
     * Several providers have more than one constant with different spellings: MINTEGRAL,
     * MINTEGRAL2 and MINTEGRAL3; VUNGLE and VUNGLE2; DTEXCHANGE and DTEXCHANGE_2. Matching one
     * provider by value therefore needs each of its variants.
     */
    public static class Providers {
        public static final String APPLOVIN = "applovin";
        public static final String APPLOVIN_RV = "applovin-rv";
        public static final String UNITYADS = "unity-ads";
        public static final String MOPUB = "mopub";
        public static final String MOPUB_RV = "mopub-rv";
        public static final String YANDEX = "yandex";
        public static final String BIGO_ADS = "bigo";
        public static final String OGURY = "ogury";
        public static final String GOOGLE = "google";
        public static final String MINTEGRAL = "mtgtoadmob";
        public static final String MINTEGRAL2 = "mintegral";
        public static final String MINTEGRAL3 = "mbrg.adapter.custom";
        public static final String CHARTBOOST = "chartboost";

        public static final String ADMOB = "admob";
        public static final String ADCOLONY = "adcolony";
        public static final String VUNGLE = "vungle";
        public static final String VUNGLE2 = "liftoff";
        public static final String INMOBI = "inmobi";
        public static final String FACEBOOK = "facebook";
        /**
         * Differs from DTEXCHANGE_2 only by the space. DT_EXCHANGE below holds just exchange, so
         * these are three different strings.
         */
        public static final String DTEXCHANGE = "dt exchange";
        public static final String DTEXCHANGE_2 = "dtexchange";
        public static final String IRON_SOURCE = "ironsource";
        public static final String UNITY = "unity";
        public static final String AMAZON = "amazon";
        public static final String TIKTOK = "tiktok";
        public static final String MOLOCO = "moloco";
        public static final String PANGLE = "pangle";
        public static final String FYBER = "fyber";
        public static final String YSO = "yso";
        public static final String PUBMATIC = "pubmatic";

        // GAM
        public static final String GOOGLE_AD_MANAGER = "manager";

        // applovin mediation providers
        public static final String BID_MACHINE = "machine";
        public static final String DT_EXCHANGE = "exchange";
        /**
         * Each MAX_MED_ value is max- followed by a provider key, for example max-admob.
         * MAX_MED_UNKNOWN keeps the prefix with unknown as the key.
         */
        public static final String MAX_MED_FACEBOOK = "max-facebook";
        public static final String MAX_MED_DTEXCHANGE = "max-dtexchange";
        public static final String MAX_MED_ADMOB = "max-admob";
        public static final String MAX_MED_PUBMATIC = "max-pubmatic";
        public static final String MAX_MED_APPLOVIN = "max-applovin";
        public static final String MAX_MED_GOOGLE_AD_MANAGER = "max-googleadmanager";
        public static final String MAX_MED_UNITY = "max-unity";
        public static final String MAX_MED_IRONSOURCE = "max-ironsource";
        public static final String MAX_MED_BIDMACHINE = "max-bidmachine";
        public static final String MAX_MED_AMAZON = "max-amazon";
        public static final String MAX_MED_BIGO = "max-bigo";
        public static final String MAX_MED_YANDEX = "max-yandex";
        public static final String MAX_MED_YSO = "max-yso";
        public static final String MAX_MED_MINTEGRAL = "max-mintegral";
        public static final String MAX_MED_MOLOCO = "max-moloco";
        public static final String MAX_MED_TIKTOK = "max-tiktok";
        public static final String MAX_MED_VUNGLE = "max-vungle";
        public static final String MAX_MED_INMOBI = "max-inmobi";
        public static final String MAX_MED_UNKNOWN = "max-unknown";

        // mediation providers
        public static final String ADMOB_MEDIATION_CLASSNAME_IRONSOURCE = "com.google.ads.mediation.ironsource.IronSourceAdapter";
        /**
         * Differs from ADMOB_MED_HOUSE_ADS only in the capital M. equals treats the two as
         * different, while equalsIgnoreCase treats them as the same.
         */
        public static final String ADMOB_HOUSE_ADS = "Mediated house ads";
        /**
         * Each ADMOB_MED_ value is admob- plus a provider key, mostly the same suffixes as the
         * MAX_MED_ group. ADMOB_MED_FYBER's value ends in dtexchange, not in its own name.
         */
        public static final String ADMOB_MED_ADCOLONY = "admob-adcolony";
        public static final String ADMOB_MED_VUNGLE = "admob-vungle";
        public static final String ADMOB_MED_MOPUB = "admob-mopub";
        public static final String ADMOB_MED_FACEBOOK = "admob-facebook";
        public static final String ADMOB_MED_FYBER = "admob-dtexchange";
        public static final String ADMOB_RV = "admob-rv";
        public static final String ADMOB_MED_IRONSOURCE = "admob-ironsource";
        public static final String ADMOB_MED_UNITYADS = "admob-unityads";
        public static final String ADMOB_MED_INMOBI = "admob-inmobi";
        public static final String ADMOB_MED_CHARTBOOST = "admob-chartboost";
        public static final String ADMOB_MED_MINTEGRAL = "admob-mintegral";
        public static final String ADMOB_MED_APPLOVIN = "admob-applovin";
        public static final String ADMOB_MED_OGURY = "admob-ogury";
        public static final String ADMOB_MED_BIGO_ADS = "admob-bigo";
        public static final String ADMOB_MED_YANDEX = "admob-yandex";
        public static final String ADMOB_MED_TIKTOK = "admob-tiktok";
        public static final String ADMOB_MED_MOLOCO = "admob-moloco";
        public static final String ADMOB_MED_LOCAL_CROSS_PROMO = "admob-localcrosspromo";
        public static final String ADMOB_MED_CUSTOM_ADAPTER = "admob-custom-adapter";

        // house ads mediation providers
        public static final String ADMOB_MED_HOUSE_ADS = "mediated house ads";
        /**
         * Unlike the fully qualified ironsource adapter class name above, these two hold simple
         * class names with no package.
         */
        public static final String HOUSE_INTER = "TTPHouseInterstitialAdmobAdapter";
        public static final String HOUSE_RV = "TTPHouseRVAdmobAdapter";

    }

    /**
     * These labels match TTPMonetizationType text for interstitial and banners but not for
     * rewarded video. Here it is rv, there rewardedVideo, so TTPMonetizationType.fromString maps
     * rv to TTP_NONE.
     */
    public static class AppsflyerConstant {
        public static final String AD_TYPE_INTERSTITIAL = "interstitial";
        public static final String AD_TYPE_RV = "rv";
        public static final String AD_TYPE_BANNERS = "banners";
    }

    public static class AdmobRequestKeywords {
        public static final String KEYWORD_SOT = "sot";
        /**
         * KEYWORD_PURCHASE and VALUE_PURCHASE hold the same string, purchasers, one used as a
         * keyword and one as a value; VALUE_NON_PURCHASE is the alternative value.
         */
        public static final String KEYWORD_PURCHASE = "purchasers";
        public static final String KEYWORD_SESSION_FIRST_INTER_AD_CPM = "SessionFirstInterAdCpm";
        public static final String KEYWORD_GAME_FIRST_INTER_AD_CPM = "GameFirstInterAdCpm";
        public static final String VALUE_PURCHASE = "purchasers";
        public static final String VALUE_NON_PURCHASE = "nonPurchasers";
        public static final String KEYWORD_DEVICE_TYPE = "deviceType";
        public static final String KEYWORD_GAME_AGE = "gameAge";
        public static final String KEYWORD_OS = "OS";
    }

    /**
     * SESSION_INDEX is camel case while the other parameter names are snake case, so no single
     * case conversion produces all of them.
     */
    public static class FirebaseConstants {
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_PLATFORM = "ad_platform";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
        public static final String SESSION_INDEX = "sessionIndex";
    }
}
