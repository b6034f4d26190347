package com.caltavia.ttplugins.social.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * Holds the Unity messenger through which TTPSocial sends OnSocialSignInSuccess,
 * OnSocialSignInFail and OnSocialSignOut.
 */
public final class UnitySocialDelegate {
    public final TTPUnityMessenger messenger;

    public UnitySocialDelegate(TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }
}
