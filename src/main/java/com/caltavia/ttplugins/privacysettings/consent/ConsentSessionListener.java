/*
 * Lifecycle hook for ConsentManager: at app start it fetches the advertising ID, and on each new
 * session it replays consent or forget posts whose earlier attempt set a failure flag in local
 * storage.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class ConsentSessionListener extends AppLifeCycleOptionalListener {
    public final ConsentManager manager;

    public ConsentSessionListener(ConsentManager consentManager) {
        manager=consentManager;
    }


    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            // The ID may come back here at once, or arrive later through
            // ConsentAdvertisingIdUpdater.
            TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(manager.appInfo.getActivity(), new ConsentAdvertisingIdUpdater(manager));
            if (adInfo != null) {
                manager.advertisingId = adInfo.getId();
            }
        }
        // If the ID has not arrived yet, each replay sets its flag again and returns, so it waits
        // for a later session.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            //send failure logs if needed
            if (manager.localStorage.getBoolean("failedServerData", false)) {
                // The two flags are checked separately, so one session can replay both posts.
                manager.sendConsentToServer();
            }

            //send forget request if needed

            if (manager.localStorage.getBoolean("failedServerForgetRequestSend", false)) {
                // Passing false keeps a replayed forget from setting local consent to NPA a second
                // time.
                manager.sendForgetRequest(false);
            }
        }
    }
}
