/*
 * Loads an app-open ad through the ad provider's app-open provider and shows it when the app
 * resumes after a stay in the background. The constructor sets this object as the provider's
 * listener and registers a lifecycle listener. It then loads right away, unless the provider must
 * wait for mediation that is not up yet; in that case onMediationInit does the first load. A show
 * passes the popup manager's checks and onRequestShow first. The listener callbacks then report
 * the show and close to the popup manager, pause or resume the game through the popup notifier,
 * and load the next ad after a close or a failed show.
 */
package com.caltavia.ttplugins.openads

import android.util.Log
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.OpenAds
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupNotifier
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject

/**
 * App-open ads: the ad is loaded at start and shown when the app returns from the background and
 * the popup manager allows it; the popup manager and the popup notifier are told as for
 * interstitials.
 */
class TTPOpenAdsImpl(serviceMap: TTPServiceManager.ServiceMap, params: JSONObject?) :
    OpenAds, TTPMediationListener, TTPAppOpenListener {

    private val adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val provider: TTPAppOpenProvider = adProvider.appOpenProvider
    /**
     * The AdMob key comes from the "openAds" section; without "openAdsAdMobKey" it is "", and that
     * value is passed to the provider as it is.
     */
    private val key: String = serviceMap.getService(TTPConfiguration::class.java)
        .getConfiguration("openAds").optString("openAdsAdMobKey", "")
    /**
     * Both may be null: every use goes through ?. or an early return, so callbacks still run
     * without them, but showIfAllowed never shows an ad without a popup manager.
     */
    private val popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)
    private val popupNotifier: PopupNotifier? = serviceMap.getService(PopupNotifier::class.java)

    init {
        provider.setListener(this)
        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(
            object : AppLifeCycleOptionalListener() {
                override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
                    // The first resume is the start; NONE is a resume without a pause.
                    if (sessionState != TTPSessionMgr.SessionState.APP_START &&
                        sessionState != TTPSessionMgr.SessionState.NONE) {
                        showIfAllowed()
                    }
                }
            })
        // Loads now when the provider needs no mediation or mediation is already initiated;
        // otherwise this object registers and the load waits for onMediationInit.
        if (!provider.shouldWaitForMediationInit() || adProvider.isMediationInitiated()) {
            loadAd()
        } else {
            adProvider.register(this)
        }
    }

    override fun onMediationInit() {
        loadAd()
    }

    private fun loadAd() {
        provider.loadAd(key, false, false)
    }

    private fun showIfAllowed() {
        // Without a popup manager there is no one to decide, so nothing is shown.
        val mgr = popupMgr ?: return
        // All three must hold: the manager says the app came back from the background, an ad is
        // cached, and the manager allows the app-open source. For example, a loaded ad on a resume
        // the manager does not count as a return stays cached for a later one.
        if (!mgr.appOpenBackFromBackground() || !provider.loaded() || !mgr.shouldShow(TTPsourceType.TTP_OPENADS)) {
            Log.d(TAG, "back from background: no app-open ad")
            return
        }
        // The manager hears of the request before the provider starts the show, and so before
        // onAdShown arrives.
        mgr.onRequestShow(TTPsourceType.TTP_OPENADS)
        provider.show()
    }

    // ── TTPAppOpenListener ──

    override fun onAdLoaded(network: String?) {
        Log.d(TAG, "onAdLoaded: $network")
    }

    override fun onAdFailedToLoad(network: String?, error: String?) {
        Log.d(TAG, "onAdFailedToLoad: $network $error")
    }

    override fun onAdShown(network: String?) {
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdShown:adNetwork=$network")
        // Same order as for the other sources: onShow, then PAUSE through the notifier, then
        // onDidShow.
        popupMgr?.onShow(TTPsourceType.TTP_OPENADS, "", network)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPOpenAdsImpl")
        popupMgr?.onDidShow(TTPsourceType.TTP_OPENADS)
    }

    override fun onAdFailedToShow(error: String?) {
        Log.d(TAG, "onAdFailedToShow: $error")
        // A failed show sends no RESUME because no PAUSE was sent for it; a replacement ad is
        // loaded.
        popupMgr?.onShowFailed(TTPsourceType.TTP_OPENADS)
        loadAd()
    }

    override fun onAdClosed(network: String?) {
        popupMgr?.onClose(TTPsourceType.TTP_OPENADS)
        // RESUME pairs with the PAUSE sent in onAdShown; the next ad is loaded so a later return
        // from the background can show it.
        popupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, "TTPOpenAdsImpl")
        loadAd()
    }

    override fun onAdClicked(network: String?) {
        TTPBreadCrumbs.writeBreadCrumb("TTPOpenAdsImpl:onAdClicked:adNetwork=$network")
    }

    override fun onILRD(ilrdData: JSONObject?) {
        Log.d(TAG, "onILRD: $ilrdData")
    }

    private companion object {
        const val TAG = "TTPOpenAdsImpl"
    }
}
