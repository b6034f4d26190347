/*
 * Maps the int constants of the banner state machine and of BannersManager to fixed strings.
 * Because they are switch cases, those constants must be compile-time constants.
 */
package com.caltavia.ttplugins.banners;

/**
 * Names of the banner states and of the provider types, for logs and breadcrumbs.
 */
public final class StateNames {

    /**
     * Covers the five states listed. Any other value, such as an uninitialized or newly added
     * state, yields "UNKNOWN".
     */
    public static String nameOf(int state) {
        switch (state) {
            case TTPBanners.BannersStateMachine.State.DISABLED:
                return "DISABLED";
            case TTPBanners.BannersStateMachine.State.SHOWN:
                return "SHOWN";
            case TTPBanners.BannersStateMachine.State.PAUSED_SHOWN:
                return "PAUSED_SHOWN";
            case TTPBanners.BannersStateMachine.State.HIDDEN:
                return "HIDDEN";
            case TTPBanners.BannersStateMachine.State.PAUSED_HIDDEN:
                return "PAUSED_HIDDEN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Covers the three provider types. Any other value yields "UNKNOWN".
     */
    public static String name(int providerType) {
        switch (providerType) {
            case BannersManager.TYPE_ADMOB:
                return "ADMOB";
            case BannersManager.TYPE_HOUSE_ADS:
                return "HOUSE_ADS";
            case BannersManager.TYPE_NONE:
                return "NONE";
            default:
                return "UNKNOWN";
        }
    }
}
