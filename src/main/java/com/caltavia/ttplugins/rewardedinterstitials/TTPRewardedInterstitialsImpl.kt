/*
 * Runs the rewarded interstitial: it loads an ad once mediation is up, shows one on request when
 * the popup manager allows, and can hold one show until a load completes. The loading flag keeps a
 * single load in flight. Placement, rewarded and ilrdData carry one show's state from show to
 * sendClosed. sendClosed reports shouldReward with the impression's revenue data to Unity and then
 * clears that state. The provider's callbacks feed the popup manager, the popup notifier and
 * Unity, and a close or a failed show loads the next ad.
 */
package com.caltavia.ttplugins.rewardedinterstitials

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupNotifier
import com.caltavia.ttplugins.core.interfaces.RewardedInterstitials
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

/**
 * Rewarded interstitial service: loads the ad once mediation is up, shows it when the popup
 * manager allows, and reports to Unity, the popup manager and the popup notifier.
 */
class TTPRewardedInterstitialsImpl(serviceMap: TTPServiceManager.ServiceMap, params: JSONObject?) :
    RewardedInterstitials, TTPMediationListener, TTPRewardedInterstitialsListener {

    private val adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
    private val provider: TTPRewardedInterstitialsProvider = adProvider.rewardedInterstitialsProvider
    /**
     * Without "rewardedInterstitialsAdMobKey" the key is "", and that value is passed to the
     * provider unchanged.
     */
    private val key: String = serviceMap.getService(TTPConfiguration::class.java)
        .getConfiguration("rewardedInterstitials").optString("rewardedInterstitialsAdMobKey", "")
    private val popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)
    private val popupNotifier: PopupNotifier? = serviceMap.getService(PopupNotifier::class.java)
    private val unityMessenger: TTPUnityMessenger =
        serviceMap.getService(TTPUnityMessenger::class.java)

    /**
     * True from loadAd until onAdLoaded or onAdFailedToLoad, so repeated isReady or show calls
     * start no second load.
     */
    private var loading = false
    /**
     * Set by onUserEarnedReward during a show and read by sendClosed; show and the close paths
     * reset it, so a reward never carries over into the next show.
     */
    private var rewarded = false
    private var ilrdData: JSONObject? = null
    private var placement = ""
    /** The placement of a show that waits for the ad to load. */
    private var pendingPlacement: String? = null

    init {
        provider.setListener(this)
        if (adProvider.isMediationInitiated()) {
            loadAd()
        } else {
            adProvider.register(this)
        }
    }

    override fun onMediationInit() {
        loadAd()
    }

    private fun loadAd() {
        // Nothing to do while a load is running or an ad is already cached.
        if (loading || provider.loaded()) return
        loading = true
        provider.loadAd(key)
    }

    override fun isReady(startIfNoAds: Boolean?): Boolean {
        val loaded = provider.loaded()
        // Only an explicit true starts a load; null and false just report the state.
        if (!loaded && startIfNoAds == true) {
            loadAd()
        }
        // Parsed as loaded && (shouldShow ?: loaded), since elvis binds tighter than &&. With a
        // popup manager both must hold; without one, the cache alone decides. For example, a
        // cached ad that the manager declines gives false.
        return loaded && popupMgr?.shouldShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL) ?: loaded
    }

    override fun show(placement: String, waitForAd: Boolean?): Boolean {
        Log.d(TAG, "show: $placement waitForAd=$waitForAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:show:placement=$placement")
        // A declined show fails before any load starts or any pending state is set.
        if (popupMgr != null && !popupMgr.shouldShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)) {
            return false
        }
        if (!provider.loaded()) {
            // Only waitForAd == true waits; null counts as false, and the show fails.
            if (waitForAd != true) return false
            // Shown as soon as it loads.
            pendingPlacement = placement
            loadAd()
            // true here means the show is queued, not played. A failed load clears it, and Unity
            // then gets only OnRewardedInterstitialsReady with loaded=false.
            return true
        }
        popupMgr?.onRequestShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        this.placement = placement
        // Reset for each show, so reward and revenue data from an earlier show can't reach this
        // show's close message.
        rewarded = false
        ilrdData = null
        provider.show(placement)
        return true
    }

    /** The game shows its popup that offers the rewarded interstitial. */
    override fun popupShown() {
        popupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
    }

    /** The player declined the offer: the game's popup closes. */
    override fun popupCancelled() {
        popupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
    }

    // ── TTPRewardedInterstitialsListener ──

    override fun onAdLoaded(network: String?) {
        Log.d(TAG, "onAdLoaded: $network")
        loading = false
        sendReady(true)
        pendingPlacement?.let {
            pendingPlacement = null
            // The held show runs with waitForAd false: if the popup manager now declines, it is
            // dropped rather than queued again.
            show(it, false)
        }
    }

    override fun onAdFailedToLoad(network: String?, error: String?) {
        Log.d(TAG, "onAdFailedToLoad: $network $error")
        loading = false
        // A failed load cancels a show that was waiting for it.
        pendingPlacement = null
        sendReady(false)
    }

    override fun onAdShown(network: String?) {
        popupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL, placement, network)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPRewardedInterstitialsImpl")
        unityMessenger.unitySendMessage("OnRewardedInterstitialsShown", "")
        popupMgr?.onDidShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
    }

    override fun onAdFailedToShow(error: String?) {
        Log.d(TAG, "onAdFailedToShow: $error")
        popupMgr?.onShowFailed(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        // Cleared before sendClosed, so a failed show reports shouldReward=false with no revenue
        // keys.
        rewarded = false
        ilrdData = null
        // Unity gets OnRewardedInterstitialsClosed for a failed show as well; no RESUME is sent
        // because no PAUSE was.
        sendClosed()
        loadAd()
    }

    override fun onAdClosed(network: String?) {
        popupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, "TTPRewardedInterstitialsImpl")
        sendClosed()
        loadAd()
    }

    override fun onAdClicked(network: String?) {
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onAdClicked:adNetwork=$network")
    }

    override fun onUserEarnedReward(amount: Int, type: String?, network: String?) {
        Log.d(TAG, "onUserEarnedReward: $type amount=$amount")
        // Only marks the reward; Unity learns of it from shouldReward in the close message.
        rewarded = true
    }

    override fun onILRD(ilrdData: JSONObject?) {
        this.ilrdData = ilrdData
    }

    private fun sendReady(loaded: Boolean) {
        val message = JSONObject()
        try {
            message.put("loaded", loaded)
        } catch (e: JSONException) {
        }
        unityMessenger.unitySendMessage("OnRewardedInterstitialsReady", message.toString())
    }

    /** The close result: shouldReward and the impression's ILRD keys. */
    private fun sendClosed() {
        val result = JSONObject()
        try {
            result.put("shouldReward", rewarded)
            // Each ILRD key is copied to the top level of the result, next to shouldReward.
            ilrdData?.let { data -> data.keys().forEach { result.put(it, data[it]) } }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        unityMessenger.unitySendMessage("OnRewardedInterstitialsClosed", result.toString())
        // Cleared after sending, so the next close starts with no reward and no revenue data.
        rewarded = false
        ilrdData = null
    }

    private companion object {
        const val TAG = "TTPRewardedInterstitials"
    }
}
