/*
 * Serves app-open ads through an ad object taken from the ads manager, with the activity and
 * manager looked up once from the service map at construction. Each loadAd call replaces
 * mAppOpenAd, attaches a LoadAdListener built with a fresh random ID and this provider, then
 * starts the load. The show, loaded, network and event methods all read that latest ad object.
 * setPreloadNumberOfAds must run before loadAd to change how the ad is requested.
 */
package com.privotec.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenProvider
import org.json.JSONObject
import java.util.UUID

class AdmobAppOpenProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) :
    TTPAppOpenProvider {
    companion object {
        private const val TAG = "AdmobAppOpenProvider"
    }

    private var mActivity: Activity =
        (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).getActivity()
    private var mAdsManager: TTPAdsManager =
        serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager

    internal var mAppOpenAd: TTPAppOpenAd? = null
    internal var mAppOpenListener: TTPAppOpenListener? = null
    internal val mAdType = TTPAdType.APP_OPEN
    /**
     * Null means preloading is off. Any other value makes loadAd ask the manager with true and
     * makes shouldWaitForMediationInit return true.
     */
    internal var preloadNumOfAds: Int? = null
    internal val mAdProvider: TTPAdProviderInternal = adProvider
    internal val mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)

    override fun loadAd(
        key: String,
        landscape: Boolean,
        gotConsent: Boolean
    ) {
        Log.d(TAG, "loadAd::key=$key")
        // The same ID goes to the request event and to the listener, so both belong to this one
        // load.
        val adLoadUID = UUID.randomUUID().toString()
        // Drops any earlier ad object. The argument is true only when a preload count is set, e.g.
        // preloadNumOfAds = 3 passes true.
        mAppOpenAd = mAdsManager.getAppOpenAd(preloadNumOfAds != null)
        // With preloading on, the request event is sent here only when no ad was returned
        preloadNumOfAds?.let { num ->
            mAppOpenAd?.let {
                it.setPreloadNumOfAds(num)
            } ?: run {
                mAdProvider.sendAdRequestEvent(mAdType, null, adLoadUID)
            }
        } ?: run {
            mAdProvider.sendAdRequestEvent(mAdType, null, adLoadUID)
        }
        // If getAppOpenAd returned null, both safe calls do nothing and the load ends after the
        // request event.
        mAppOpenAd?.setAdListener(LoadAdListener(adLoadUID, this))
        mAppOpenAd?.loadAd(mActivity, key)
    }

    override fun show() {
        mAppOpenAd?.show(mActivity)
    }

    override fun getAdNetwork(): String {
        // Before any load, or when the manager returned no ad, this gives the manager's default
        // network name.
        return mAppOpenAd?.adNetwork ?: run {
            mAdsManager.defaultNetworkName
        }
    }

    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

    override fun loaded(): Boolean {
        // A missing ad counts as not loaded.
        return mAppOpenAd?.isLoaded ?: run {
            false
        }
    }

    override fun getAdShowEventParameters(): JSONObject? {
        return mImpressionHandler.getAdShowEventParameters(mAppOpenAd as TTPAd?)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mAppOpenAd as TTPAd?)
    }

    override fun shouldWaitForMediationInit(): Boolean {
        // Preloading alone forces a wait, e.g. preloadNumOfAds = 2 returns true whatever mediation
        // reports.
        return mAdsManager.mediationProvider.appOpenShouldWaitForMedInit() || preloadNumOfAds != null
    }

    // A count of 0 turns preloading off
    override fun setPreloadNumberOfAds(preloadNumOfAds: Int) {
        this.preloadNumOfAds = if (preloadNumOfAds == 0) null else preloadNumOfAds
    }
}
