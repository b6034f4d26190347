/*
 * Callback contract for a house interstitial: notified when it is shown, clicked and closed.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface TTPHouseInterstitialListener {
    void onShown();
    void onClicked();
    void onClosed();
}
