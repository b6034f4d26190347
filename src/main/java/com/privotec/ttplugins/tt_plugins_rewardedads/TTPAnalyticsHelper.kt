/*
 * Builds a fixed rewarded-video ad payload and sends it to the injected analytics instance under
 * the event name "adClosed".
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import com.caltavia.ttplugins.core.interfaces.Analytics
import org.json.JSONException
import org.json.JSONObject

class TTPAnalyticsHelper(private val analytics: Analytics?, private val tag: String) {
    fun logCompleteViewEvent(adNetwork: String?) {
        try {
            val eventData = JSONObject()
            eventData.put("adClicked", false)
            eventData.put("adEcpm", 0)
            eventData.put("adLeftApplication", false)
            // With org.json, putting a null value removes the key, so a null adNetwork leaves
            // adProvider out of the payload.
            eventData.put("adProvider", adNetwork)
            eventData.put("adProviderVersion", "NA")
            eventData.put("adSdkVersion", "NA")
            eventData.put("adType", "REWARDED_VIDEO")
            eventData.put("adStatus", "NA")
            eventData.put("platform", "ANDROID")
            // When analytics is null the safe call skips logging, and the payload is simply
            // dropped.
            analytics?.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adClosed", eventData, false, true)
        }
        catch(e: JSONException) {
            // A JSON failure is only printed, and no event is sent.
            e.printStackTrace()
        }
    }
}
