package com.caltavia.ttplugins.nativecampaign.android;

import android.util.Log;

import com.caltavia.ttplugins.nativecampaign.VideoEventListener;

/**
 * Native campaign events when there is no Unity messenger: nothing hosts them, so they are logged.
 */
public final class AndroidNativeCampaignDelegate implements VideoEventListener {
    private static final String TAG = "TTPAndroidNativeCampaignDelegate";

    @Override
    public final void onVideoStarted() {
        Log.d(TAG, "onVideoMgrReady");
    }

    @Override
    public final void onVideoFinished() {
        Log.d(TAG, "onRequestHide");
    }

    @Override
    public final void onVideoClicked() {
        Log.d(TAG, "onRequestShow");
    }
}
