package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPsourceType;

/**
 * Decides whether a popup (ad, promotion page, sign-in...) may show now, and is told when popups
 * show and close.
 */
public interface PopupMgr {
    interface Listener {
        void onAllPopupsClosed();
    }

    enum ShouldShowStatus {
        SHOULD_SHOW,
        SHOULD_SHOW_ECPM_THRESHOLD,
        DECLINED_ALREADY_SHOWING,
        DECLINED_DISABLED_LOCATION,
        DECLINED_TIME_BETWEEN_POPUPS,
        DECLINED_TIME_BETWEEN_RV_AND_INTER,
        DECLINED_GAME_TIME_TO_FIRST_POPUP,
        DECLINED_SESSION_TIME_TO_FIRST_POPUP,
        DECLINED_SESSION_COUNT_TO_FIRST_POPUP,
        DECLINED_LEVEL_TO_FIRST_POPUP,
        DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES,
        DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES
    }

    void addListener(Listener listener);

    boolean shouldShow(TTPsourceType source);

    /**
     * ecpm is the revenue of the last impression times 1000; NaN when unknown.
     */
    boolean shouldShow(TTPsourceType source, double ecpm);

    /** Unity's form: the source as its text (TTPsourceType.toString()). */
    boolean shouldShow(String sourceTypeAsString);

    ShouldShowStatus shouldShowStatus(TTPsourceType source, String adLocation);

    ShouldShowStatus shouldShowStatus(TTPsourceType source, String adLocation, double adRevenue);

    void onRequestShow(TTPsourceType source);

    void onShow(TTPsourceType source);

    void onShow(TTPsourceType source, String adLocation, String adType);

    void onShow(String sourceTypeAsString);

    void onDidShow(TTPsourceType source);

    void onShowFailed(TTPsourceType source);

    void onClose(TTPsourceType source);

    void onClose(String sourceTypeAsString);

    boolean shouldSendRevenue();

    boolean appOpenBackFromBackground();

    boolean cacheAdsOnShow();

    void setLevel(int level);

    /** date: the last purchase, in UNIX time (seconds). */
    void reportPurchaseDate(long date);

    boolean interBackfillEnabled();

    boolean interBackfillMaxValueEnabled();
}
