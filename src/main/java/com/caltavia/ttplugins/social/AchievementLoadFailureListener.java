/*
 * Handles a failed achievement load by logging it and passing the exception to
 * TTPSocial.handleSignInException, which may retry sign-in or report failure to Unity.
 */
package com.caltavia.ttplugins.social;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class AchievementLoadFailureListener implements OnFailureListener {
    public final TTPSocial social;

    public AchievementLoadFailureListener(final TTPSocial social) {
        this.social = social;
    }

    @Override
    public void onFailure(Exception e) {
        Log.d("TTPSocial", "requestAchievements::load::onFailure:", e);
        TTPSocial.handleSignInException(this.social, e);
    }
}
