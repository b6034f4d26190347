/*
 * Wraps a rewarded-video manager, taken from the ads manager service, as the plugin's rewarded ads
 * provider. Configuration, caching and show calls are forwarded to that manager. The manager's
 * load, show, click, close and revenue callbacks come back to this same object, which passes them
 * to an optional events listener and reports them through the AdProvider and an ImpressionHandler
 * bound to the rewarded ad type. The first ad's eCPM is saved in local storage and sent once as an
 * analytics user property; which revenue callback records it depends on whether the ads platform
 * is "max".
 */
package com.caltavia.ttplugins.adproviders.rvs

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdProvider
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The manager built in init receives this instance as its listener, so all of its callbacks arrive
 * on the override methods below.
 */
class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    adProvider: AdProvider
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {
    private val _adProvider: AdProvider = adProvider
    private var _eventsListener: TTPRewardedVideoEventsListener? = null
    private var _rewardListener: TTPEarnedRewardListener? = null
    private val _rewardedVideoManager: TTPRewardedVideoManager
    private val _localStorage: TTPLocalStorage
    private val analytics: Analytics?
    private val adType = TTPAdType.REWARDED_ADS
    /**
     * Holds the location of the current show; show writes it, and onShown and onClosed read it.
     */
    private val adEventTracker: ImpressionHandler = ImpressionHandler(serviceMap, adType)
    private val _mediationType: TTPMediationType
    /**
     * Becomes true once an eCPM was loaded from storage at construction or recorded by a revenue
     * callback. Both revenue paths check it, so the stored value is written at most once per
     * instance.
     */
    private var ecpmRecorded = false
    init {
        _rewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java)
            .createRewardedVideoManager(this)
        _localStorage =
            serviceMap.getService(TTPLocalStorage::class.java)
        analytics = serviceMap.getService(Analytics::class.java)
        // Only the exact platform string "max" selects MAX; any other value falls back to ADMOB.
        // MAX records eCPM in onAdRevenueReceived, and ADMOB records it in onAdRevenuePaid.
        _mediationType =
            if (serviceMap.getService(TTPAdsManager::class.java).getAdPlatform() == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
        // Report first ad ECPM
        val adEcpm = _localStorage.getFloat("ttpFirstAdECPM", -1f)
        // -1 is the default returned when nothing was saved. A saved value is sent again as a user
        // property and blocks any overwrite; for example, a stored 12.6 is sent as "13".
        if (adEcpm != -1f) {
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$adEcpm")
            analytics?.setUserProperties(
                hashMapOf(
                    Pair(
                        "adECPM",
                        adEcpm.roundToInt().toString()
                    )
                )
            )
            ecpmRecorded = true
        }
    }

    override fun show(location: String) {
        // Setting the location before the manager shows the ad lets onClosed report the location
        // of this show. Resetting interstitialRvMode stops a value from an earlier show carrying
        // over.
        adEventTracker.location = location
        adEventTracker.interstitialRvMode = null
        // The reward goes through reportEarnedReward, which reads _rewardListener when the reward
        // arrives, not when show was called. If no listener is set at that moment, the reward is
        // dropped.
        _rewardedVideoManager.show(location,
            TTPEarnedRewardListener { amount: Int, type: String, description: String ->
                reportEarnedReward(amount, type, description)
            }
        )
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        _eventsListener = listener
    }

    override fun setWaterfall(waterfall: MutableList<String>) {
        _rewardedVideoManager.setWaterfall(waterfall)
    }

    override fun getKey(): String {
        return _rewardedVideoManager.getKey()
    }

    override fun setKey(key: String) {
        _rewardedVideoManager.setKey(key)
    }

    override fun getLocationsWithTheSameKey(location: String): List<String> {
        return _rewardedVideoManager.getLocationsWithTheSameKey(location)
    }

    /**
     * Only reports a request event through the AdProvider; the manager is not involved.
     */
    override fun sendAdRequest(adLocation: String?, adRequestId: String) {
        _adProvider.sendAdRequestEvent(adType, adLocation, adRequestId)
    }

    override fun startCaching() {
        _rewardedVideoManager.startCaching()
    }

    override fun loaded(location: String?): Boolean {
        return _rewardedVideoManager.isLoaded(location)
    }

    override fun setRewardListener(handler: TTPEarnedRewardListener?) {
        _rewardListener = handler
    }

    override fun updateLocationsConfiguration(locationsConfiguration: JSONObject?) {
        _rewardedVideoManager.updateLocationsConfiguration(locationsConfiguration)
    }

    override fun onLoaded(
        ad: TTPAd,
        loadTime: Double?,
        location: String,
        rtbKeywords: String?,
        reportLoadEvent: Boolean
    ) {
        // The RTB keywords go to the load-info report only when reportLoadEvent is true, but they
        // are always passed to the ready event below.
        _adProvider.sendAdLoadedInfo(
            adType,
            ad.adapterResponseInfo,
            if (reportLoadEvent) rtbKeywords else null
        )
        // A true first argument marks success, with the load time and a null error message.
        _adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            loadTime,
            null,
            rtbKeywords
        )
        _eventsListener?.onAdLoaded(ad.adNetwork, location)
    }

    private fun reportEarnedReward(amount: Int, type: String, description: String?) {
        _rewardListener?.onUserEarnedReward(amount, type, description)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        location: String,
        rtbKeywords: String?,
        requestILRD: Boolean,
        reportLoadInfoEvent: Boolean
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")
        _adProvider.sendAdLoadedInfo(
            adType,
            ad.getAdapterResponseInfo(),
            if (reportLoadInfoEvent) rtbKeywords else null
        )
        // When requestILRD is false, only the load info is reported. Neither the failed ready
        // event nor the listener's onAdFailedToLoad is sent.
        if (requestILRD) {
            _adProvider.sendAdReadyEvent(
                false,
                ad.getAdNetwork(),
                adType,
                ad,
                null,
                errorMessage,
                null
            )
            _eventsListener?.onAdFailedToLoad(ad.getAdNetwork(), errorMessage, location)
        }
    }

    override fun onClick(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdClicked")
        _eventsListener?.onAdClicked(ad.getAdNetwork())
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdDismissedFullScreenContent")
        // Reports the location stored by show, while onShown and onShowFailed ask the manager for
        // its location.
        _eventsListener?.onAdClosed(ad.getAdNetwork(), adEventTracker.location)
    }

    override fun onShown(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdShowedFullScreenContent")
        Log.d(
            "TTPRewardedVideoAd",
            "onAdShown:location=" + adEventTracker.location
        )
        // Both the show params and the impression params are built from the manager's currently
        // shown ad and are only written to the log here.
        val adShowParams = adEventTracker.createAdShowParams(_rewardedVideoManager.shownRewardedAd)
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - $adShowParams")
        Log.d(
            "TTPRewardedVideoAd", String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                adEventTracker.createFirebaseImpressionParams(
                    _rewardedVideoManager.shownRewardedAd, null
                )
            )
        )
        _eventsListener?.onAdShown(ad.getAdNetwork(), _rewardedVideoManager.getLocation())
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // ILRD params are forwarded to the listener on every call, whatever the mediation type.
        _eventsListener?.onILRD(adEventTracker.createIlrdParams(ilrdData, ad.getAdNetwork()))

        if (_mediationType == TTPMediationType.ADMOB) {
            val value = ilrdData.getRevenue()
            if (!ecpmRecorded) {
                // Revenue is per impression, so multiplying by 1000 gives eCPM. For example,
                // 0.0125 becomes 12.5, which is stored and sent as "13", because roundToInt rounds
                // ties upward.
                val adECPM = value * 1000
                _localStorage.setFloat("ttpFirstAdECPM", adECPM.toFloat())
                ecpmRecorded = true
                Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$adECPM")
                analytics?.setUserProperties(
                    hashMapOf(
                        Pair(
                            "adECPM",
                            adECPM.roundToInt().toString()
                        )
                    )
                )
            }
        }
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, location: String?) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToShowFullScreenContent: $errorMessage")
        // The tracker receives the location supplied by the callback, but the listener is given
        // the manager's location.
        adEventTracker.reportAdShowFailed(adType, errorMessage, location)

        _eventsListener?.onAdFailedToShow(ad.getAdNetwork(), errorMessage, _rewardedVideoManager.getLocation())
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates to the three-argument overload with no RTB keywords.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, rtbKeywords: String?) {
        Log.d("AdmobRewardedAdsProvider", "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.getRevenue())
        // Paid-event reporting is left entirely to the impression tracker; this provider adds only
        // a log line.
        adEventTracker.handlePaidEvent(ad, ilrdData, rtbKeywords)
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("AdmobRewardedAdsProvider", "onAdRevenueReceived:$revenue")
        // The listener receives every revenue value; only the first one under MAX also feeds the
        // eCPM record.
        _eventsListener?.onAdRevenueReceived(revenue)
        if (_mediationType == TTPMediationType.MAX) {
            val floatRevenue = revenue.toFloat()
            if (!ecpmRecorded) {
                // The eCPM is computed as a Float after conversion; for example, 0.002 becomes
                // 2.0, which is stored and sent as "2".
                val ecpm = floatRevenue * 1000
                _localStorage.setFloat("ttpFirstAdECPM", ecpm)
                ecpmRecorded = true
                Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$ecpm")
                analytics?.setUserProperties(
                    hashMapOf(
                        Pair(
                            "adECPM",
                            ecpm.roundToInt().toString()
                        )
                    )
                )
            }
        }
    }
}
