package com.caltavia.ttplugins.interstitials

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

/**
 * Holds the Unity messenger used to send interstitial events to Unity.
 *
 * @property unityMessenger messenger whose `unitySendMessage` is used by
 *     [com.caltavia.ttplugins.interstitials.TTPInterstitialImpl] event callbacks.
 */
class UnityInterstitialDelegate(val unityMessenger: TTPUnityMessenger)
