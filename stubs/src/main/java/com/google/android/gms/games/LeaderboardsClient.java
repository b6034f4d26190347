package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games' LeaderboardsClient (play-services-games v1, part of the sign-in service
 * these machines lack): it keeps the player's best score on each leaderboard.
 */
public class LeaderboardsClient {
    private final PlayerData player;

    LeaderboardsClient(PlayerData player) {
        this.player = player;
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (!player.signedIn()) {
            return Tasks.forException(player.signInRequired());
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        if (!player.signedIn()) {
            return Tasks.forException(player.signInRequired());
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public void submitScore(String leaderboardId, long score) {
        if (!player.signedIn()) {
            return;
        }
        String key = player.key(leaderboardId, "score");
        // The higher score always wins here, whereas a real leaderboard may be set in the Play
        // Console to rank lower scores first.
        if (!player.prefs.contains(key) || score > player.prefs.getLong(key, 0)) {
            player.prefs.edit().putLong(key, score).apply();
        }
    }
}
