/*
 * Sends messages to Unity by method name, with or without a payload.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);

    void unitySendMessagePsdkEventSystem(String method);
}
