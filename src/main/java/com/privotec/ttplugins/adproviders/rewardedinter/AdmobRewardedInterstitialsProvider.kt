/*
 * Serves rewarded interstitial ads through an ad object taken from the ads manager, with the
 * activity and manager resolved once from the service map. loadAd swaps in a new ad object,
 * attaches a LoadAdListener holding a fresh random ID and this provider, sends the request event
 * and then loads. show stores the placement on the impression handler and passes rewards on to
 * whatever listener setListener last stored. The query and event methods read the current ad
 * object and fall back to defaults when it is null.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONObject
import java.util.UUID

class AdmobRewardedInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) :
    TTPRewardedInterstitialsProvider {
    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }

    private var activity: Activity =
        (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).getActivity()
    private var adsManager: TTPAdsManager =
        serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    internal var adType: TTPAdType = TTPAdType.REWARDED_INTERSTITIAL
    private var rewardedInterstitialAd: TTPRewardedInterstitialAd? = null
    internal var rewardedInterstitialListener: TTPRewardedInterstitialsListener? = null
    internal val adProvider: TTPAdProviderInternal = adProvider

    /**
     * Built with the ad type at construction, so changing adType later does not reach this
     * handler.
     */
    internal var impressionHandler = TTPImpressionHandler(serviceMap, adType)

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd::key=$key")
        // Replaces the previous ad object on each call; there is no preload option here.
        rewardedInterstitialAd = adsManager.getRewardedInterstitialAd()
        val adLoadUID = UUID.randomUUID().toString()
        // The listener is attached before loadAd, so callbacks from this load go to it.
        rewardedInterstitialAd?.setAdListener(LoadAdListener(adLoadUID, this))
        // Sent on every call, even when the manager returned no ad object.
        adProvider.sendAdRequestEvent(adType, null, adLoadUID)
        rewardedInterstitialAd?.loadAd(key)
    }

    override fun show(location: String) {
        // Location is set and inter mode cleared even when no ad exists and nothing is shown.
        impressionHandler.setLocation(location)
        impressionHandler.setInterMode(null)

        // Reward values are forwarded unchanged; with no listener set, the reward is dropped.
        rewardedInterstitialAd?.show(activity) { rewardAmount: Int, rewardType: String, unclaimed: String ->
            rewardedInterstitialListener?.onUserEarnedReward(
                rewardAmount,
                rewardType,
                unclaimed
            )
        }
    }

    override fun getAdNetwork(): String {
        return rewardedInterstitialAd?.adNetwork ?: run {
            adsManager.defaultNetworkName
        }
    }

    /**
     * Passing null removes the listener, so later rewards are dropped.
     */
    override fun setListener(listener: TTPRewardedInterstitialsListener?) {
        rewardedInterstitialListener = listener
    }

    override fun loaded(): Boolean {
        return rewardedInterstitialAd?.isLoaded ?: run {
            false
        }
    }

    override fun getAdShowEventParameters(): JSONObject? {
        // A null ad is passed through to the handler as null.
        return impressionHandler.getAdShowEventParameters(rewardedInterstitialAd as TTPAd?)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedInterstitialAd as TTPAd?)
    }
}
