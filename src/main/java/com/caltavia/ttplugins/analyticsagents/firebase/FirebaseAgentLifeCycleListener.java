/*
 * Overrides only onResume, so the Firebase agent receives the session state that
 * TTPAppLifeCycleMgr got from the session manager on each resume. The class and the override are
 * final.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

/**
 * Passes each resume's session state to the Firebase agent.
 */
public final class FirebaseAgentLifeCycleListener extends AppLifeCycleOptionalListener {
    public final FirebaseAgent agent;

    public FirebaseAgentLifeCycleListener(FirebaseAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onResume(TTPSessionMgr.SessionState sessionState) {
        agent.onSessionStateChanged(sessionState);
    }
}
