package com.caltavia.ttplugins.core.interfaces;

/**
 * Tells listeners that a popup asks the game to pause (it is shown) or to resume (it is closed).
 */
public interface PopupNotifier {
    enum Action {
        PAUSE,
        RESUME
    }

    interface NotifyPopupListener {
        void onPopupStatusChanged(Action action, String popupId);
    }

    void requestPopupAction(Action action, String popupId);
}
