/*
 * Turns paid ad impressions and show failures for one ad type into analytics events. Services are
 * resolved from the service map at construction. handlePaidEvent reports the impression to
 * AppsFlyer and the revenue tracker. It then builds the adShow payload through createAdShowParams,
 * which starts from AdProvidersUtils.buildMediationParams, and logs it to the Firebase and
 * DELTA_DNA targets, followed by impression events. Set location and interstitialRvMode before a
 * paid event arrives, because createAdShowParams reads them at that moment.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.RevenueTracker
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import org.json.JSONException
import org.json.JSONObject

class ImpressionHandler(serviceMap: TTPServiceManager.ServiceMap, val adType: TTPAdType) {

    /**
     * sessionMgr and adsManager are typed non-null and used without checks. The three nullable
     * services are skipped through safe calls when absent, so their events are silently dropped.
     */
    val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    val analytics: Analytics? = serviceMap.getService(Analytics::class.java)
    val appsFlyer: AppsFlyer? = serviceMap.getService(AppsFlyer::class.java)
    val adsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)
    val revenueTracker: RevenueTracker? = serviceMap.getService(RevenueTracker::class.java)

    /**
     * Only the two backfill modes add a GameAdTypeMode key; null or any other mode adds nothing.
     */
    var interstitialRvMode: TTPInterstitialRvMode? = null
    /**
     * Copied into every adShow payload; stays "default" unless a caller assigns a placement.
     */
    var location: String = "default"

    /**
     * Mediation fields become "NA" when ad is null, but adProvider becomes an empty string. On a
     * JSONException the object is returned with whatever keys were already written.
     */
    fun createAdShowParams(ad: TTPAd?): JSONObject {
        val eventParams = AdProvidersUtils.buildMediationParams(ad)
        try {
            eventParams.put("adType", AdProvidersUtils.adTypeToString(adType))
            val adProvider = ad?.adNetwork ?: ""
            eventParams.put("adProvider", adProvider)
            eventParams.put("inHouse", 0)
            eventParams.put("location", location)
            eventParams.put("sessionIndex", sessionMgr.sessionNumber)

            when (interstitialRvMode) {
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> eventParams.put("GameAdTypeMode", "RV_backfill")
                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> eventParams.put("GameAdTypeMode", "RV_max_value")
                else -> {}
            }
        } catch (exp: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create params for adShow event. exception - $exp")
        }
        return eventParams
    }

    /**
     * The ad_format labels here differ from adTypeToString; for example, INTERSTITIALS gives
     * "Interstitial" here but "INTERSTITIAL" there. value and currency become "NA" when data is
     * null.
     */
    fun createFirebaseImpressionParams(ad: TTPAd?, data: TTPILRDData?): JSONObject {
        val eventParams = JSONObject()
        try {
            eventParams.put("value", data?.getRevenue() ?: "NA")
            eventParams.put("currency", data?.getCurrency() ?: "NA")
            eventParams.put("ad_format", when (adType) {
                TTPAdType.BANNERS -> "Banner"
                TTPAdType.INTERSTITIALS -> "Interstitial"
                TTPAdType.REWARDED_ADS -> "RewardedVideo"
                TTPAdType.REWARDED_INTERSTITIAL -> "rewardedinter"
                TTPAdType.APP_OPEN -> "appopen"
                else -> "none"
            })
            eventParams.put("ad_platform", adsManager.adPlatform)
            // A null ad or a null network both fall back to the manager's default network name.
            eventParams.put("ad_source", ad?.adNetwork ?: adsManager.defaultNetworkName)
            eventParams.put("ad_unit_name", ad?.maxAdUnitId() ?: "NA")
        } catch (exp: JSONException) {
            Log.e("TTPImpressionHandler", "createFirebaseAdImpressionEvent: can't create event params")
            exp.printStackTrace()
        }
        return eventParams
    }

    /**
     * When networkName is null, the manager's default network name is used in its place.
     */
    fun createIlrdParams(ilrdData: TTPILRDData, networkName: String?): JSONObject {
        val paidEventInfo = JSONObject()
        try {
            paidEventInfo.put("network", networkName ?: adsManager.defaultNetworkName)
            paidEventInfo.put("revenue", ilrdData.getRevenue())
            paidEventInfo.put("currency", ilrdData.getCurrency())
            paidEventInfo.put("precision", ilrdData.getPrecision())
            paidEventInfo.put("adUnitID", ilrdData.getAdUnitID())
        } catch (exp: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create ILRD params. exception - $exp")
            exp.printStackTrace()
        }
        return paidEventInfo
    }

    fun handlePaidEvent(ad: TTPAd, data: TTPILRDData, adUnitId: String?) {
        Log.d("TTPImpressionHandler", "request: paidEventHandler block called:adNetwork=${ad.getAdNetwork()} mnAdType=$adType")

        // Any adPlatform other than exactly "max", including null or "admob", is treated as ADMOB.
        val adPlatform = if (adsManager.adPlatform == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
        // AppsFlyer gets its own short labels, such as "rv" for REWARDED_ADS.
        appsFlyer?.reportAdView(adPlatform, when (adType) {
            TTPAdType.BANNERS -> "banners"
            TTPAdType.INTERSTITIALS -> "interstitial"
            TTPAdType.REWARDED_ADS -> "rv"
            TTPAdType.REWARDED_INTERSTITIAL -> "rewardedinter"
            TTPAdType.APP_OPEN -> "appopen"
            else -> "none"
        }, ad.getAdNetwork(), data)

        analytics?.accumulateRevenue(data.getRevenue())
        revenueTracker?.trackAdUserProperties(adType, data.getRevenue())

        val paramsJson = createAdShowParams(ad)
        // The copy is parsed from JSON text, so it is independent of paramsJson. Keys added to one
        // afterward do not appear in the other.
        val deltaDnaParams = JSONObject(paramsJson.toString())

        try {
            // Only the Firebase payload gets ilrd_publisher_revenue, creativeId and adRequestId.
            // currency is fixed to "USD" regardless of what data reports.
            paramsJson.put("ilrd_publisher_revenue", data.getRevenue())
            paramsJson.put("value", data.getRevenue())
            paramsJson.put("currency", "USD")
            paramsJson.put("creativeId", data.getCreativeIdentifier())
            // The Firebase payload carries precision only for ADMOB, while the DELTA_DNA copy
            // always carries it.
            if (adPlatform == TTPMediationType.ADMOB) {
                paramsJson.put("ilrd_precision", data.getPrecision())
            }
            paramsJson.put("adRequestId", ad.getAdRequestId() ?: "NA")
            deltaDnaParams.put("ilrd_precision", data.getPrecision())
            deltaDnaParams.put("value", data.getRevenue())
            deltaDnaParams.put("currency", "USD")
            // A null or empty adUnitId leaves the key out of both payloads rather than writing an
            // empty value.
            if (!adUnitId.isNullOrEmpty()) {
                paramsJson.put("adUnitId", adUnitId)
                deltaDnaParams.put("adUnitId", adUnitId)
            }
        } catch (exp: JSONException) {
            Log.e("TTPImpressionHandler", "request: paidEventHandler: can't create paidEventInfo")
            exp.printStackTrace()
        }

        // Both adShow events are logged only after both payloads are complete. A JSONException
        // above still sends whatever was built.
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adShow", paramsJson, false)
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", deltaDnaParams, false)

        // ad_impression is sent only for MAX, using the ad's own max network, unit and format
        // values with "NA" fallbacks.
        if (adPlatform == TTPMediationType.MAX) {
            val paidEventInfo = JSONObject()
            try {
                paidEventInfo.put("value", data.getRevenue())
                paidEventInfo.put("currency", "USD")
                paidEventInfo.put("ad_platform", "AppLovin")
                paidEventInfo.put("ad_source", ad.maxNetworkName() ?: "NA")
                paidEventInfo.put("ad_unit_name", ad.maxAdUnitId() ?: "NA")
                paidEventInfo.put("ad_format", ad.maxAdFormat() ?: "NA")
            } catch (exp: JSONException) {
                Log.e("TTPImpressionHandler", "request: paidEventHandler: can't create paidEventInfo")
                exp.printStackTrace()
            }
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "ad_impression", paidEventInfo, false)
        }

        // custom_ad_impression is sent on every paid event, whichever platform was chosen.
        analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "custom_ad_impression", createFirebaseImpressionParams(ad, data), false, true)
    }

    /**
     * The adType parameter shadows the class property, so the failure is reported under the
     * caller's type, not this handler's. A null message becomes "unknown error".
     */
    fun reportAdShowFailed(adType: TTPAdType, errorMessage: String?, adUnitId: String?) {
        try {
            val eventParams = JSONObject()
            eventParams.put("adType", AdProvidersUtils.adTypeToString(adType))
            eventParams.put("error", errorMessage ?: "unknown error")
            if (!adUnitId.isNullOrEmpty()) {
                eventParams.put("adUnitId", adUnitId)
            }
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adShowFailed", eventParams, false, true)
        } catch (exp: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create adShowFailed. exception -$exp")
            exp.printStackTrace()
        }
    }
}
