/*
 * Wraps the ads manager's banner ad as a TTPBannersAdProvider and keeps the visibility and
 * impression-logging state around it. The expected order is setAdKey, calculateBannerSizes, then
 * initBanners, which on the UI thread registers pause and resume forwarding and sets the banner's
 * size, unit id and listener; requestBanner then loads with a fresh request id. BannerAdListener
 * turns banner callbacks into breadcrumbs, analytics events and listener calls. The "Banner Ad
 * Impression" event is logged once per load: right away if the banner is showing, otherwise
 * deferred through shouldLogImpression to the next notifyShow.
 */
package com.caltavia.ttplugins.adproviders.banners

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import com.caltavia.ttplugins.adproviders.AdProvider
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdSize
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdSizeFactory
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONObject
import java.util.UUID

class AdmobBannersProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: AdProvider,
) : TTPBannersAdProvider {

    private val adType: TTPAdType = TTPAdType.BANNERS
    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val lifeCycleMgr: TTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
    private val eventHelper = ImpressionHandler(serviceMap, adType)
    private val analytics = serviceMap.getService(Analytics::class.java)
    /**
     * Set by setAdKey; initBanners returns early while it is null or empty, and requestBanner
     * passes it to loadAd unchanged.
     */
    private var adKey: String? = null
    private var listener: TTPBannersListener? = null
    /**
     * Set to true only by initBanners after the key check; nothing here resets it.
     */
    private var initialized = false
    /**
     * Toggled by notifyShow and notifyHide; BannerAdListener.onLoaded reads it to decide whether
     * to log the impression at once.
     */
    private var showing = false
    /**
     * Rebuilt on every load with the banner's network under "adProvider" and shared by the
     * impression and click events; null before the first load.
     */
    private var adEventParams: JSONObject? = null
    /**
     * Set on each load and cleared once the impression is logged, limiting it to one impression
     * event per loaded ad.
     */
    private var shouldLogImpression = false

    /**
     * Both sizes are assigned only in calculateBannerSizes; the size getters, getHeightInPixels
     * and configureBannerAd throw UninitializedPropertyAccessException if called before it.
     */
    private lateinit var realBannerAdSize: TTPAdSize
    private lateinit var houseAdSize: TTPAdSize

    /**
     * Fetched once; every load, visibility and lifecycle call goes to this same object.
     */
    private val bannerAd = serviceMap.getService(TTPAdsManager::class.java).bannerAd

    override fun isInitialized(): Boolean = initialized

    /**
     * The house-ad size is always generic; the real banner is generic in landscape and adaptive,
     * sized from bannerAd, in portrait. For example, isLandscape = false gives a generic portrait
     * house size and an adaptive real size.
     */
    override fun calculateBannerSizes(isLandscape: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=$isLandscape")
        houseAdSize = TTPAdSizeFactory.createGenericAdSize(appInfo.activity, isLandscape)
        realBannerAdSize = if (isLandscape) {
            TTPAdSizeFactory.createGenericAdSize(appInfo.activity, true)
        } else {
            TTPAdSizeFactory.createAdaptiveBannersAdSize(bannerAd)
        }
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int> =
        Pair(houseAdSize.width, houseAdSize.height)

    override fun getRealBannerSize(): Pair<Int, Int> =
        Pair(realBannerAdSize.width, realBannerAdSize.height)

    override fun getHeightInPixels(): Int = realBannerAdSize.getHeightInPixels(appInfo.activity)

    override fun getAdView(): View = bannerAd.adView

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return eventHelper.createFirebaseImpressionParams(bannerAd, null)
    }

    override fun getAdShowEventParameters(): JSONObject = eventHelper.createAdShowParams(bannerAd)

    override fun initBanners() {
        Log.v(TAG, "initBannersService:key=$adKey")
        // TextUtils.isEmpty is true for both null and "", and in that case initialized stays
        // false.
        if (TextUtils.isEmpty(adKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }
        initialized = true
        // runOnUiThread runs the block at once when already on the UI thread and otherwise queues
        // it, so initialized can be true before the banner is configured.
        appInfo.activity.runOnUiThread {
            configureBannerAd(this)
        }
    }

    override fun setAdKey(key: String?) {
        adKey = key
    }

    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        bannerAd.notifyHide()
        // The banner is told first; after this, a load completing while hidden defers its
        // impression.
        showing = false
    }

    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $shouldLogImpression")
        showing = true
        bannerAd.notifyShow()
        // Clears interstitialRvMode on eventHelper, as the app-open listener does on show.
        eventHelper.interstitialRvMode = null

        // True only when a load finished while hidden; the analytics event uses the parameters
        // built at load time, and the two debug logs only print.
        if (shouldLogImpression) {
            Log.d(
                TAG,
                "local log - adShow , params - " + eventHelper.createAdShowParams(bannerAd),
            )
            Log.d(
                TAG,
                "local log - custom_ad_impression , params - " + eventHelper.createFirebaseImpressionParams(
                    bannerAd,
                    null,
                ),
            )
            adProvider.logAnalytics("Banner Ad Impression", adEventParams)
            shouldLogImpression = false
        }
    }

    override fun setListener(bannersListener: TTPBannersListener?) {
        listener = bannersListener
    }

    override fun requestBanner() {
        val adRequestId = UUID.randomUUID().toString()

        // The request event is sent only when debug events are on; a null analytics service counts
        // as off.
        if (analytics?.isDebugEvents == true) {
            adProvider.sendAdRequestEvent(adType, null, adRequestId)
        }

        // Set before loadAd so the load's callbacks refer to this request.
        bannerAd.setAdRequestId(adRequestId)
        bannerAd.loadAd(adKey)
    }

    /**
     * Forwards only activity pause and resume to the banner; the other callbacks do nothing, and
     * onBackPressed and onActivityResult return false.
     */
    private class BannerLifeCycleListener(private val provider: AdmobBannersProvider) :
        TTPAppLifeCycleMgr.Listener {
        override fun onStart(state: Bundle?) {}
        override fun onBackPressed(): Boolean = false
        override fun onPaused() {
            provider.bannerAd.onPause()
        }

        override fun onResume(startingState: TTPSessionMgr.SessionState?) {
            provider.bannerAd.onResume()
        }

        override fun onStop() {}
        override fun onDestroy() {}
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            false
    }

    private class BannerAdListener(private val provider: AdmobBannersProvider) :
        TTPBannerAdListener {
        override fun onClick(ad: TTPAd) {
            Log.v(TAG, "AdListener:: onAdClicked")
            TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=${ad.adNetwork}")
            provider.adProvider.logAnalytics("Banner Ad Click", provider.adEventParams)
            provider.listener?.onAdClicked()
        }

        /**
         * Forwarded to the listener as onAdOpened.
         */
        override fun onShown(ad: TTPAd) {
            Log.v(TAG, "AdListener:: onAdClosed")
            TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=${ad.adNetwork}")
            provider.listener?.onAdOpened()
        }

        override fun onClosed(ad: TTPAd) {
            Log.v(TAG, "AdListener:: onAdClosed")
            TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=${ad.adNetwork}")
            provider.listener?.onAdClosed()
        }

        /**
         * Load-result reports are sent only when debug events are on; the listener is always
         * called, with "no message" in place of a null error.
         */
        override fun onFailedToLoad(ad: TTPAd, errorMsg: String?) {
            Log.d(TAG, "AdListener:: onAdFailedToLoad - $errorMsg")
            TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdFailedToLoad:adNetwork=${ad.adNetwork}")

            // report debug event.
            if (provider.analytics?.isDebugEvents == true) {
                provider.adProvider.sendAdLoadedInfo(
                    provider.adType,
                    ad.adapterResponseInfo,
                    null,
                )

                AdProvider.AdEventReporter.reportAdLoadResult(
                    provider.adProvider,
                    success = false,
                    adNetwork = provider.bannerAd.adNetwork,
                    adType = provider.adType,
                    ad = ad,
                    ilrd = null,
                    error = errorMsg,
                )
            }

            provider.listener?.onAdFailedToLoad(errorMsg ?: "no message")
        }

        /**
         * Order: mark the impression as pending, rebuild the event parameters, log the impression
         * now if showing, send the debug reports, then notify the listener.
         */
        override fun onLoaded(ad: TTPAd, ilrd: Double?) {
            provider.shouldLogImpression = true
            Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=${ad.adNetwork}")
            TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdLoaded:adNetwork=${ad.adNetwork}")
            provider.adEventParams = JSONObject()
            provider.adEventParams?.put("adProvider", provider.bannerAd.adNetwork)

            // Logging here and clearing the flag keeps the next notifyShow from logging the same
            // impression again.
            if (provider.showing) {
                Log.d(
                    TAG,
                    "local log - adShow , params - " + provider.eventHelper.createAdShowParams(ad),
                )
                Log.d(
                    TAG,
                    "local log - custom_ad_impression , params - " + provider.eventHelper.createFirebaseImpressionParams(
                        ad,
                        null,
                    ),
                )
                provider.adProvider.logAnalytics("Banner Ad Impression", provider.adEventParams)
                provider.shouldLogImpression = false
            } else {
                Log.d(
                    TAG,
                    "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing",
                )
            }

            // report debug
            if (provider.analytics?.isDebugEvents == true) {
                provider.adProvider.sendAdLoadedInfo(
                    provider.adType,
                    ad.adapterResponseInfo,
                    null,
                )

                AdProvider.AdEventReporter.reportAdLoadResult(
                    provider.adProvider,
                    success = true,
                    adNetwork = provider.bannerAd.adNetwork,
                    adType = provider.adType,
                    ad = ad,
                    ilrd = ilrd,
                )
            }

            provider.listener?.onAdLoaded(ad.adNetwork)
        }

        /**
         * Same handling as the app-open listener: record the paid event, then pass ILRD parameters
         * for the ad's network to the listener.
         */
        override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
            Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
            provider.eventHelper.handlePaidEvent(ad, ilrdData, null)
            provider.listener?.onILRD(provider.eventHelper.createIlrdParams(ilrdData, ad.adNetwork))
        }
    }

    private companion object {
        const val TAG = "AdmobBannersProvider"

        /**
         * Takes the provider explicitly because it lives in the companion object; it reads
         * realBannerAdSize, so calculateBannerSizes must have run first.
         */
        fun configureBannerAd(adProvider: AdmobBannersProvider) {
            // Each call registers another lifecycle listener; nothing here unregisters it.
            adProvider.lifeCycleMgr.register(BannerLifeCycleListener(adProvider))
            adProvider.bannerAd.setAdSize(adProvider.realBannerAdSize)
            // A null key becomes "", although initBanners only gets here with a non-empty key.
            adProvider.bannerAd.setAdUnitId(adProvider.adKey ?: "")
            adProvider.bannerAd.setListener(BannerAdListener(adProvider))
        }
    }
}
