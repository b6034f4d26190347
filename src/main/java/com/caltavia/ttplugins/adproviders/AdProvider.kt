package com.caltavia.ttplugins.adproviders

import android.util.Pair
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * Event reporting shared by the Admob*Provider classes. It is Kotlin because callers use default
 * and named arguments.
 */
interface AdProvider {
    fun sendAdRequestEvent(adType: TTPAdType, locationOrWaterfallKey: String?, adRequestId: String)

    /**
     * adapterResponseInfo is what TTPAd.getAdapterResponseInfo returns.
     */
    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: List<Pair<String, Long>>?, adUnitId: String?)

    /**
     * loadTimeOrCpm is the Double a load callback delivers. eventCode also carries RTB keywords.
     */
    fun sendAdReadyEvent(
        success: Boolean,
        adNetwork: String?,
        adType: TTPAdType,
        ad: TTPAd?,
        loadTimeOrCpm: Double?,
        error: String? = null,
        eventCode: String? = null,
    )

    fun logAnalytics(event: String, params: JSONObject?)

    object AdEventReporter {
        /**
         * Reports a load result as the ready event, with ilrd in the load time / CPM slot.
         */
        fun reportAdLoadResult(
            adProvider: AdProvider,
            success: Boolean,
            adNetwork: String?,
            adType: TTPAdType,
            ad: TTPAd?,
            ilrd: Double?,
            error: String? = null,
        ) {
            adProvider.sendAdReadyEvent(success, adNetwork, adType, ad, ilrd, error)
        }
    }
}
