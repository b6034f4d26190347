/*
 * The paid impression is sent once per load, by whichever of the load and notifyShow comes second,
 * and only while the banner is showing; loadAd with null keeps the id given to setAdUnitId.
 * onPause and onResume do nothing, getAdaptiveBannerSize always gives null, and the ILRD revenue
 * is the fixed BANNER_REVENUE.
 */
package com.caltavia.ttplugins.adsmanager

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.View
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.enums.TTPConstants
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdSize
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

/**
 * Stand-in for the ad network SDK's banner (part of the ad mediation stand-in TTPAdsManagerImpl):
 * a plain placeholder view of the banner's size. A request with a non-empty ad unit id loads (on
 * the main thread), one with an empty id fails; a loaded banner reports its paid impression once
 * it shows.
 */
class PlaceholderBannerAd(private val serviceMap: TTPServiceManager.ServiceMap) : TTPBannerAd {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: TTPBannerAdListener? = null
    private var adUnitId = ""
    private var requestId: String? = null
    private var loaded = false
    private var showing = false
    private var impressionPending = false
    private var view: View? = null
    private var size: TTPAdSize? = null

    override fun getAdaptiveBannerSize(): Pair<Int, Int>? = null

    override fun notifyShow() {
        showing = true
        reportImpression()
    }

    override fun notifyHide() {
        showing = false
    }

    override fun onPause() {}

    override fun onResume() {}

    override fun setListener(listener: TTPBannerAdListener?) {
        this.listener = listener
    }

    override fun setAdSize(trueAdSize: TTPAdSize) {
        size = trueAdSize
    }

    override fun getAdView(): View = view ?: View(activity()).also {
        it.setBackgroundColor(Color.DKGRAY)
        it.minimumHeight = size?.getHeightInPixels(activity()) ?: 0
        view = it
    }

    override fun setAdUnitId(key: String?) {
        adUnitId = key ?: ""
    }

    override fun getAdNetwork(): String = TTPConstants.Providers.ADMOB
    override fun getAdRequestId(): String? = requestId
    override fun setAdRequestId(adRequestId: String?) {
        requestId = adRequestId
    }

    override fun loadAd(adUnitId: String?) {
        if (adUnitId != null) this.adUnitId = adUnitId
        mainHandler.post {
            loaded = this.adUnitId.isNotEmpty()
            if (!loaded) {
                listener?.onFailedToLoad(this, "no fill: empty ad unit id")
                return@post
            }
            impressionPending = true
            listener?.onLoaded(this, null)
            reportImpression()
        }
    }

    private fun reportImpression() {
        if (!showing || !impressionPending) return
        impressionPending = false
        listener?.onShown(this)
        listener?.onILRDDataReceived(this, Ilrd(adUnitId))
    }

    private fun activity() = serviceMap.getService<TTPAppInfo>(TTPAppInfo::class.java).activity

    override fun isLoaded(): Boolean = loaded
    override fun getAdapterResponseInfo(): List<Pair<String, Long>> = emptyList()
    override fun getAdSourceInstanceId(): String = adNetwork
    override fun getMediationGroupName(): String = adUnitId
    override fun getMediationAbTestName(): String? = null
    override fun getAbTestVariantName(): String? = null
    override fun maxAdUnitId(): String = adUnitId
    override fun maxNetworkName(): String = adNetwork
    override fun maxAdFormat(): String = "BANNER"

    private class Ilrd(private val adUnitId: String) : TTPILRDData {
        override fun getRevenue(): Float = BANNER_REVENUE
        override fun getCurrency(): String = "USD"
        override fun getPrecision(): Int = 1
        override fun getAdUnitID(): String = adUnitId
        override fun getCreativeIdentifier(): String = adUnitId
    }

    private companion object {
        /** The revenue of one banner impression, in USD. */
        const val BANNER_REVENUE = 0.0005f
    }
}
