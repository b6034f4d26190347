/*
 * Adapts an interstitial manager from the ads service to the plugin's interstitial provider
 * interface, and is itself the listener that receives the manager's ad callbacks. Each callback
 * logs, reports load, ready, request, show-failure or revenue data through the AdProvider or the
 * ImpressionHandler, then forwards to the events listener if one is set. Callbacks that arrive
 * before setListener only report; they are not replayed later. The show overloads must store the
 * location and mode on the ImpressionHandler before calling the manager, because onShown reads
 * them back when it builds impression parameters.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdProvider
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider

class AdmobInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val provider: AdProvider,
) : TTPInterstitialsProvider, TTPInterstitialAdListener {

    private val adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    /**
     * Property initializers run in declaration order, so adsManager must stay above this line; the
     * manager sends its load, show, click and revenue callbacks back to this object.
     */
    private val manager: TTPInterstitialManager = adsManager.createInterstitialManager(this)
    private val adType = TTPAdType.INTERSTITIALS
    private val eventsHelper = ImpressionHandler(serviceMap, adType)

    private var listener: TTPInterstitialEventsListener? = null

    override fun getKey() = manager.key

    override fun loaded() = manager.isLoaded

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        listener?.onILRD(eventsHelper.createIlrdParams(ilrdData, ad.adNetwork))
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("AdmobInterstitialsProvider", "onAdRevenueReceived:$revenue")
        listener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d("AdmobInterstitialsProvider", "onAdClicked")
        listener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("AdmobInterstitialsProvider", "onAdDismissedFullScreenContent")
        listener?.onAdClosed(ad.adNetwork)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorDetails: String?,
        reportEvents: Boolean,
    ) {
        Log.d("AdmobInterstitialsProvider", "onAdFailedToLoad:$errorMessage")
        // Load info is sent on every failure, but the ready event and the listener call happen
        // only when reportEvents is true.
        provider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, errorDetails)
        if (reportEvents) {
            provider.sendAdReadyEvent(
                false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                null
            )
            listener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
        }
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData
    ) {
        // Delegates with no adapter class name, so both overloads share one path.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adapterClassName: String?
    ) {
        Log.d(
            "AdmobInterstitialsProvider",
            "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}"
        )
        // Per-impression revenue scaled to a CPM value
        adsManager.setCpmKeywordForRequest(ilrdData.revenue * 1000)
        // Runs after the CPM keyword is set; for example, revenue of 0.0025 has already set a
        // keyword of 2.5.
        eventsHelper.handlePaidEvent(ad, ilrdData, adapterClassName)
    }

    override fun onLoaded(ad: TTPAd, cpm: Double?, eventCode: String?, reportEvent: Boolean) {
        // The event code goes into the load info only when reportEvent is true, yet the ready
        // event below always gets it and is sent either way.
        provider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (reportEvent) eventCode else null)
        provider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, cpm, null, eventCode )
        listener?.onAdLoaded(ad.adNetwork)
    }

    override fun onShowFailed(
        ad: TTPAd,
        errorMessage: String?,
        eventCode: String?
    ) {
        Log.d("AdmobInterstitialsProvider", "onAdFailedToShowFullScreenContent: $errorMessage")
        eventsHelper.reportAdShowFailed(adType, errorMessage, eventCode)
        listener?.onAdFailedToShow(ad.adNetwork, errorMessage)
    }

    override fun onShown(ad: TTPAd) {
        Log.d("AdmobInterstitialsProvider", "onAdShowedFullScreenContent")
        // These lines only log; the parameters come from manager.shownInterstitial and the
        // location stored by show.
        Log.d("TTPInterstitialAd", "onAdShown:location=${eventsHelper.location}")
        Log.d(
            "TTPInterstitialAd",
            "local log - adShow , params - ${eventsHelper.createAdShowParams(manager.shownInterstitial)}"
        )
        Log.d(
            "TTPInterstitialAd",
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                eventsHelper.createFirebaseImpressionParams(manager.shownInterstitial, null)
            )
        )
        listener?.onAdShown(ad.adNetwork)
    }

    override fun sendAdRequest(waterfallKey: String?, adRequestId: String) {
        provider.sendAdRequestEvent(adType, waterfallKey, adRequestId)
    }

    override fun setKey(key: String) {
        manager.key = key
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        this.listener = listener
    }

    override fun setWaterfall(waterfall: List<String>) {
        manager.setWaterfall(waterfall)
    }

    /**
     * With no mode given, the impression uses the normal interstitial mode.
     */
    override fun show(location: String) {
        eventsHelper.location = location
        eventsHelper.interstitialRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        manager.show()
    }

    /**
     * rvMode is stored as passed, including null.
     */
    override fun show(location: String, rvMode: TTPInterstitialRvMode?) {
        eventsHelper.location = location
        eventsHelper.interstitialRvMode = rvMode
        manager.show()
    }

    override fun startCaching() {
        manager.startCaching()
    }
}
