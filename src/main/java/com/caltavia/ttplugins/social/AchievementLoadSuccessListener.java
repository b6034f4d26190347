/*
 * Handles a finished achievement load from Play Games. It copies step counts of incremental
 * achievements into the matching AchievementInfo in TTPSocial's Google-id map. It then tells Unity
 * that sign-in succeeded and opens whichever leaderboard or achievements screen was requested
 * while the user was signed out.
 */
package com.caltavia.ttplugins.social;

import android.util.Log;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

public final class AchievementLoadSuccessListener implements OnSuccessListener {

    public final TTPSocial social;

    public AchievementLoadSuccessListener(final TTPSocial social) {
        this.social = social;
    }

    @Override
    public void onSuccess(Object object) {
        AnnotatedData<AchievementBuffer> data = (AnnotatedData<AchievementBuffer>) object;

        Log.d("TTPSocial", "requestAchievements:success: ");
        AchievementBuffer achievements = data.get();

        if (achievements != null) {
            for (Achievement achievement : achievements) {
                // Only incremental achievements carry step counts; other types are skipped.
                if (achievement.getType() != Achievement.TYPE_INCREMENTAL) {
                    continue;
                }

                // Achievements missing from the configured map are skipped.
                AchievementInfo info = this.social.achievementsByGoogleId.get(achievement.getAchievementId());
                if (info != null) {
                    info.currentSteps = achievement.getCurrentSteps();
                    info.totalSteps = achievement.getTotalSteps();
                    info.incremental = true;
                }
            }
            // The buffer is released after the loop is done with it.
            achievements.release();
        }

        if (this.social.unityMessenger != null) {
            this.social.unityMessenger.messenger.unitySendMessage("OnSocialSignInSuccess", "");
        }

        // A pending leaderboard takes precedence; if both flags are set, only the leaderboard
        // opens and pendingAchievements stays set.
        if (this.social.pendingLeaderboard) {
            this.social.pendingLeaderboard = false;
            this.social.showLeaderboard(this.social.pendingLeaderboardId);
        } else if (this.social.pendingAchievements) {
            this.social.pendingAchievements = false;
            this.social.showAchievements();
        }
    }

}
