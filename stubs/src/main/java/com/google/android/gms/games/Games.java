package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Google Play Games' entry point (play-services-games v1, part of the sign-in service
 * these machines lack). The clients keep the signed-in player's achievements and scores in the
 * app's SharedPreferences "play-games"; the game's achievements, as the Play Console would define
 * them, come from the asset play-games/achievements.json:
 * [{"id": "...", "totalSteps": n}] (totalSteps > 0: incremental).
 */
public final class Games {
    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(new PlayerData(activity, account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(new PlayerData(activity, account));
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }
}
