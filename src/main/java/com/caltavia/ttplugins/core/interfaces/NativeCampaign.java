/*
 * Tracks each native campaign placement by id: whether it is ready, its properties, and when it is
 * shown, clicked or hidden.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface NativeCampaign {
    boolean isReady(String placementId);

    String getProperties(String placementId);

    void onShown(String placementId, String videoId);

    void onClicked(String placementId);

    void onHidden(String placementId);
}
