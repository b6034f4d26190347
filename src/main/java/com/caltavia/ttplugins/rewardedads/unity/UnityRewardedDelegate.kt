/*
 * Tells Unity that no rewarded ad is ready at a location by sending OnRewardedAdsReady with
 * loaded=false and that location. This is the same message name that carries loaded=true when an
 * ad is ready.
 */
package com.caltavia.ttplugins.rewardedads.unity

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the rewarded ads messages to Unity.
 */
class UnityRewardedDelegate(val messenger: TTPUnityMessenger) {

    fun notifyNotReady(location: String) {
        Log.d("TTPUnityRVDelegate", "adIsNotReady:location=$location")
        val message = JSONObject()
        try {
            message.put("loaded", false)
            message.put("location", location)
        } catch (e: JSONException) {
        }
        messenger.unitySendMessage("OnRewardedAdsReady", message.toString())
    }
}
