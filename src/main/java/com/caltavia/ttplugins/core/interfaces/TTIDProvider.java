package com.caltavia.ttplugins.core.interfaces;

/**
 * Provides the TT user id (TTID), which may arrive after start.
 */
public interface TTIDProvider {
    interface Listener {
        void onReceivedTTID(String ttid);
    }

    String getTTID();

    void registerToTTID(Listener listener);
}
