/*
 * Receives advertising ID updates from TTPAdvertisingIdClient and stores the ID in
 * ConsentManager.advertisingId, which every consent and forget post requires.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;

public final class ConsentAdvertisingIdUpdater implements TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate {
    public final ConsentManager manager;

    public ConsentAdvertisingIdUpdater(ConsentManager consentManager) {
        manager=consentManager;
    }
    

    @Override
    public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
        manager.advertisingId=adInfo.getId();
    }
}
