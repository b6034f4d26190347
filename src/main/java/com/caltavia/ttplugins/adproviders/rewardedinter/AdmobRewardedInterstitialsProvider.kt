/*
 * Loads and shows a rewarded interstitial, forwarding its lifecycle to an optional listener and
 * reporting request, ready, load and revenue events. Each loadAd call takes the ad object from the
 * ads manager, attaches a fresh listener and tags both the request event and the later load result
 * with a new random request id. Until loadAd has run, rewardedAd is null, so loaded returns false,
 * show does nothing and getAdNetwork falls back to the manager's default network name. show clears
 * the interstitial mode and passes the reward callback through to the listener.
 */
package com.caltavia.ttplugins.adproviders.rewardedinter

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdProvider
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialsProvider
import java.util.UUID
import org.json.JSONObject

class AdmobRewardedInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val provider: AdProvider,
) : TTPRewardedInterstitialsProvider {

    private val adType = TTPAdType.REWARDED_INTERSTITIAL
    private val eventsHelper = ImpressionHandler(serviceMap, adType)
    /**
     * The activity is read once at construction and reused for every show call.
     */
    private val activity = serviceMap.getService(TTPAppInfo::class.java).activity
    private val adsManager = serviceMap.getService(TTPAdsManager::class.java)

    private var rewardedAd: TTPRewardedInterstitialAd? = null
    private var listener: TTPRewardedInterstitialsListener? = null


    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return eventsHelper.createFirebaseImpressionParams(rewardedAd, null)
    }

    /**
     * Falls back to the default network name while no ad has been obtained.
     */
    override fun getAdNetwork() = rewardedAd?.adNetwork
        ?: adsManager.defaultNetworkName

    override fun getAdShowEventParameters(): JSONObject {
        return eventsHelper.createAdShowParams(rewardedAd)
    }

    override fun loadAd(key: String) {
        Log.d("AdmobRewardedInterstitialsProvider", "loadAd::key=$key")
        // Replaces the previous ad reference with the manager's current rewarded interstitial ad,
        // and the listener below is attached to that one.
        rewardedAd = adsManager.rewardedInterstitialAd
        // A new id is made for each load, so each result can be matched to its request event
        // below.
        val adRequestId = UUID.randomUUID().toString()
        rewardedAd?.setAdListener(object : TTPRewardedInterstitialAdListener {
            override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
            }

            override fun onAdRevenueReceived(revenue: Double) {
            }

            override fun onClick(ad: TTPAd) {
                listener?.onAdClicked(ad.adNetwork)
            }

            override fun onClosed(ad: TTPAd) {
                listener?.onAdClosed(ad.adNetwork)
            }

            override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
                Log.d(
                    "AdmobRewardedInterstitialsProvider",
                    "loadAd::onAdFailedToLoad:error=$errorMessage"
                )
                ad.adRequestId = adRequestId
                provider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
                // The ready event names the network of the current rewardedAd through
                // getAdNetwork, while the listener gets the network of the ad in the callback.
                provider.sendAdReadyEvent(false, getAdNetwork(), adType, ad, null, errorMessage)
                listener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
            }

            override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
                Log.d(
                    "AdmobRewardedInterstitialsProvider",
                    "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}"
                )
                // The paid event is handled first; then the same ILRD data is turned into
                // parameters for the listener.
                eventsHelper.handlePaidEvent(ad, ilrdData, null)
                listener?.onILRD(eventsHelper.createIlrdParams(ilrdData, ad.adNetwork))

            }

            override fun onLoaded(ad: TTPAd, cpm: Double?) {
                Log.d("AdmobRewardedInterstitialsProvider", "loadAd::onAdLoaded: ")
                // The request id is stamped on the ad before the events below, so the reports
                // carry it.
                ad.adRequestId = adRequestId
                provider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
                provider.sendAdReadyEvent(true, getAdNetwork(), adType, ad, cpm)
                listener?.onAdLoaded(ad.adNetwork)
            }

            override fun onShowFailed(errorMessage: String?) {
                eventsHelper.reportAdShowFailed(adType, errorMessage, null)
                listener?.onAdFailedToShow(errorMessage)
            }

            override fun onShown(ad: TTPAd) {
                listener?.onAdShown(ad.adNetwork)
            }

        })
        // The request event is sent after the listener is attached and before loading starts, with
        // no waterfall key.
        provider.sendAdRequestEvent(adType, null, adRequestId)
        rewardedAd?.loadAd(key)
    }

    override fun loaded(): Boolean {
        // False both when no ad was obtained and when it has not finished loading.
        return rewardedAd?.isLoaded ?: false
    }

    override fun setListener(listener: TTPRewardedInterstitialsListener?) {
        this.listener = listener
    }

    override fun show(location: String) {
        eventsHelper.location = location
        // The mode is set to null so it does not carry over from an earlier interstitial show.
        eventsHelper.interstitialRvMode = null
        // If no ad has been loaded, the safe call skips showing, and no reward or show callback
        // fires.
        rewardedAd?.show(activity) { amount, type, adValue ->
            listener?.onUserEarnedReward(amount, type, adValue)
        }
    }
}
