/*
 * Mediation starts during construction, and listeners learn when it has started through a
 * handshake. A listener that registers before mediation starts is queued, and one that registers
 * afterwards is called at once. Each ad kind's provider is built the first time it is asked for
 * and gets this object as its AdProvider. That provider's request, loaded and ready events come
 * back through the methods below and end up in logAnalytics.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.adproviders.appopen.AdmobAppOpenProvider
import com.caltavia.ttplugins.adproviders.banners.AdmobBannersProvider
import com.caltavia.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.caltavia.ttplugins.adproviders.rewardedinter.AdmobRewardedInterstitialsProvider
import com.caltavia.ttplugins.adproviders.rvs.AdmobRewardedAdsProvider
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialsProvider
import org.json.JSONException
import org.json.JSONObject

/**
 * The ad provider module: starts mediation through the ads manager, hands out one provider per ad
 * kind (created on first use) and reports their ad events to analytics.
 */
class TTPAdProviderImpl(private val serviceMap: TTPServiceManager.ServiceMap, params: JSONObject?) :
    TTPAdProvider, AdProvider, TTPMediationProvider.TTPMediationProviderListener {

    private val adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    /**
     * Nullable, so without an Analytics service every event is dropped quietly in logAnalytics.
     */
    private val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    /**
     * Listeners waiting for mediation to start. Guarded by its own monitor and emptied once
     * mediation succeeds.
     */
    private val mediationListeners = mutableListOf<TTPMediationListener>()
    /**
     * Volatile, so isMediationInitiated can read it without taking the lock and still see the
     * value onInit set.
     */
    @Volatile
    private var mediationInitiated = false

    /**
     * Kotlin's default lazy is synchronized, so each provider is built once, on its first getter
     * call, even if several threads ask at the same time.
     */
    private val bannersAdProvider by lazy { AdmobBannersProvider(serviceMap, this) }
    private val interstitialsProvider by lazy { AdmobInterstitialsProvider(serviceMap, this) }
    private val rewardedAdsProvider by lazy { AdmobRewardedAdsProvider(serviceMap, this) }
    private val rewardedInterstitialsProvider by lazy { AdmobRewardedInterstitialsProvider(serviceMap, this) }
    private val appOpenProvider by lazy { AdmobAppOpenProvider(serviceMap, this) }

    /**
     * Properties initialize in textual order, so mediationListeners and the lazy providers must
     * stay above this block. If initializeMediation called onInit synchronously, the list would
     * otherwise not exist yet.
     */
    init {
        adsManager.mediationProvider.initializeMediation(this)
    }

    override fun onInit(isSuccess: Boolean) {
        Log.d(TAG, "onMediationInit:success=$isSuccess")
        // A failed start leaves the flag false and keeps the queued listeners. A later successful
        // onInit would still deliver to them.
        if (!isSuccess) return
        // The flag is set and the queue is copied and cleared under one lock. The callbacks then
        // run outside it, so a listener that calls register from its callback does not block.
        val listeners = synchronized(mediationListeners) {
            mediationInitiated = true
            mediationListeners.toList().also { mediationListeners.clear() }
        }
        listeners.forEach { it.onMediationInit() }
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider = bannersAdProvider

    override fun getInterstitialAdsProvider(): TTPInterstitialsProvider = interstitialsProvider

    override fun getRewardedAdsProvider(): TTPRewardedAdsProvider = rewardedAdsProvider

    override fun getRewardedInterstitialsProvider(): TTPRewardedInterstitialsProvider = rewardedInterstitialsProvider

    override fun getAppOpenProvider(): TTPAppOpenProvider = appOpenProvider

    override fun isMediationInitiated(): Boolean = mediationInitiated

    /**
     * Shares the lock with onInit, so each listener is either in the queue when onInit copies it
     * or sees the flag already true. It is never missed and never called twice. For example, A
     * registers, then onInit(true) calls A, then B registers and is called directly here.
     */
    override fun register(listener: TTPMediationListener) {
        val initiated = synchronized(mediationListeners) {
            if (!mediationInitiated) mediationListeners.add(listener)
            mediationInitiated
        }
        if (initiated) listener.onMediationInit()
    }

    override fun sendAdRequestEvent(adType: TTPAdType, locationOrWaterfallKey: String?, adRequestId: String) {
        val params = JSONObject()
        try {
            params.put("adType", AdProvidersUtils.adTypeToString(adType))
            // A null location or waterfall key is sent as "NA".
            params.put("location", locationOrWaterfallKey ?: "NA")
            params.put("adRequestId", adRequestId)
        } catch (e: JSONException) {
            Log.e(TAG, "sendAdRequestEvent: $e")
        }
        logAnalytics("adRequest", params)
    }

    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: List<Pair<String, Long>>?, adUnitId: String?) {
        // A null response list is passed on as an empty one.
        TTPUtils.sendAdLoadedInfo(AdProvidersUtils.adTypeToString(adType), adapterResponseInfo ?: emptyList(), analytics, adUnitId)
    }

    override fun sendAdReadyEvent(
        success: Boolean,
        adNetwork: String?,
        adType: TTPAdType,
        ad: TTPAd?,
        loadTimeOrCpm: Double?,
        error: String?,
        eventCode: String?,
    ) {
        // Starts from the ad's mediation fields (the ad may be null), and the fixed fields are
        // added on top.
        val params = AdProvidersUtils.buildMediationParams(ad)
        try {
            params.put("adType", AdProvidersUtils.adTypeToString(adType))
            params.put("success", success)
            params.put("adProvider", adNetwork ?: "NA")
            params.put("adRequestId", ad?.adRequestId ?: "NA")
            // The "loadTime" key carries whichever number the caller passed, load time or CPM.
            // This and the two fields below are left out when null.
            if (loadTimeOrCpm != null) params.put("loadTime", loadTimeOrCpm)
            if (error != null) params.put("error", error)
            if (eventCode != null) params.put("eventCode", eventCode)
        } catch (e: JSONException) {
            Log.e(TAG, "sendAdReadyEvent: $e")
        }
        logAnalytics("adIsReady", params)
    }

    override fun logAnalytics(event: String, params: JSONObject?) {
        // Every event goes to the Firebase target only.
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, event, params, false)
    }

    private companion object {
        const val TAG = "TTPAdProviderImpl"
    }
}
