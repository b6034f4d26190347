package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine, the host that loads the library: it is not rebuilt. It prints
 * each message that the library sends to the game's objects.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
