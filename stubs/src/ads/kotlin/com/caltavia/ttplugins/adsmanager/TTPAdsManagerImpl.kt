/*
 * Every ad plays through the one lazily built house interstitial. play() posts to the main thread
 * and records the ad in playing, and the house listener routes shown, clicked and closed back to
 * that ad's AdEvents, so only one ad is tracked at a time. The interstitial and rewarded managers
 * share the Waterfall base, which loads the configured tiers in order and then the key, moving on
 * after each failure. App-open and rewarded-interstitial ads report straight to their own listener
 * and do not reload. initializeMediation succeeds inside the call, and setMobileAsConfig and
 * updateLocationsConfiguration ignore their arguments.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Pair
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.houseinterstitial.TTPHouseInterstitialFactory
import com.caltavia.ttplugins.core.enums.TTPConstants
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.caltavia.ttplugins.core.interfaces.delegates.TTPHouseInterstitialListener
import org.json.JSONObject
import java.util.UUID

/**
 * Stand-in for the ad mediation layer: the ad network's SDK with its mediation, an outside ad
 * service that is not rebuilt. Mediation initialises at once. An ad with a non-empty ad unit id
 * loads (on the main thread, as the SDK calls back), one with an empty id fails to load. The
 * mediation serves the house adapters (TTPConstants.Providers.HOUSE_INTER / HOUSE_RV): a shown ad
 * plays through the house interstitial, which reports shown, clicked and closed; its paid event
 * carries the impression's revenue. A rewarded ad earns its reward when watched to the close.
 * Request keywords are kept. A manager caches its next ad after each close.
 */
class TTPAdsManagerImpl(serviceMap: TTPServiceManager.ServiceMap, params: JSONObject?) :
    TTPAdsManager, TTPMediationProvider {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val keywords = LinkedHashMap<String, String>()

    /** The ad that plays now; the one house interstitial reports to it. */
    private var playing: HouseAd? = null
    private val houseInterstitial by lazy {
        TTPHouseInterstitialFactory.getInstance().createHouseInterstitial(object : TTPHouseInterstitialListener {
            override fun onShown() {
                playing?.let { it.watched = true; it.events.shown(it) }
            }

            override fun onClicked() {
                playing?.let { it.events.clicked(it) }
            }

            override fun onClosed() {
                val ad = playing ?: return
                playing = null
                // A close with no onShown before it is reported as a failed show, so a rewarded ad
                // earns nothing from it.
                if (ad.watched) ad.events.closed(ad) else ad.events.showFailed(ad, "no house interstitial video")
            }
        })
    }

    // ── TTPAdsManager ──

    override fun setKeywordForRequest(key: String, value: String) {
        synchronized(keywords) { keywords[key] = value }
    }

    override fun setCpmKeywordForRequest(rate: Float) {
        setKeywordForRequest(CPM_KEYWORD, rate.toString())
    }

    override fun getKeywordsKeyValueList(): List<String> =
        synchronized(keywords) { keywords.map { (key, value) -> "$key:$value" } }

    override fun getAdPlatform(): String = "admob"

    override fun getDefaultNetworkName(): String = TTPConstants.Providers.ADMOB

    override fun getMediationProvider(): TTPMediationProvider = this

    private val bannerAd by lazy { PlaceholderBannerAd(serviceMap) }

    override fun getBannerAd(): TTPBannerAd = bannerAd

    override fun getAppOpenAd(): TTPAppOpenAd = AppOpenAd()

    override fun getRewardedInterstitialAd(): TTPRewardedInterstitialAd = RewardedInterstitialAd()

    override fun createInterstitialManager(listener: TTPInterstitialAdListener): TTPInterstitialManager =
        InterstitialManager(listener)

    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        RewardedVideoManager(listener)

    // ── TTPMediationProvider ──

    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        listener.onInit(true)
    }

    override fun appOpenShouldWaitForMedInit(): Boolean = false

    /** The mediation has no other networks to configure. */
    override fun setMobileAsConfig(isEnabled: Boolean, isHeaderBidding: Boolean, networks: List<String>?) {}

    // ── ads ──

    /** What an ad reports to whoever made it. */
    private interface AdEvents {
        fun loaded(ad: HouseAd)
        fun failedToLoad(ad: HouseAd, error: String)
        fun shown(ad: HouseAd)
        fun clicked(ad: HouseAd)
        fun closed(ad: HouseAd)
        fun showFailed(ad: HouseAd, error: String)
    }

    /** One ad that a house adapter of the mediation serves. */
    private open inner class HouseAd(val adapter: String, val format: String, val revenue: Double) : TTPAd {
        lateinit var events: AdEvents
        var adUnitId = ""
        var watched = false
        private var requestId: String? = null
        private var loaded = false
        var loadTime = 0L

        override fun getAdNetwork(): String = TTPUtils.convertAdMobMedName(adapter)
        override fun getAdRequestId(): String? = requestId
        override fun setAdRequestId(adRequestId: String?) {
            requestId = adRequestId
        }

        override fun isLoaded(): Boolean = loaded
        override fun getAdapterResponseInfo(): List<Pair<String, Long>> = listOf(Pair(adapter, loadTime))
        override fun getAdSourceInstanceId(): String = adapter
        override fun getMediationGroupName(): String = adUnitId
        override fun getMediationAbTestName(): String? = null
        override fun getAbTestVariantName(): String? = null
        override fun maxAdUnitId(): String = adUnitId
        override fun maxNetworkName(): String = adNetwork
        override fun maxAdFormat(): String = format

        override fun loadAd(adUnitId: String?) {
            this.adUnitId = adUnitId ?: ""
            val start = SystemClock.elapsedRealtime()
            mainHandler.post {
                loadTime = SystemClock.elapsedRealtime() - start
                loaded = this.adUnitId.isNotEmpty()
                if (loaded) events.loaded(this) else events.failedToLoad(this, "no fill: empty ad unit id")
            }
        }

        /** A loaded ad plays once. */
        fun play() {
            // Loaded is cleared before the post, so a second play of the same ad fails at once
            // instead of showing twice.
            if (!loaded) {
                events.showFailed(this, "ad not loaded")
                return
            }
            loaded = false
            mainHandler.post {
                playing = this
                houseInterstitial.show()
            }
        }

        fun ilrd(): TTPILRDData = Ilrd(revenue, adUnitId)
    }

    private class Ilrd(private val revenue: Double, private val adUnitId: String) : TTPILRDData {
        override fun getRevenue(): Float = revenue.toFloat()
        override fun getCurrency(): String = "USD"
        override fun getPrecision(): Int = PRECISION_ESTIMATED
        override fun getAdUnitID(): String = adUnitId
        override fun getCreativeIdentifier(): String = adUnitId
    }

    /** Tries the waterfall's ad units in order, then the key. */
    private abstract inner class Waterfall {
        var unitKey = ""
        var tiers: List<String> = emptyList()
        var ad: HouseAd? = null

        /**
         * The key is always tried last: for tiers [a, b] and key k, tier indexes 0, 1 and 2 load
         * a, b and k.
         */
        fun units(): List<String> = tiers + unitKey

        abstract fun newAd(): HouseAd

        fun startCaching() {
            if (ad != null) return
            load(0)
        }

        fun load(tier: Int) {
            val next = newAd()
            ad = next
            next.adRequestId = UUID.randomUUID().toString()
            requested(next)
            next.loadAd(units()[tier])
        }

        /** A failed tier moves on to the next; true when it was the last. */
        fun failed(tier: Int): Boolean {
            if (tier + 1 < units().size) {
                load(tier + 1)
                return false
            }
            ad = null
            return true
        }

        /**
         * An id found in no tier counts as tier 0; with repeated ids, indexOf gives the first.
         */
        fun tierOf(ad: HouseAd): Int = units().indexOf(ad.adUnitId).coerceAtLeast(0)

        fun keywordsText(): String? = keywordsKeyValueList.takeIf { it.isNotEmpty() }?.joinToString(";")

        abstract fun requested(ad: HouseAd)
    }

    private inner class InterstitialManager(private val listener: TTPInterstitialAdListener) :
        Waterfall(), TTPInterstitialManager, AdEvents {
        private var shown: HouseAd? = null

        override fun newAd() = HouseAd(TTPConstants.Providers.HOUSE_INTER, "INTER", INTERSTITIAL_REVENUE).also { it.events = this }
        override fun requested(ad: HouseAd) = listener.sendAdRequest(unitKey, ad.adRequestId)

        override fun getKey(): String = unitKey
        override fun setKey(keyName: String) {
            unitKey = keyName
        }

        override fun setWaterfall(miniWaterfall: List<String>) {
            tiers = miniWaterfall
        }

        override fun isLoaded(): Boolean = ad?.isLoaded == true
        override fun getShownInterstitial(): TTPAd? = shown

        override fun show() {
            // With no cached ad, a fresh, unloaded ad is made, so play() reports a failed show and
            // the failure handler starts caching.
            val current = ad ?: newAd()
            if (current.isLoaded) {
                ad = null
                shown = current
            }
            current.play()
        }

        override fun loaded(ad: HouseAd) = listener.onLoaded(ad, ad.loadTime.toDouble(), ad.adUnitId, true)

        override fun failedToLoad(ad: HouseAd, error: String) {
            val last = failed(tierOf(ad))
            listener.onFailedToLoad(ad, error, ad.adUnitId, last)
        }

        override fun shown(ad: HouseAd) {
            listener.onShown(ad)
            listener.onILRDDataReceived(ad, ad.ilrd(), ad.adapter)
            listener.onAdRevenuePaid(ad, ad.ilrd())
            listener.onAdRevenueReceived(ad.revenue)
        }

        override fun clicked(ad: HouseAd) = listener.onClick(ad)

        override fun closed(ad: HouseAd) {
            listener.onClosed(ad)
            startCaching()
        }

        override fun showFailed(ad: HouseAd, error: String) {
            listener.onShowFailed(ad, error, ad.adUnitId)
            startCaching()
        }
    }

    private inner class RewardedVideoManager(private val listener: TTPRewardedAdsListener) :
        Waterfall(), TTPRewardedVideoManager, AdEvents {
        private var shown: HouseAd? = null
        private var location = DEFAULT_LOCATION
        private val locations = LinkedHashSet<String>()
        private var rewardListener: TTPEarnedRewardListener? = null

        override fun newAd() = HouseAd(TTPConstants.Providers.HOUSE_RV, "REWARDED", REWARDED_REVENUE).also { it.events = this }
        override fun requested(ad: HouseAd) = listener.sendAdRequest(location, ad.adRequestId)

        override fun getKey(): String = unitKey
        override fun setKey(key: String) {
            unitKey = key
        }

        override fun setWaterfall(waterfall: List<String>) {
            tiers = waterfall
        }

        /** Every location that the game named shares the one key. */
        override fun getLocationsWithTheSameKey(location: String): List<String> = (locations + location).toList()

        override fun isLoaded(location: String?): Boolean {
            location?.let { locations.add(it) }
            return ad?.isLoaded == true
        }

        /** Every location shares the one key, so the per-location configuration changes nothing. */
        override fun updateLocationsConfiguration(locationsConfiguration: JSONObject?) {}

        override fun getShownRewardedAd(): TTPAd? = shown
        override fun getLocation(): String = location

        override fun show(location: String, listener: TTPEarnedRewardListener) {
            this.location = location
            locations.add(location)
            val current = ad ?: newAd()
            if (current.isLoaded) {
                ad = null
                shown = current
                rewardListener = listener
            }
            current.play()
        }

        override fun loaded(ad: HouseAd) = listener.onLoaded(ad, ad.loadTime.toDouble(), location, keywordsText(), true)

        override fun failedToLoad(ad: HouseAd, error: String) {
            val last = failed(tierOf(ad))
            listener.onFailedToLoad(ad, error, location, keywordsText(), last, true)
        }

        override fun shown(ad: HouseAd) {
            listener.onShown(ad)
            listener.onILRDDataReceived(ad, ad.ilrd(), keywordsText())
            listener.onAdRevenuePaid(ad, ad.ilrd())
            listener.onAdRevenueReceived(ad.revenue)
        }

        override fun clicked(ad: HouseAd) = listener.onClick(ad)

        override fun closed(ad: HouseAd) {
            // The reward goes only to the listener kept by a show of a loaded ad, and that
            // listener is cleared after one use.
            rewardListener?.onUserEarnedReward(REWARD_AMOUNT, REWARD_TYPE, ad.adNetwork)
            rewardListener = null
            listener.onClosed(ad)
            startCaching()
        }

        override fun showFailed(ad: HouseAd, error: String) {
            rewardListener = null
            listener.onShowFailed(ad, error, location)
            startCaching()
        }
    }

    private inner class AppOpenAd : HouseAd(TTPConstants.Providers.HOUSE_INTER, "APP_OPEN", APP_OPEN_REVENUE),
        TTPAppOpenAd, AdEvents {
        private var listener: TTPAppOpenAdListener? = null

        init {
            events = this
        }

        override fun setAdListener(listener: TTPAppOpenAdListener?) {
            this.listener = listener
        }

        override fun loadAd(activity: Activity?, adUnitId: String?) = loadAd(adUnitId)
        override fun show(activity: Activity?) = play()

        override fun loaded(ad: HouseAd) {
            listener?.onLoaded(ad, ad.loadTime.toDouble())
        }

        override fun failedToLoad(ad: HouseAd, error: String) {
            listener?.onFailedToLoad(ad, error)
        }

        override fun shown(ad: HouseAd) {
            listener?.onShown(ad)
            listener?.onILRDDataReceived(ad, ad.ilrd())
            listener?.onAdRevenuePaid(ad, ad.ilrd())
            listener?.onAdRevenueReceived(ad.revenue)
        }

        override fun clicked(ad: HouseAd) {
            listener?.onClick(ad)
        }

        override fun closed(ad: HouseAd) {
            listener?.onClosed(ad)
        }

        override fun showFailed(ad: HouseAd, error: String) {
            listener?.onShowFailed(error)
        }
    }

    private inner class RewardedInterstitialAd :
        HouseAd(TTPConstants.Providers.HOUSE_RV, "REWARDED_INTERSTITIAL", REWARDED_INTERSTITIAL_REVENUE),
        TTPRewardedInterstitialAd, AdEvents {
        private var listener: TTPRewardedInterstitialAdListener? = null
        private var rewardListener: TTPEarnedRewardListener? = null

        init {
            events = this
        }

        override fun setAdListener(listener: TTPRewardedInterstitialAdListener?) {
            this.listener = listener
        }

        override fun show(activity: Activity?, listener: TTPEarnedRewardListener?) {
            rewardListener = listener
            play()
        }

        override fun loaded(ad: HouseAd) {
            listener?.onLoaded(ad, ad.loadTime.toDouble())
        }

        override fun failedToLoad(ad: HouseAd, error: String) {
            listener?.onFailedToLoad(ad, error)
        }

        override fun shown(ad: HouseAd) {
            listener?.onShown(ad)
            listener?.onILRDDataReceived(ad, ad.ilrd())
            listener?.onAdRevenuePaid(ad, ad.ilrd())
            listener?.onAdRevenueReceived(ad.revenue)
        }

        override fun clicked(ad: HouseAd) {
            listener?.onClick(ad)
        }

        override fun closed(ad: HouseAd) {
            rewardListener?.onUserEarnedReward(REWARD_AMOUNT, REWARD_TYPE, ad.adNetwork)
            listener?.onClosed(ad)
        }

        override fun showFailed(ad: HouseAd, error: String) {
            listener?.onShowFailed(error)
        }
    }

    private companion object {
        const val CPM_KEYWORD = "cpm"
        const val DEFAULT_LOCATION = "default"
        /** The revenue of one impression, in USD, per format. */
        const val INTERSTITIAL_REVENUE = 0.004
        const val REWARDED_REVENUE = 0.012
        const val APP_OPEN_REVENUE = 0.003
        const val REWARDED_INTERSTITIAL_REVENUE = 0.008
        const val PRECISION_ESTIMATED = 1
        const val REWARD_AMOUNT = 1
        const val REWARD_TYPE = "reward"
    }
}
