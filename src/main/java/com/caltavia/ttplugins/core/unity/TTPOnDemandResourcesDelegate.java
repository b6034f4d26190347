/*
 * Forwards on-demand resource bundle results to Unity as messages. Each payload is a small JSON
 * string built by hand from the bundle name and, for failures, the error code. When no messenger
 * was supplied, each result is only logged as an error.
 */
package com.caltavia.ttplugins.core.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

public class TTPOnDemandResourcesDelegate {

    private static final  String      TAG      = "TTPOnDemandResourcesDelegate";
    private               TTPUnityMessenger   mUnityMessenger;

    public TTPOnDemandResourcesDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onFailed(String bundleName, int errorCode) {
        Log.v(TAG, "onFailed:: " + bundleName + ", " + errorCode);

        if (mUnityMessenger != null) {
            // Example: bundle "levels" with error 3 sends OnODRFailed with {"bundleName":"levels",
            // "errorCode":3}, and the name is placed between the quotes exactly as given.
            mUnityMessenger.unitySendMessage("OnODRFailed", "{\"bundleName\":\"" + bundleName + "\", \"errorCode\":" + errorCode + "}");
        } else {
            Log.e(TAG, "onFailed:: mUnityMessenger null");
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void onInstalled(String bundleName) {
        Log.v(TAG, "onInstalled:: " + bundleName);

        if (mUnityMessenger != null) {
            // Example: bundle "levels" sends OnODRInstalled with the payload
            // {"bundleName":"levels"}.
            mUnityMessenger.unitySendMessage("OnODRInstalled", "{\"bundleName\":\"" + bundleName + "\"}");
        } else {
            Log.e(TAG, "onInstalled:: mUnityMessenger null");
        }
    }


}
