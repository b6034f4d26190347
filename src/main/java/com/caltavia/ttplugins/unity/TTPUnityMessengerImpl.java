/*
 * Passes library messages to the Unity engine through UnityPlayer.UnitySendMessage. Regular
 * messages are logged and go to the TTPluginsGameObject game object with their payload.
 * Event-system messages go to PsdkEventSystem with only a method name and an empty payload. The
 * class keeps no state between calls.
 */
package com.caltavia.ttplugins.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * The Unity module: hands each message of the library to the engine's game objects.
 */
public class TTPUnityMessengerImpl implements TTPUnityMessenger {

    private static final String TAG = "TTPUnityMessengerImpl";
    private static final String GAME_OBJECT = "TTPluginsGameObject";
    private static final String PSDK_EVENT_SYSTEM = "PsdkEventSystem";

    public TTPUnityMessengerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
    }

    @Override
    public void unitySendMessage(String method, String message) {
        Log.d(TAG, "unitySendMessage::method=" + method + ", message=" + message);
        // Unity calls the named method on the game object with this name in the running scene,
        // passing message as its single string argument.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    @Override
    public void unitySendMessagePsdkEventSystem(String method) {
        UnityPlayer.UnitySendMessage(PSDK_EVENT_SYSTEM, method, "");
    }
}
