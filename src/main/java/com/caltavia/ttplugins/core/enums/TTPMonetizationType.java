/*
 * Maps each monetization type to a text label that toString returns and fromString parses back.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMonetizationType {
    TTP_NONE("none")
    ,TTP_INTERSTITIAL("interstitial")
    ,TTP_RV("rewardedVideo")
    ,TTP_BANNERS("banners")
    ,TTP_OPEN_ADS("openAds")
    ,TTP_REWARDED_INTER("rewardedInter");

    private final String mText;

    TTPMonetizationType(final String text) {
        this.mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }

    /**
     * Matches text case-insensitively, so REWARDEDVIDEO gives TTP_RV, while null or unmatched text
     * such as rv gives TTP_NONE. fromString(t.toString()) returns t for each constant.
     */
    public static TTPMonetizationType fromString(String text) {
        if (text != null) {
            for (TTPMonetizationType b : TTPMonetizationType.values()) {
                if (text.equalsIgnoreCase(b.mText)) {
                    return b;
                }
            }
        }
        return TTP_NONE;
    }
}
