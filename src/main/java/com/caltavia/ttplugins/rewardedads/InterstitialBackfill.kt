package com.caltavia.ttplugins.rewardedads

import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode

/**
 * The interstitial that may stand in for a rewarded ad, with the last revenue of each kind.
 */
class InterstitialBackfill(val rewardedAds: TTPRewardedAdsServiceImpl, val interstitials: Interstitials) {
    var interRevenue: Double? = null
    var rvRevenue: Double? = null

    /**
     * Ready when show would play something in this mode: the rewarded ad, or the interstitial in
     * the backfill modes (in the max-value mode only while it earned more than the rewarded ad).
     */
    fun isReady(location: String?, mode: TTPInterstitialRvMode): Boolean {
        val rvReady = rewardedAds.adIsLoaded(location)
        val inter = interRevenue
        val rv = rvRevenue
        return when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> rvReady
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE ->
                rvReady || (inter != null && rv != null && inter > rv && interstitials.isReadyAsRVBackfill)
            else -> rvReady || interstitials.isReadyAsRVBackfill
        }
    }
}
