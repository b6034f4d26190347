/*
 * Mediation provider: starts initialization and reports success to a listener, sets mobile config
 * with header-bidding flag and network list, and says whether app open must wait for init.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {
    void initializeMediation(TTPMediationProviderListener listener);

    boolean appOpenShouldWaitForMedInit();

    void setMobileAsConfig(boolean isEnabled, boolean isHeaderBidding, List<String> networks);

    /**
     * Receives whether mediation initialization succeeded.
     */
    interface TTPMediationProviderListener {
        void onInit(boolean isSuccess);
    }
}
