/*
 * Connects a rewarded-video ad provider to Unity messages and to popup pause and resume handling.
 * The constructor registers this object as the provider's listener and sets the key and waterfall
 * from local configuration. It then starts caching at once, or after mediation init, or after
 * remote config arrives. Provider callbacks update shared state (viewVisible, rewarded, ilrdData
 * and the backfill revenues) and turn it into messages such as OnRewardedAdsReady and
 * OnRewardedAdsClosed. show chooses between the rewarded ad and an interstitial backfill, using a
 * mode taken from popupMgr flags and the last recorded revenues, while impression revenue also
 * goes to a process-wide callback.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupNotifier
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.caltavia.ttplugins.rewardedads.unity.UnityRewardedDelegate
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * One object plays every listener role it declares and registers itself with the provider, so all
 * rewarded events for this service arrive in the overrides below.
 */
class TTPRewardedAdsServiceImpl : RewardedAds, TTPService,
    RemoteConfig.Listener, TTPMediationListener,
    TTPRewardedVideoEventsListener, TTPEarnedRewardListener, TTPInterBackfillAdListener {

    /**
     * Receives impression revenue as a JSON string, or an empty string when the revenue data was
     * null.
     */
    interface BackgroundRevenueCallback {
        fun onRevenuePaid(revenueData: String)
    }

    /**
     * Set only by onUserEarnedReward and cleared by onAdShown and after each closeAndReport, so
     * the close report reflects only a reward earned during the current ad.
     */
    var rewarded: Boolean = false
    /**
     * True from onAdShown until closeAndReport; the other close and failure paths leave it
     * unchanged.
     */
    private var viewVisible: Boolean = false
    private val adProvider: TTPAdProvider
    private val rewardedAdsProvider: TTPRewardedAdsProvider

    /**
     * Stays null until setInterstitialService receives a non-null service; while it is null,
     * readiness and show use only the rewarded provider.
     */
    private var interstitialBackfill: InterstitialBackfill? = null

    private val unityDelegate: UnityRewardedDelegate

    /**
     * Last revenue data from onILRD; its keys are merged into the next close result and then
     * dropped.
     */
    private var ilrdData: JSONObject? = null
    /**
     * Both popup services are optional; every use goes through a safe call, so a missing service
     * just skips pause, resume and show bookkeeping.
     */
    private val popupNotifier: PopupNotifier?
    private val popupMgr: PopupMgr?

    constructor(serviceMap: TTPServiceManager.ServiceMap, data: JSONObject?) {
        // The ad provider is required. If it is absent, this assignment throws.
        adProvider = serviceMap.getService(TTPAdProvider::class.java)
        // Taken once from the ad provider; every later call in this class goes to this same
        // instance.
        rewardedAdsProvider = adProvider.rewardedAdsProvider
        Log.d("TTPRewardedAdsServiceImpl", "Rewarded Ads start.")

        popupNotifier = serviceMap.getService(PopupNotifier::class.java)
        // Both listeners are registered before this constructor can start caching, so load and
        // reward events from that caching reach this object.
        rewardedAdsProvider.setListener(this)
        rewardedAdsProvider.setRewardListener(this)

        val rewardedAdsConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("rewardedAds")
        // Local key with an empty default; onRemoteConfigReady may replace it later.
        rewardedAdsProvider.setKey(rewardedAdsConfig.optString("rewardedAdsAdMobKey", ""))

        val config = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        // Uses the local additional config; when it has no usable waterfall entries, the
        // provider's waterfall is left as it was.
        updateWaterfall(config)

        popupMgr = serviceMap.getService(PopupMgr::class.java)

        val messenger = serviceMap.getService(TTPUnityMessenger::class.java)
        unityDelegate = UnityRewardedDelegate(messenger)
        // A remote config that exists but is disabled counts as absent, so caching starts right
        // away instead of waiting for onRemoteConfigReady.
        var remoteConfig: RemoteConfig? = serviceMap.getService(RemoteConfig::class.java)
        if (remoteConfig != null && !remoteConfig.isEnabled) {
            remoteConfig = null
        }
        if (remoteConfig != null) {
            // With an active remote config, caching waits for onRemoteConfigReady, which may also
            // disable ads.
            remoteConfig.addListener(this)
        } else {
            Log.d("TTPRewardedAdsServiceImpl", "startCaching")
            if (adProvider.isMediationInitiated()) {
                Log.d("TTPRewardedAdsServiceImpl", "startCaching::admobInitialized:")
                TTPBreadCrumbs.writeBreadCrumb("cachingAd: RV")
                rewardedAdsProvider.startCaching()
            } else {
                // Mediation is not up yet, so caching is deferred to onMediationInit.
                adProvider.register(this)
            }
        }
    }

    override fun isViewVisible(): Boolean {
        return viewVisible
    }

    /**
     * Builds the result from the rewarded flag plus every key of ilrdData; a key named
     * shouldReward in ilrdData replaces the flag. For example, rewarded true and ilrdData
     * {"revenue":0.01} give {"shouldReward":true,"revenue":0.01}. On a JSONException the partial
     * result is still sent, and both pieces of state are then cleared for the next ad.
     */
    fun closeAndReport() {
        viewVisible = false
        val result = JSONObject()
        try {
            result.put("shouldReward", rewarded)
            if (ilrdData != null) {
                val keys = ilrdData!!.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    result.put(key, ilrdData!![key])
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        onClosedWithResult(result)
        ilrdData = null
        rewarded = false
    }

    /**
     * With a backfill, its isReady for the current mode decides readiness; without one, the
     * provider's loaded state decides it. The answer is then sent for every location that shares
     * this location's key.
     */
    fun notifyReadiness(location: String) {
        if (interstitialBackfill?.isReady(location, getInterstitialRvMode()) ?: adIsLoaded(location)) {
            adIsReady(location)
        } else {
            adIsNotReady(location)
        }
    }

    /**
     * Keeps only the non-empty strings of "rewardedAdsWaterfall" in order, so ["rv1","","rv2"]
     * becomes [rv1, rv2]. A null config, a missing array or an array with nothing kept leaves the
     * provider's current waterfall unchanged.
     */
    fun updateWaterfall(config: JSONObject?) {
        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall")
        val waterfallJson = config?.optJSONArray("rewardedAdsWaterfall")
        val waterfallArray = mutableListOf<String>()
        waterfallJson?.let {
            for (i in 0 until it.length()) {
                val location = it.optString(i, null)?.takeIf { string -> string.isNotEmpty() }
                location?.let { loc ->
                    waterfallArray.add(loc)
                }
            }
        }

        if (waterfallArray.isNotEmpty()) {
            rewardedAdsProvider.setWaterfall(waterfallArray)
        }

        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigUpdate: waterfallArray = ${waterfallArray.joinToString(",")}")
    }

    /**
     * Maps the two popupMgr flags to a mode: both on gives BACKFILL_AND_MAX_VALUE, only the
     * backfill flag gives BACKFILL, only max value gives BACKFILL_MAX_VALUE, and neither flag (or
     * no popupMgr) gives NORMAL.
     */
    fun getInterstitialRvMode(): TTPInterstitialRvMode {
        val smartWaterfallEnabled = popupMgr?.interBackfillEnabled() ?: false
        val maxValueWaterfallEnabled = popupMgr?.interBackfillMaxValueEnabled() ?: false
        return when {
            smartWaterfallEnabled -> {
                when {
                    maxValueWaterfallEnabled -> TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
                    else -> TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
                }
            }
            maxValueWaterfallEnabled -> TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
            else -> TTPInterstitialRvMode.TTP_INTER_NORMAL

        }
    }

    override fun onRemoteConfigReady(config: JSONObject?) {
        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigReady: $config")
        var enableAds: Boolean = true
        // A null config leaves enableAds true, so caching still starts.
        if (config != null) {
            // The key is replaced only when the config names it; otherwise the locally configured
            // key stays in use.
            if (config.has("rewardedAdsAdMobKey")) {
                val key = config.optString("rewardedAdsAdMobKey", "")
                rewardedAdsProvider.setKey(key)
            }

            // Ads are disabled by default when there is no usable key
            val defaultDisable = rewardedAdsProvider.key.isEmpty() || rewardedAdsProvider.key == "disable"
            // An explicit "disableAds" wins. Without it, an empty key or the key "disable" stops
            // caching. For example, a key of "" with no "disableAds" entry leaves enableAds
            // false.
            enableAds = !config.optBoolean("disableAds", defaultDisable)
            if (!enableAds) {
                Log.v("TTPRewardedAdsServiceImpl", "disabling due to remote configuration")
            }
        }
        Log.d("TTPRewardedAdsServiceImpl", "onRemoteConfigReady: key= ${rewardedAdsProvider.key}")
        // Location settings and the waterfall are updated even when ads end up disabled, and a
        // null config is passed on unchanged.
        rewardedAdsProvider.updateLocationsConfiguration(config)
        updateWaterfall(config)
        // When disabled, nothing starts caching and the provider is not registered for mediation
        // init.
        if (enableAds) {
            Log.d("TTPRewardedAdsServiceImpl", "startCaching")
            if (adProvider.isMediationInitiated()) {
                Log.d("TTPRewardedAdsServiceImpl", "startCaching::admobInitialized:")
                TTPBreadCrumbs.writeBreadCrumb("cachingAd: RV")
                rewardedAdsProvider.startCaching()
            } else {
                adProvider.register(this)
            }
        }
    }

    /**
     * Reports not-ready to Unity for every location that shares this location's key, not only the
     * one given.
     */
    override fun adIsNotReady(location: String) {
        rewardedAdsProvider.getLocationsWithTheSameKey(location).forEach {
            promoLocation ->
            unityDelegate.notifyNotReady(promoLocation)
        }
    }

    /**
     * Sends one OnRewardedAdsReady message per location sharing the key, each shaped like
     * {"loaded":true,"location":"x"}.
     */
    override fun adIsReady(location: String) {
        rewardedAdsProvider.getLocationsWithTheSameKey(location).forEach {
            promoLocation ->
            Log.d("TTPUnityRVDelegate", "adIsReady:location=$promoLocation")
            val message = JSONObject()
            try {
                message.put("loaded", true)
                message.put("location", promoLocation)
            } catch (e: JSONException) {
            }
            unityDelegate.messenger.unitySendMessage("OnRewardedAdsReady", message.toString())
        }
    }

    /**
     * Reads the provider's loaded state for this location; a null location is passed straight to
     * the provider.
     */
    fun adIsLoaded(location: String?): Boolean {
        return rewardedAdsProvider.loaded(location)
    }

    /**
     * Tells popupMgr which network and location showed, and asks the notifier to pause other
     * popups until onClosedWithResult resumes them.
     */
    override fun adShown(adNetwork: String?, location: String) {
        popupMgr?.onShow(TTPsourceType.TTP_RV, location, adNetwork)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPRewardedAdsServiceImpl")
    }

    /**
     * Runs when mediation init finishes after an earlier register call.
     */
    override fun onMediationInit() {
        Log.d("TTPRewardedAdsServiceImpl", "startCaching::admobInitialized:")
        rewardedAdsProvider.startCaching()
    }

    /**
     * Stored for the max-value comparison in show; dropped when no backfill exists.
     */
    override fun onInterRevenueReceived(revenue: Double?) {
        interstitialBackfill?.interRevenue = revenue
    }

    /**
     * Only raises the flag; amount and type are logged, and the reward reaches Unity through the
     * close report.
     */
    override fun onUserEarnedReward(amount: Int, rewardType: String, adNetwork: String) {
        Log.d("TTPRewardedAdsServiceImpl", "onRewarded: rewardItem=$rewardType amount=$amount")
        rewarded = true
    }

    override fun onAdLoaded(adNetwork: String, location: String) {
        Log.d("TTPRewardedAdsServiceImpl", ": onRewardedVideoAdLoaded:adNetwork=$adNetwork location=$location")
        TTPBreadCrumbs.writeBreadCrumb("adCached: RV")
        notifyReadiness(location)
    }

    /**
     * A null location is reported as "default".
     */
    override fun onAdLoaded(location: String?) {
        notifyReadiness(location ?: "default")
    }

    /**
     * Clearing rvRevenue means the max-value modes fall back to the rewarded ad until
     * onAdRevenueReceived records revenue for this showing.
     */
    override fun onAdShown(adNetwork: String, location: String) {
        viewVisible = true
        rewarded = false
        interstitialBackfill?.rvRevenue = null
        Log.d("TTPRewardedAdsServiceImpl", "onRewardedVideoAdOpened:location=$location")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedVideoAdOpened:adNetwork=$adNetwork")
        adShown(adNetwork, location)
        Log.d("TTPUnityRVDelegate", "adWillShow")
        unityDelegate.messenger.unitySendMessage("OnRewardedAdsShown", "")
        unityDelegate.notifyNotReady(location)
        popupMgr?.onDidShow(TTPsourceType.TTP_RV)
    }
    /**
     * The backfill show path sends only the Unity shown message, with none of the state or popup
     * updates of onAdShown.
     */
    override fun onAdShownBFAD(adNetwork: String?, location: String) {
        Log.d("TTPUnityRVDelegate", "adWillShow")
        unityDelegate.messenger.unitySendMessage("OnRewardedAdsShown", "")
    }

    /**
     * Unity gets OnRewardedAdsClosed twice here: once with shouldReward false from onShowFailed,
     * then again from closeAndReport with the current flag and ilrdData.
     */
    override fun onAdFailedToShow(adNetwork: String, adError: String, location: String) {
        Log.d("TTPRewardedAdsServiceImpl", "onRewardedAdFailedToShow:adNetwork=$adNetwork  code=$adError location=$location")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:onRewardedAdFailedToShow:adNetwork=$adNetwork error=$adError")
        onShowFailed()
        adIsNotReady(location)
        closeAndReport()
    }

    /**
     * The result is ilrdData alone, with no shouldReward key, or an empty object when no revenue
     * data was stored.
     */
    override fun onAdFailedToShow(location: String?) {
        onClosedWithResult(ilrdData ?: JSONObject())
        ilrdData = null
        rewarded = false
    }

    /**
     * A failed load still goes through notifyReadiness, so a ready backfill can still report the
     * location as ready.
     */
    override fun onAdFailedToLoad(error: String, adNetwork: String, location: String) {
        Log.d("TTPRewardedAdsServiceImpl", "onRewardedVideoAdFailedToLoad code: $error location=$location")
        TTPBreadCrumbs.writeBreadCrumb("cachingError: RV")
        notifyReadiness(location)
    }

    override fun onAdFailedToLoad(location: String?) {
        notifyReadiness(location ?: "default")
    }

    override fun onAdClicked(adNetwork: String) {
        Log.d("TTPRewardedAdsServiceImpl", "onAdClicked=$adNetwork")
    }

    /**
     * Records the rewarded revenue for the max-value comparison in show, then sends it to Unity as
     * {"revenue":x}.
     */
    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("TTPRewardedAdsServiceImpl", "onAdRevenueReceived: $revenue")
        interstitialBackfill?.rvRevenue = revenue
        Log.d("TTPUnityRVDelegate", "onRevenueReceived: $revenue")
        val message = JSONObject()
        try {
            message.put("revenue", revenue)
        } catch (e: JSONException) {
        }
        unityDelegate.messenger.unitySendMessage("OnRewardedAdsRevenueReceived", message.toString())
    }

    override fun onAdClosed(adNetwork: String, location: String) {
        Log.d("TTPRewardedAdsServiceImpl", "onRewardedVideoAdClosed:adNetwork=$adNetwork mRewarded=$rewarded location=$location")
        closeAndReport()
    }

    /**
     * shouldReward is always true here, whatever the rewarded flag says, unless data carries its
     * own shouldReward key. This path clears neither ilrdData nor rewarded.
     */
    override fun onAdClosed(data: JSONObject?) {
        val result = JSONObject()
        try {
            result.put("shouldReward", true)
            if (data != null) {
                val keys = data.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    result.put(key, data[key])
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        onClosedWithResult(result)
    }

    // Hands the revenue data to the background callback, off the main thread
    override fun onILRD(revenueData: JSONObject?) {
        Log.d("TTPRewardedAdsServiceImpl", "onPaidEvent: $revenueData")
        // Stored before the callback check, so the close report includes it even when no
        // background callback is set.
        ilrdData = revenueData
        if (backgroundRevenueCallback == null) {
            Log.d("TTPRewardedAdsServiceImpl", "onPaidEvent: backgroundRevenueCallback is null")
            return
        }
        val runnable = Runnable {
            notifyRevenuePaid(this, revenueData)
        }
        // Only calls made on the main thread are handed to the shared executor; calls from other
        // threads run the callback inline.
        if (TTPUtils.isMainThread()) {
            executor.execute(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * The parameter holds the whole close result; popupMgr is told of the close and popups are
     * resumed before Unity is notified.
     */
    override fun onClosedWithResult(ilrdData: JSONObject) {
        popupMgr?.onClose(TTPsourceType.TTP_RV)
        popupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, "TTPRewardedAdsServiceImpl")
        Log.d("TTPUnityRVDelegate", "onClosedWithResult result: $ilrdData")
        unityDelegate.messenger.unitySendMessage("OnRewardedAdsClosed", ilrdData.toString())
    }

    /**
     * Sends a fixed {"shouldReward":false} close result after informing popupMgr of the failure.
     */
    override fun onShowFailed() {
        popupMgr?.onShowFailed(TTPsourceType.TTP_RV)
        try {
            val result = JSONObject("{\"shouldReward\":false}")
            Log.d("TTPUnityRVDelegate", "onClosedWithResult result: $result")
            unityDelegate.messenger.unitySendMessage("OnRewardedAdsClosed", result.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onRevenueReceived(revenue: Double) {}

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("5.8.0.467.7")
    }

    /**
     * With interRevenue cleared, the max-value modes show the rewarded ad until new interstitial
     * revenue arrives.
     */
    override fun resetInterRevenue() {
        interstitialBackfill?.interRevenue = null
    }

    // Rewarded Ads interface

    override fun setInterstitialService(interstitials: Interstitials?) {
        // A null service leaves any existing backfill in place; each non-null call replaces it
        // with a new backfill.
        if (interstitials != null) {
            interstitialBackfill = InterstitialBackfill(this, interstitials)
        }
    }


    /**
     * popupMgr can veto first, and a missing popupMgr counts as allowing. Otherwise readiness
     * follows the same backfill-or-provider rule as notifyReadiness.
     */
    override fun isReady(location: String?): Boolean {
        val popupMgrReady = popupMgr?.shouldShow(TTPsourceType.TTP_RV) ?: true
        Log.d("TTPRewardedAdsServiceImpl", "popupMgrReady:: popupMgr can show RV: $popupMgrReady")
        return if (popupMgrReady)
            (interstitialBackfill?.isReady(location, getInterstitialRvMode()) ?: adIsLoaded(location))
        else false
    }

    /**
     * A null location becomes "default". The full isReady check, popup veto included, runs again
     * before onRequestShow and the provider show. The result is true once the show is requested,
     * not once the ad appears.
     */
    fun internalShow(location: String?): Boolean {
        Log.d("TTPRewardedAdsServiceImpl", "show: $location")
        val promoLocation = location ?: "default"
        if (!this.isReady(promoLocation)) {
            return false
        }
        popupMgr?.onRequestShow(TTPsourceType.TTP_RV)
        rewardedAdsProvider.show(promoLocation)
        return true
    }

    // Chooses between the rewarded ad and an interstitial backfill, by mode and by the last revenues
    override fun show(location: String?): Boolean {
        val backfill = interstitialBackfill ?: return internalShow(location)
        val mode = getInterstitialRvMode()
        Log.d("TTPInterRVBackfill", "show called for mode: $mode and location: $location")
        // isRVReady comes straight from adIsLoaded, without the popupMgr check that isReady
        // applies.
        val isRVReady = backfill.rewardedAds.adIsLoaded(location)
        val isInterReady = backfill.interstitials.isReadyAsRVBackfill
        Log.d("TTPInterRVBackfill", "show called;" + " isRVReady: $isRVReady; isInterReady: $isInterReady")
        return when (mode) {
            // Normal mode never uses the interstitial.
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                if (isRVReady) {
                    backfill.rewardedAds.internalShow(location)
                } else {
                    Log.e("TTPInterRVBackfill", "show: RV is not ready")
                    false
                }
            }
            // The rewarded ad is preferred, and the interstitial is used only when the rewarded ad
            // is not loaded.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                if (isRVReady) {
                    Log.d("TTPInterRVBackfill", "show: RV is ready")
                    backfill.rewardedAds.internalShow(location)
                } else if (isInterReady) {
                    Log.d("TTPInterRVBackfill", "show: inter is ready")
                    backfill.interstitials.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                } else {
                    Log.e("TTPInterRVBackfill", "show: inter and RV not ready")
                    false
                }
            }
            // The interstitial is considered only when both revenues are known and the
            // interstitial's is strictly higher. For example, inter 0.02 and rv 0.01 show the
            // interstitial, or the rewarded ad if the interstitial is not ready. Equal or missing
            // revenues fall through to the rewarded-only path below.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                val interRevenue = backfill.interRevenue
                val rvRevenue = backfill.rvRevenue
                if (interRevenue != null && rvRevenue != null) {
                    val interstitialRevenue = interRevenue.toDouble()
                    val rewardedVideoRevenue = rvRevenue.toDouble()
                    Log.d("TTPInterRVBackfill", "show: inter revenue: $interstitialRevenue; rv revenue: $rewardedVideoRevenue")
                    if (interstitialRevenue > rewardedVideoRevenue) {
                        Log.d("TTPInterRVBackfill", "show: inter revenue > rv revenue")
                        return if (isInterReady) {
                            Log.d("TTPInterRVBackfill", "show: showing inter")
                            backfill.interstitials.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                        } else if (isRVReady) {
                            Log.d("TTPInterRVBackfill", "show: inter not ready, showing rv")
                            backfill.rewardedAds.internalShow(location)
                        } else {
                            false
                        }
                    }
                }
                // This line is also reached when a revenue is missing or the two are equal; in
                // those cases the interstitial is never shown.
                Log.d("TTPInterRVBackfill", "show: rv revenue > inter revenue")
                if (isRVReady) {
                    backfill.rewardedAds.internalShow(location)
                } else {
                    false
                }
            }
            // With inter 0.01 and rv 0.02, or a missing revenue, the rewarded ad goes first and
            // the interstitial follows in BACKFILL mode. With inter 0.03 and rv 0.02, the
            // interstitial goes first in MAX_VALUE mode, with the rewarded ad as fallback.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                val interstitialRevenueValue = backfill.interRevenue
                val rewardedVideoRevenueValue = backfill.rvRevenue
                val ableToShowInter = interstitialRevenueValue != null && rewardedVideoRevenueValue != null && interstitialRevenueValue > rewardedVideoRevenueValue
                if (!ableToShowInter) {
                    if (isRVReady) {
                        backfill.rewardedAds.internalShow(location)
                    } else if (isInterReady) {
                        backfill.interstitials.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                    } else {
                        false
                    }
                } else {
                    if (isInterReady) {
                        backfill.interstitials.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                    } else {
                        if (isRVReady) {
                            backfill.rewardedAds.internalShow(location)
                        } else {
                            false
                        }
                    }
                }
            }
        }
    }

    // end Rewarded Ads interface

    companion object {
        /**
         * The callback is shared by all instances and replaces any earlier one.
         */
        @Synchronized
        @JvmStatic
        @Suppress("unused")
        fun setBackgroundRevenueCallback(callback: BackgroundRevenueCallback) {
            Log.d("TTPRewardedAdsServiceImpl", "setBackgroundRevenueCallback:: ")
            backgroundRevenueCallback = callback
        }

        /**
         * A static pool with three core threads, shared by every instance, that runs revenue
         * callbacks started on the main thread.
         */
        private val executor = ScheduledThreadPoolExecutor(3)
        private var backgroundRevenueCallback: BackgroundRevenueCallback? = null
        /**
         * Null revenue data becomes an empty string. The callback is read again under a lock on
         * the class object at run time, so it may differ from the one seen when the task was
         * queued.
         */
        private fun notifyRevenuePaid(manager: TTPRewardedAdsServiceImpl, revenueData: JSONObject?) {
            Log.d("TTPRewardedAdsServiceImpl", "onPaidEvent:runnable run")
            val dataString = revenueData?.toString() ?: ""
            val callback = synchronized(manager::class.java) {
                backgroundRevenueCallback
            }
            if (callback != null) {
                callback.onRevenuePaid(dataString)
            } else {
                Log.d("TTPRewardedAdsServiceImpl", "onPaidEvent: backgroundRevenueCallback is null")
            }
        }
    }
}
