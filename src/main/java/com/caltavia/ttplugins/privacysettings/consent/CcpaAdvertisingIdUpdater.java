/*
 * Receives advertising ID updates from TTPAdvertisingIdClient and stores the ID in the CCPA
 * manager's advertisingId field, which sendCcpaDataToServer needs before it posts anything.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;

public final class CcpaAdvertisingIdUpdater implements TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate {
    public final CcpaConsentManager manager;

    public CcpaAdvertisingIdUpdater(CcpaConsentManager ccpaConsentManager) {
        manager=ccpaConsentManager;
    }


    @Override
    public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
        manager.advertisingId=adInfo.getId();
    }

}
