/*
 * Runs interstitial ads: it pulls its collaborators from the service map, takes the ad unit key
 * and adapter waterfall from local and then remote configuration, and starts caching once no-ads,
 * remote config and mediation state allow it. Callers use isReady/show for normal ads and
 * showAsRVBackfill for rewarded-video backfill. The provider then calls back through the
 * TTPInterstitialEventsListener methods, which update the shared visibility, backfill, revenue and
 * location state and pass each event on to Unity, the popup manager and the backfill listener.
 * Paid-event data is stored for the close message and handed to a process-wide revenue callback
 * held in the companion object.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.Billing
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupNotifier
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

import java.util.concurrent.ScheduledThreadPoolExecutor

import org.json.JSONException
import org.json.JSONObject

/**
 * Interstitial service.
 *
 * Wires the ad provider, popup manager, billing and remote config services, starts caching
 * once mediation is initialized, shows interstitials (also as rewarded-video backfill),
 * reports analytics events and forwards provider events to Unity and to the backfill listener.
 */
class TTPInterstitialImpl(serviceMap: TTPServiceManager.ServiceMap, params: JSONObject?) :
        Interstitials,
        TTPService,
        TTPNoAdsItemPurchased,
        RemoteConfig.Listener,
        TTPMediationListener,
        TTPInterstitialEventsListener {

        // Service dependencies
        private val adProvider: TTPAdProvider =
                serviceMap.getService(TTPAdProvider::class.java)
        /**
         * Obtained from adProvider in init; every load, show, key and waterfall call goes through
         * it, and it reports events back to this object as its listener.
         */
        private val interstitialsProvider: TTPInterstitialsProvider
        private val connectivityManager: TTPConnectivityManager =
                serviceMap.getService(TTPConnectivityManager::class.java)

        /**
         * These optional services are nullable, and each use is guarded, so the class runs without
         * a popup manager, analytics, AppsFlyer or backfill listener.
         */
        private val popupNotifier: PopupNotifier?
        private val analytics: Analytics?
        private val appsFlyer: AppsFlyer?
        private val popupMgr: PopupMgr?
        private val unityDelegate: UnityInterstitialDelegate
        /**
         * Receives backfill events; load, show and close events reach it only while
         * isBackfillEnabled() is true, but revenue events reach it whenever it exists.
         */
        private val backfillListener: TTPInterBackfillAdListener?

        // State
        private var noAdsPurchased = false
        /**
         * Set by onAdShown and cleared by onAdClosed and onAdFailedToShow; read only through
         * isViewVisible.
         */
        private var interstitialVisible = false
        /**
         * True while the current show came from showAsRVBackfill with a non-normal mode. It makes
         * close and show-failure events skip the Unity close message and popup resume, and tags
         * popup events as TTP_RV; every close or show failure resets it.
         */
        private var backfillActive = false
        /**
         * Revenue from the last onAdRevenueReceived, NaN when none has arrived since the last show
         * or show failure; the gates get it times 1000, so 0.002 becomes 2.0 and NaN stays NaN.
         */
        private var lastRevenue: Double = Double.NaN
        /**
         * Last paid-event data from onILRD, sent as the Unity close payload; it is kept until the
         * next onILRD replaces it.
         */
        private var paidEventInfo: JSONObject? = null
        /**
         * Location from the last show or showAsRVBackfill call, passed with later backfill and
         * popup events; null before any show.
         */
        private var location: String? = null

        /**
         * Order matters here: noAdsPurchased and popupMgr must be set before the final
         * startCaching call, which reads both through isBackfillEnabled.
         */
        init {
                interstitialsProvider = adProvider.getInterstitialAdsProvider()
                lastRevenue = Double.NaN
                Log.d("TTPInterstitialImpl", "Interstitials start.")
                paidEventInfo = null

                popupNotifier = serviceMap.getService(PopupNotifier::class.java)
                backfillListener =
                        serviceMap.getService(TTPInterBackfillAdListener::class.java)

                // The listener is registered before any path can reach startCaching, so it is in
                // place before loads begin.
                interstitialsProvider.setListener(this)

                // Ad unit key
                val interstitialsConfig =
                        serviceMap.getService(TTPConfiguration::class.java)
                                .getConfiguration("interstitials")
                // A missing entry leaves an empty key, which makes show log fake impressions and,
                // after remote config, makes disableAds default to true.
                interstitialsProvider.setKey(interstitialsConfig.optString("interstitialsAdMobKey", ""))

                // Waterfall
                val additionalConfig =
                        serviceMap.getService(TTPConfiguration::class.java)
                                .getConfiguration("additionalConfig")
                // The local waterfall is applied first; onRemoteConfigReady may later replace it
                // through the same method.
                applyWaterfall(additionalConfig)

                // Optional services
                analytics = serviceMap.getService(Analytics::class.java)
                appsFlyer = serviceMap.getService(AppsFlyer::class.java)
                popupMgr = serviceMap.getService(PopupMgr::class.java)

                val billing = serviceMap.getService(Billing::class.java)
                // Registering means later purchase changes arrive through noAdsPurchased();
                // without billing, the no-ads flag starts and stays false.
                noAdsPurchased =
                        if (billing != null) {
                                billing.registerNoAdsItemPurchasedListener(this)
                                billing.isNoAdsItemPurchased
                        } else {
                                false
                        }

                unityDelegate =
                        UnityInterstitialDelegate(serviceMap.getService(TTPUnityMessenger::class.java))

                val remote = serviceMap.getService(RemoteConfig::class.java)
                // With remote config enabled, caching waits for onRemoteConfigReady so the remote
                // key and disableAds flag apply first; otherwise it starts now with the local key.
                if (remote != null && remote.isEnabled) {
                        remote.addListener(this)
                } else {
                        startCaching()
                }
        }

        // ── Interstitials ─────────────────────────────────────────────────────

        override fun getServiceVersion(): String = TTPUtils.parseServiceVersion(TTPServiceManager.getTTPVersion())

        /**
         * Readiness for a normal interstitial: the popup manager gate, fed the scaled last
         * revenue, and the no-ads flag are checked before the provider is asked whether an ad is
         * loaded.
         */
        override fun isReady(): Boolean {
                if (popupMgr != null && !popupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL, lastRevenue * 1000)) {
                        return false
                }
                if (noAdsPurchased) return false
                return interstitialsProvider.loaded()
        }

        /**
         * Skips the popup gate and the no-ads flag, so it can be true after a no-ads purchase,
         * because startCaching keeps loading when backfill is enabled.
         */
        override fun isReadyAsRVBackfill(): Boolean = interstitialsProvider.loaded()

        override fun isViewVisible(): Boolean = interstitialVisible

        /**
         * Losing the purchase restarts caching; gaining it sends Unity a loaded=false message, the
         * same one used for a load failure.
         */
        override fun noAdsPurchased(purchased: Boolean) {
                noAdsPurchased = purchased
                if (!purchased) {
                        startCaching()
                } else {
                        Log.v("TTPInterstitialImpl", "disabling due to noAds purchase")
                        Log.d("TTPUnityInterstitialDelegate", "adIsNotReady")
                        val data = JSONObject()
                        try {
                                data.put("loaded", false)
                        } catch (e: JSONException) {
                                /* ignore */
                        }
                        unityDelegate.unityMessenger.unitySendMessage("OnInterstitialLoaded", data.toString())
                }
        }

        // ── TTPInterstitialEventsListener ─────────────────────────────────────

        override fun onAdClicked(adNetwork: String?) {
                Log.d("TTPInterstitialImpl", "onAdClicked")
                TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClicked:adNetwork=" + adNetwork)
        }

        override fun onAdClosed(adNetwork: String?) {
                Log.d("TTPInterstitialImpl", "interstitialDidDismissScreen")
                TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClosed:adNetwork=" + adNetwork)

                interstitialVisible = false

                // A normal close resumes popups and sends Unity the last paid-event data as the
                // close payload, or an empty string when none has arrived.
                if (!backfillActive) {
                        popupMgr?.onClose(TTPsourceType.TTP_INTERSTITIAL)
                        popupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, "TTPInterstitialImpl")
                        Log.d("TTPUnityInterstitialDelegate", "onClosed")
                        unityDelegate.unityMessenger.unitySendMessage(
                                "OnInterstitialClosed",
                                paidEventInfo?.toString() ?: ""
                        )
                }
                if (backfillActive && isBackfillEnabled()) {
                        backfillListener?.onAdClosed(paidEventInfo)
                }
                // Reset only after both checks above have read it, so the next show is treated as
                // normal unless showAsRVBackfill sets the flag again.
                backfillActive = false
        }

        override fun onAdFailedToLoad(error: String?, adNetwork: String?) {
                Log.d("TTPInterstitialImpl", "onAdFailedToLoad: " + error)
                TTPBreadCrumbs.writeBreadCrumb(
                        "TTPInterstitials:onAdFailedToLoad:adNetwork=" + adNetwork + " error=" + error
                )
                // Unity hears of the failure only when the provider reports nothing loaded, so a
                // failure while an ad is still cached does not mark it unavailable.
                if (!interstitialsProvider.loaded()) {
                        Log.d("TTPUnityInterstitialDelegate", "adIsNotReady")
                        val data = JSONObject()
                        try {
                                data.put("loaded", false)
                        } catch (e: JSONException) {
                                /* ignore */
                        }
                        unityDelegate.unityMessenger.unitySendMessage("OnInterstitialLoaded", data.toString())
                }
                // The backfill listener hears of every load failure while backfill is enabled,
                // whether or not the load was meant for backfill.
                if (isBackfillEnabled()) {
                        backfillListener?.onAdFailedToLoad(location)
                }
        }

        override fun onAdFailedToShow(error: String?, adNetwork: String?) {
                // The failed show is reported against TTP_RV when it was a backfill and against
                // TTP_INTERSTITIAL otherwise.
                popupMgr?.onShowFailed(if (backfillActive) TTPsourceType.TTP_RV else TTPsourceType.TTP_INTERSTITIAL)

                // A failed normal show sends Unity the same close message as a real close, with an
                // empty payload.
                if (!backfillActive) {
                        Log.d("TTPUnityInterstitialDelegate", "onClosed")
                        unityDelegate.unityMessenger.unitySendMessage("OnInterstitialClosed", "")
                }
                interstitialVisible = false
                lastRevenue = Double.NaN
                if (backfillActive && isBackfillEnabled()) {
                        backfillListener?.onAdFailedToShow(location)
                }
                backfillActive = false
        }

        override fun onAdLoaded(adNetwork: String?) {
                Log.d("TTPInterstitialImpl", ": interstitialDidReceiveAd")
                TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdLoaded")
                // After a no-ads purchase, Unity is no longer told of loads but the backfill
                // listener still is, which matches startCaching continuing to load when backfill
                // is enabled.
                if (!noAdsPurchased) {
                        Log.d("TTPUnityInterstitialDelegate", "adIsReady")
                        val data = JSONObject()
                        try {
                                data.put("loaded", true)
                        } catch (e: JSONException) {
                                /* ignore */
                        }
                        unityDelegate.unityMessenger.unitySendMessage("OnInterstitialLoaded", data.toString())
                }
                if (isBackfillEnabled()) {
                        backfillListener?.onAdLoaded(location)
                }
        }

        override fun onAdRevenueReceived(revenue: Double) {
                Log.d("TTPInterstitialImpl", "onAdRevenueReceived: " + revenue)
                // Kept for the popup manager gates in isReady and show until the next show or show
                // failure clears it.
                lastRevenue = revenue
                Log.d("TTPUnityInterstitialDelegate", "onRevenueReceived: " + revenue)
                val data = JSONObject()
                try {
                        data.put("revenue", revenue)
                } catch (e: JSONException) {
                        /* ignore */
                }
                unityDelegate.unityMessenger.unitySendMessage("OnInterstitialRevenueReceived", data.toString())
                if (backfillListener != null) {
                        backfillListener.onInterRevenueReceived(revenue)
                }
        }

        override fun onAdShown(adNetwork: String?) {
                Log.d("TTPInterstitialImpl", "interstitialWillPresentScreen")
                interstitialVisible = true
                // Cleared at show time, so the next gate sees only revenue reported after this
                // show; the backfill listener's own revenue is reset at the same point.
                lastRevenue = Double.NaN

                if (backfillListener != null) {
                        backfillListener.resetInterRevenue()
                }
                TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdOpened")
                // The show is reported with TTP_RV for a backfill, and a null location is passed
                // as an empty string.
                popupMgr?.onShow(
                        if (backfillActive) TTPsourceType.TTP_RV else TTPsourceType.TTP_INTERSTITIAL,
                        location ?: "",
                        adNetwork
                )
                // Only normal interstitials pause popups; onAdClosed resumes them under the same
                // condition.
                if (!backfillActive) {
                        popupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPInterstitialImpl")
                }
                Log.d("TTPUnityInterstitialDelegate", "onShown")
                unityDelegate.unityMessenger.unitySendMessage("OnInterstitialShown", "")
                popupMgr?.onDidShow(TTPsourceType.TTP_INTERSTITIAL)
                if (backfillActive && isBackfillEnabled()) {
                        backfillListener?.onAdShownBFAD(adNetwork, location)
                }
        }

        /**
         * Stores the paid-event data and passes it to the background revenue callback,
         * on the executor when called from the main thread.
         */
        override fun onILRD(info: JSONObject?) {
                // The provider key is added as adUnitID to both the stored and the forwarded data;
                // a put failure is ignored and the data goes on without it.
                if (info != null) {
                        try {
                                info.put("adUnitID", interstitialsProvider.getKey())
                        } catch (e: JSONException) {
                                /* ignore */
                        }
                }
                Log.d("TTPInterstitialImpl", "onPaidEvent: " + info)
                paidEventInfo = info

                // This first check reads the volatile field without the lock. The runnable reads
                // it again under the class lock because it may run later on another thread.
                if (revenueCallback == null) {
                        Log.d("TTPInterstitialImpl", "onPaidEvent: backgroundRevenueCallback is null")
                        return
                }

                val runnable = Runnable {
                        Log.d("TTPInterstitialImpl", "onPaidEvent:runnable run")
                        val infoStr = if (info == null) "" else info.toString()
                        val callback = synchronized(TTPInterstitialImpl::class.java) { revenueCallback }
                        if (callback != null) {
                                callback.onRevenuePaid(infoStr)
                        } else {
                                Log.d("TTPInterstitialImpl", "onPaidEvent: backgroundRevenueCallback is null")
                        }
                }
                // On the main thread the callback runs on the shared executor; on any other thread
                // it runs inline on the caller's thread.
                if (TTPUtils.isMainThread()) {
                        paidEventExecutor.execute(runnable)
                } else {
                        runnable.run()
                }
        }

        // ── Mediation / RemoteConfig ──────────────────────────────────────────

        override fun onMediationInit() {
                Log.d("TTPInterstitialImpl", "startCaching::admobInitialized:")
                // Reached after startCaching registered this listener while mediation was not yet
                // initiated; this path does not check the no-ads flag again.
                interstitialsProvider.startCaching()
        }

        override fun onRemoteConfigReady(config: JSONObject?) {
                Log.d("TTPInterstitialImpl", "onRemoteConfigReady: " + config)
                var enableAds = true
                if (config != null) {
                        // A remote key replaces the local one only when the entry is present.
                        if (config.has("interstitialsAdMobKey")) {
                                val key = config.optString("interstitialsAdMobKey", "")
                                interstitialsProvider.setKey(key)
                        }
                        // An explicit disableAds value wins; without one, ads are disabled when
                        // the key is empty or equals "disable". For example, key "abc" with no
                        // flag gives enableAds true, and key "disable" gives false.
                        enableAds = !config.optBoolean("disableAds", interstitialsProvider.getKey().isEmpty() || interstitialsProvider.getKey() == "disable")
                        if (!enableAds) {
                                Log.v("TTPInterstitialImpl", "disabling due to remote configuration")
                        }
                }
                Log.d("TTPInterstitialImpl", "onRemoteConfigReady: key= " + interstitialsProvider.getKey())
                // The waterfall is applied even when ads are disabled, and a null config keeps the
                // current one; with a null config, ads also stay enabled.
                applyWaterfall(config)
                if (enableAds) {
                        startCaching()
                }
        }

        // ── Show ──────────────────────────────────────────────────────────────

        override fun show(location: String): Boolean {
                TTPBreadCrumbs.writeBreadCrumb("TTPInterstitialImpl:show:location=" + location)
                Log.d("TTPInterstitialImpl", "show: " + location)

                // An empty key logs a fakeImpression event to both analytics services on every
                // call, before any gate runs.
                if (interstitialsProvider.getKey().isEmpty()) {
                        val data = JSONObject().apply { put("location", location) }
                        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "fakeImpression", data, false, true)
                        appsFlyer?.logEvent("fakeImpression", data)
                }

                // Captured before the gate so the analytics event below reports whether an ad was
                // cached at request time.
                val cached = interstitialsProvider.loaded()
                // Stored for the provider events that follow this show.
                this.location = location

                // --- Policy gate ---
                var shouldShowStatus: PopupMgr.ShouldShowStatus
                var canShow = true
                if (popupMgr != null) {
                        shouldShowStatus =
                                popupMgr.shouldShowStatus(
                                        TTPsourceType.TTP_INTERSTITIAL,
                                        location,
                                        lastRevenue * 1000
                                )
                        // Either should-show status allows the show; any other status blocks it.
                        canShow =
                                shouldShowStatus == PopupMgr.ShouldShowStatus.SHOULD_SHOW ||
                                        shouldShowStatus ==
                                        PopupMgr.ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD
                } else {
                        // Without a popup manager, the status is logged as SHOULD_SHOW and only
                        // the no-ads flag can block the show.
                        shouldShowStatus = PopupMgr.ShouldShowStatus.SHOULD_SHOW
                }
                if (noAdsPurchased) {
                        canShow = false
                }

                var shown = false
                // The provider must also have an ad loaded; shown becomes true once the show is
                // requested, before any show callback arrives.
                if (canShow && interstitialsProvider.loaded()) {
                        popupMgr?.onRequestShow(TTPsourceType.TTP_INTERSTITIAL)
                        shown = true
                        // Clears any leftover backfill flag so this show's events take the normal
                        // path.
                        backfillActive = false
                        interstitialsProvider.show(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)
                }

                // Logged on every call, shown or not, with the gate decision, cache state and
                // connectivity.
                try {
                        val data = JSONObject()
                        data.put("adType", "INTERSTITIAL")
                        data.put("location", location)
                        data.put("popupMgrDecision", shouldShowStatus.toString())
                        data.put("cached", cached)
                        data.put("internetConnection", connectivityManager.isConnectedToTheInternet)
                        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "gameAdLocation", data, false, true)
                } catch (e: JSONException) {
                        e.printStackTrace()
                }
                return shown
        }

        // ── RV backfill ───────────────────────────────────────────────────────

        override fun showAsRVBackfill(location: String, mode: TTPInterstitialRvMode): Boolean {
                Log.d("TTPInterstitialImpl", "showAsRVBackfill: " + location)
                // Only the RV gate is checked, not the no-ads flag or provider readiness, and true
                // is returned once the show is requested.
                if (popupMgr != null && !popupMgr.shouldShow(TTPsourceType.TTP_RV)) {
                        return false
                }
                this.location = location
                // A normal mode makes this show's events take the plain interstitial path.
                backfillActive = mode != TTPInterstitialRvMode.TTP_INTER_NORMAL
                interstitialsProvider.show(location, mode)
                return true
        }

        // ── Helpers ───────────────────────────────────────────────────────────

        private fun applyWaterfall(config: JSONObject?) {
                Log.d("TTPInterstitialImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
                // Non-empty strings are kept in order, so ["a", "", "b"] gives the provider [a,
                // b]; an empty result leaves the provider's waterfall unchanged.
                val waterfallArray = config?.optJSONArray("interstitialWaterfall")
                val adapters = ArrayList<String>()
                if (waterfallArray != null) {
                        for (i in 0 until waterfallArray.length()) {
                                val value = waterfallArray.optString(i, null)
                                if (value != null && value.isNotEmpty()) {
                                        adapters.add(value)
                                }
                        }
                }
                if (adapters.isNotEmpty()) {
                        interstitialsProvider.setWaterfall(adapters)
                }
                Log.d(
                        "TTPInterstitialImpl",
                        "onRemoteConfigUpdate: waterfallArray = " + adapters.joinToString(",")
                )
        }

        /**
         * Backfill counts as enabled when either popup manager flag is on; without a popup manager
         * it is always off.
         */
        private fun isBackfillEnabled(): Boolean =
                popupMgr != null &&
                        (popupMgr.interBackfillEnabled() || popupMgr.interBackfillMaxValueEnabled())

        private fun startCaching() {
                Log.d("TTPInterstitialImpl", "startCaching")
                // A no-ads purchase stops caching unless backfill still needs interstitials.
                if (noAdsPurchased && !isBackfillEnabled()) {
                        Log.d("TTPInterstitialImpl", "startCaching: disabled due to noAds purchase")
                        return
                }
                if (adProvider.isMediationInitiated()) {
                        Log.d("TTPInterstitialImpl", "startCaching::admobInitialized:")
                        interstitialsProvider.startCaching()
                } else {
                        // Defers caching: onMediationInit starts it once this listener is called
                        // back.
                        adProvider.register(this)
                }
        }

        // ── Companion (background revenue callback) ──────────────────────────

        companion object {
                /**
                 * Shared by all instances; runs the paid-event callbacks that are raised on the
                 * main thread.
                 */
                private val paidEventExecutor = ScheduledThreadPoolExecutor(3)
                /**
                 * Held in the companion so it can be set before any instance exists; volatile so
                 * the unlocked check in onILRD sees the latest value.
                 */
                @Volatile
                private var revenueCallback: BackgroundRevenueCallback? = null
                private val callbackHolder = CallbackHolder()

                /**
                 * JvmStatic lets Java callers reach this as a static method; the assignment itself
                 * happens in CallbackHolder.
                 */
                @JvmStatic
                @Synchronized
                fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback) {
                        callbackHolder.setRevenueCallback(callback)
                }
        }

        /** Receives the paid-event data as a JSON string. */
        interface BackgroundRevenueCallback {
                /**
                 * info is the paid-event JSON text, or an empty string when the event carried no
                 * data.
                 */
                fun onRevenuePaid(info: String?)
        }

        /** Sets the background revenue callback under its own lock. */
        private class CallbackHolder {
                /**
                 * Writes the companion field while holding this holder's own lock.
                 */
                @Synchronized
                fun setRevenueCallback(callback: BackgroundRevenueCallback) {
                        Log.d("TTPInterstitialImpl", "setBackgroundRevenueCallback:: ")
                        revenueCallback = callback
                }
        }
}
