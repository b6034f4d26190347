package com.caltavia.ttplugins.core.interfaces.delegates;

import android.content.Intent;
import android.os.Bundle;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPSessionMgr;

/**
 * A lifecycle listener whose events all do nothing, so that a listener overrides only those it
 * needs. Back presses and activity results are left unconsumed.
 */
public class AppLifeCycleOptionalListener implements TTPAppLifeCycleMgr.Listener {

    @Override
    public void onStart(Bundle state) {
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
