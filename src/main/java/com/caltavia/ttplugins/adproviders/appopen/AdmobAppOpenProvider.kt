/*
 * Adapts the ads manager's app-open ad to the TTPAppOpenProvider interface. loadAd takes the ad
 * from the manager, attaches a new AppOpenAdListener carrying a fresh request id, reports the
 * request and then starts the load. The listener later reads adProvider, adType, eventHelper and
 * listener back from this provider to report results and forward callbacks. show, loaded and the
 * event-parameter methods all act on the ad kept from the last loadAd, so before the first load
 * they do nothing, return false or pass a null ad.
 */
package com.caltavia.ttplugins.adproviders.appopen

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdProvider
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import org.json.JSONObject
import java.util.UUID

class AdmobAppOpenProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    internal val adProvider: AdProvider,
) : TTPAppOpenProvider {

    internal val adType = TTPAdType.APP_OPEN

    /**
     * Returns the manager's default network name until loadAd has stored an ad.
     */
    override fun getAdNetwork(): String = ad?.adNetwork ?: adsManager.defaultNetworkName

    internal val eventHelper = ImpressionHandler(serviceMap, adType)
    /**
     * Read once at construction; show and every loadAd use this same activity.
     */
    private val activity = serviceMap.getService(TTPAppInfo::class.java).activity
    private val adsManager = serviceMap.getService(TTPAdsManager::class.java)
    /**
     * Replaced on every loadAd call.
     */
    private var ad: TTPAppOpenAd? = null
    /**
     * Internal so AppOpenAdListener can forward callbacks to it; while null, those callbacks are
     * dropped.
     */
    internal var listener: TTPAppOpenListener? = null

    override fun shouldWaitForMediationInit(): Boolean =
        adsManager.mediationProvider.appOpenShouldWaitForMedInit()

    override fun show() {
        ad?.show(activity)
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        listener = appOpenListener
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return eventHelper.createFirebaseImpressionParams(ad, null)
    }

    override fun getAdShowEventParameters(): JSONObject = eventHelper.createAdShowParams(ad)

    override fun loaded(): Boolean {
        return ad?.isLoaded ?: false
    }

    override fun loadAd(key: String, callFakeLoadFailure: Boolean, callFakeShowFailure: Boolean) {
        Log.d(TAG, "loadAd::key=$key")
        // Each load takes the manager's current appOpenAd again, replacing the stored reference.
        ad = adsManager.appOpenAd
        val adRequestId = UUID.randomUUID().toString()

        // Attached before the load starts, so any callback from that load already reaches a
        // listener holding this request's id.
        ad?.setAdListener(AppOpenAdListener(adRequestId, this))

        // Sent with the same id that the listener later stamps on the ad, linking the request
        // event to its load result.
        adProvider.sendAdRequestEvent(adType, null, adRequestId)
        ad?.loadAd(activity, key)
    }

    private companion object {
        const val TAG = "AdmobAppOpenProvider"
    }
}
