/*
 * Delays AdMob banner setup until mediation starts: the provider registers this listener when
 * mediation is not yet initiated, and onMediationInit then runs its initService.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener;

public final class AdmobMediationListener implements TTPMediationListener {
    public final AdmobBannersProvider provider;

    public AdmobMediationListener(AdmobBannersProvider provider) {this.provider = provider;}

    @Override
    public final void onMediationInit() {
        Log.d("TTPAdmobBannersProvider", "initAdmob::admobInitialized");
        this.provider.initService();
    }
}
