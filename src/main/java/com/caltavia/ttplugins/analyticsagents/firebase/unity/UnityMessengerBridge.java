package com.caltavia.ttplugins.analyticsagents.firebase.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * Holds the Unity messenger of the Firebase agent; null when the game has none.
 */
public final class UnityMessengerBridge {
    public final TTPUnityMessenger messenger;

    public UnityMessengerBridge(TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }
}
