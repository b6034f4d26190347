package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import org.json.JSONException
import org.json.JSONObject

object AdProvidersUtils {

    /**
     * Reported names don't all match the enum: INTERSTITIALS becomes "INTERSTITIAL" and
     * REWARDED_ADS becomes "REWARDED_VIDEO". Any other type becomes "NA".
     */
    fun adTypeToString(adType: TTPAdType): String {
        return when (adType) {
            TTPAdType.BANNERS -> "BANNERS"
            TTPAdType.INTERSTITIALS -> "INTERSTITIAL"
            TTPAdType.REWARDED_ADS -> "REWARDED_VIDEO"
            TTPAdType.REWARDED_INTERSTITIAL -> "REWARDED_INTERSTITIAL"
            TTPAdType.APP_OPEN -> "APP_OPEN"
            else -> "NA"
        }
    }

    /**
     * All four keys are always present, and a null ad or null field gives "NA". On JSONException
     * the keys put so far are still returned.
     */
    fun buildMediationParams(ad: TTPAd?): JSONObject {
        val eventParams = JSONObject()
        try {
            val instanceId = ad?.adSourceInstanceId ?: "NA"
            eventParams.put("mediation_instance_id", instanceId)

            val mediationGroupName = ad?.mediationGroupName ?: "NA"
            eventParams.put("mediation_group_name", mediationGroupName)

            val mediationABTest= ad?.mediationAbTestName ?: "NA"
            eventParams.put("mediation_ab_test", mediationABTest)

            val abTestVariantName = ad?.abTestVariantName ?: "NA"
            eventParams.put("mediation_ab_variant", abTestVariantName)

        } catch (exp: JSONException) {
            Log.e("TTPAdProvidersUtils", "failed to create createParamsForEventFromResponse. exception -" + exp)
            exp.printStackTrace()
        }
        return eventParams
    }

    /**
     * A null keyword list gives null, and an empty list gives an empty object. Keys run
     * "admobSegments", "admobSegments_1", "admobSegments_2" and so on. Each value is at most 99
     * chars, since joining only happens when the two lengths sum to 98 or less, and the ";" brings
     * that to 99.
     */
    fun buildAdmobSegmentsParams(adsManager: TTPAdsManager): JSONObject? {
        val segments = adsManager.keywordsKeyValueList
        if (segments == null) {
            return null
        }

        val paramsJson = JSONObject()
        var currentSegmentReports = ""
        var numSegmentsSent = 0

        for (segment in segments) {
            // A 210-char segment, for example, is stored under three keys of 99, 99 and 12 chars.
            if (segment.count() >= 99) {
                // First check if we have any segments built up.
                // Send what we have and reset the segments string for new paramter data.
                if (currentSegmentReports.isNotEmpty()) {
                    paramsJson.put("admobSegments" + if (numSegmentsSent == 0) "" else ("_" + numSegmentsSent), currentSegmentReports)
                    numSegmentsSent++
                    currentSegmentReports = ""
                }
                // Now since our individual segments string is bigger than 99 chars, we will chunk it down
                // to 99 chars or less strings.
                val smallSegments = segment.chunked(99)
                for (smallSegment in smallSegments) {
                    paramsJson.put("admobSegments" + if (numSegmentsSent == 0) "" else ("_" + numSegmentsSent), smallSegment)
                    numSegmentsSent++
                }
            } else if (currentSegmentReports.count() + segment.count() >= 99) {
                // Send our current segments and it's parts.
                paramsJson.put("admobSegments" + if (numSegmentsSent == 0) "" else ("_" + numSegmentsSent), currentSegmentReports)
                numSegmentsSent++
                currentSegmentReports = segment
            } else {
                // Since our final segments string is not too big, we just add it to the exisitng segments string.
                currentSegmentReports += (if (currentSegmentReports.isEmpty()) "" else ";") + segment
            }

            // Store the segments built up so far under the current key.
            if (currentSegmentReports.isNotEmpty()) {
                // The key isn't advanced here, so the growing string overwrites the same key until
                // a flush. For example, segments of 50 and 40 chars join to 91 chars under
                // "admobSegments". A following 20-char segment flushes that (91 + 20 >= 99) and
                // starts "admobSegments_1".
                paramsJson.put("admobSegments" + if (numSegmentsSent == 0) "" else ("_" + numSegmentsSent), currentSegmentReports)
            }
        }

        return paramsJson
    }
}
