package com.caltavia.ttplugins.banners;

/**
 * The sources that disable the banners. A source is lifted by an ENABLE with the same string.
 */
public final class ActionSources {

    public static String sourceOf(int source) {
        switch (source) {
            case 1:
                return "CONSENT";
            case 2:
                return "NO_ADS";
            case 3:
                return "REMOTE_CONFIG";
            default:
                return "NONE";
        }
    }
}
