/*
 * Receives the callbacks of one app-open load started by AdmobAppOpenProvider.loadAd and turns
 * them into analytics reports and calls on the provider's TTPAppOpenListener. Each instance holds
 * the request id made for that load and stamps it on the ad on load success or failure, so the
 * result reports match the request event. All reporting goes through the provider's adProvider and
 * eventHelper, and every forwarding call is skipped while the provider has no listener.
 */
package com.caltavia.ttplugins.adproviders.appopen

import android.util.Log
import com.caltavia.ttplugins.adproviders.AdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

class AppOpenAdListener(
    private val adRequestId: String,
    private val provider: AdmobAppOpenProvider,
) : TTPAppOpenAdListener {

    /**
     * Left empty; revenue is handled in onILRDDataReceived.
     */
    override fun onAdRevenueReceived(ilrd: Double) {}

    override fun onLoaded(ad: TTPAd, ilrd: Double?) {
        Log.d(TAG, "loadAd::onAdLoaded: ")
        // Set before the reports below, which all receive this ad.
        ad.adRequestId = adRequestId

        // report load info
        provider.adProvider.sendAdLoadedInfo(
            provider.adType,
            ad.adapterResponseInfo,
            null,
        )

        // The network comes from the provider's stored ad via getAdNetwork, while the listener
        // callback below uses ad.adNetwork.
        AdProvider.AdEventReporter.reportAdLoadResult(
            provider.adProvider,
            success = true,
            adNetwork = provider.getAdNetwork(),
            adType = provider.adType,
            ad = ad,
            ilrd = ilrd,
        )

        provider.listener?.onAdLoaded(ad.adNetwork)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String) {
        Log.d(TAG, "loadAd::onAdFailedToLoad:error=$errorMessage")
        ad.adRequestId = adRequestId
        // report load info
        provider.adProvider.sendAdLoadedInfo(
            provider.adType,
            ad.adapterResponseInfo,
            null,
        )

        // Same reports as on success, but with success false, no ILRD value and the error message.
        AdProvider.AdEventReporter.reportAdLoadResult(
            provider.adProvider,
            success = false,
            adNetwork = provider.getAdNetwork(),
            adType = provider.adType,
            ad = ad,
            ilrd = null,
            error = errorMessage,
        )

        provider.listener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
    }

    override fun onShown(ad: TTPAd) {
        // Clears interstitialRvMode on the provider's shared eventHelper before the show is
        // forwarded.
        provider.eventHelper.interstitialRvMode = null
        provider.listener?.onAdShown(ad.adNetwork)
    }

    override fun onShowFailed(errorMessage: String?) {
        // This callback carries no ad, so the failure is reported with the app-open type constant
        // and null.
        provider.eventHelper.reportAdShowFailed(
            TTPAdType.APP_OPEN,
            errorMessage,
            null,
        )
        provider.listener?.onAdFailedToShow(errorMessage)
    }

    override fun onClosed(ad: TTPAd) {
        provider.listener?.onAdClosed(ad.adNetwork)
    }

    override fun onClick(ad: TTPAd) {
        provider.listener?.onAdClicked(ad.adNetwork)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
        // The paid event is recorded first; the listener then receives ILRD parameters built for
        // the ad's network.
        provider.eventHelper.handlePaidEvent(ad, ilrdData, null)
        provider.listener?.onILRD(provider.eventHelper.createIlrdParams(ilrdData, ad.adNetwork))
    }

    /**
     * Left empty; revenue reaches the listener only through onILRDDataReceived.
     */
    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
    }

    private companion object {
        /**
         * Same tag as the provider, so logs from both appear under one tag.
         */
        const val TAG = "AdmobAppOpenProvider"
    }
}
