/*
 * Maps each ad or feature source type to a text label that toString returns and fromString parses
 * back.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPsourceType {
    TTP_NONE("none")
    ,TTP_INTERSTITIAL("interstitial")
    ,TTP_STAND("stand")
    ,TTP_RV("rewardedVideo")
    ,TTP_RATEUS("rateus")
    ,TTP_GPG_SIGNIN("social")
    ,TTP_OPENADS("openAds")
    ,TTP_LOADING_SCREEN("loadingScreen")
    ,TTP_REWARDED_INTERSTITIAL("rewardedInterstitial")
    ,TTP_REWARDED_INTERSTITIAL_POPUP("rewardedInterstitialPopup");

    private final String mText;

    TTPsourceType(final String text) {
        this.mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }

    /**
     * Scans the labels case-insensitively; null or unknown text gives TTP_NONE. Labels shared with
     * TTPMonetizationType parse in both enums, but rewardedInter does not equal
     * rewardedInterstitial, so it yields TTP_NONE here.
     */
    public static TTPsourceType fromString(String text) {
        if (text != null) {
            for (TTPsourceType b : TTPsourceType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        return TTP_NONE;
    }
}
