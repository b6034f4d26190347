/*
 * Player-facing social features: sign-in, achievements with progress, leaderboards with scores,
 * and whether a sign-in button should appear.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Social {
    boolean isSignedIn();

    void signIn(boolean manual);

    void signOut();

    void showAchievements();

    void showLeaderboard(String leaderboardId);

    void reportProgress(String achievementId, double progress);

    void setPlayerScore(long score, String leaderboardId);

    boolean shouldShowSignInButton();
}
