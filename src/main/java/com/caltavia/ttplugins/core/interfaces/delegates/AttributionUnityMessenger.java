/*
 * Passes on an install's campaign id, campaign name and media source.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface AttributionUnityMessenger {
    void onInstallationChanged(String campaignId, String campaignName, String mediaSource);
}
