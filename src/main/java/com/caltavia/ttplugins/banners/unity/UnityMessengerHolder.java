/*
 * Wraps one TTPUnityMessenger in a final field so it can be passed around as a single object.
 */
package com.caltavia.ttplugins.banners.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

public final class UnityMessengerHolder {

  public final TTPUnityMessenger messenger;

  public UnityMessengerHolder(TTPUnityMessenger unityMessenger) {
    this.messenger = unityMessenger;
  }
}
