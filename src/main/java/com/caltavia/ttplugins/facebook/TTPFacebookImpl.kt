/*
 * Builds nothing reusable: on construction it takes the current activity from the app info service
 * and logs one "ttpFacebookInstalled" app event through a logger created for that activity.
 */
package com.caltavia.ttplugins.facebook

import android.app.Activity
import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.Facebook
import com.facebook.appevents.AppEventsLogger

import org.json.JSONObject

class TTPFacebookImpl(serviceMap: TTPServiceManager.ServiceMap, config: JSONObject?) : Facebook {

    init {
        Log.d("TTPFacebookImpl", "TTPFacebookImpl init")

        // The plain cast throws if the service is missing or of another type, so construction
        // fails.
        val appInfo : TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        val currentActivity: Activity = appInfo.getActivity()

        AppEventsLogger.newLogger(currentActivity).logEvent("ttpFacebookInstalled")
    }

}
