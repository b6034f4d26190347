/*
 * Callbacks for a shown ad: shown, clicked, closed, and the impression-level revenue data.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAdShowListener {
    void onShown(TTPAd ad);

    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData data);
}
