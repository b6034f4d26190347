package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.List;

/**
 * Stand-in for Play Games' AchievementsClient (play-services-games v1, part of the sign-in service
 * these machines lack). Achievements are defined by the asset play-games/achievements.json; each
 * keeps its steps and unlocked state for the player. Incremental achievements unlock when their
 * steps reach the total.
 */
public class AchievementsClient {
    private static final String TAG = "PlayGamesStandIn";
    private final PlayerData player;

    AchievementsClient(PlayerData player) {
        this.player = player;
    }

    public Task<Intent> getAchievementsIntent() {
        if (!player.signedIn()) {
            return Tasks.forException(player.signInRequired());
        }
        // The real intent opens the Play Games achievements screen; this one holds only an action
        // string.
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /**
     * forceReload is ignored: definitions come from the bundled asset and steps from local
     * preferences, never from Play Games servers.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!player.signedIn()) {
            return Tasks.forException(player.signInRequired());
        }
        List<Achievement> achievements = new ArrayList<>();
        JSONArray definitions = definitions();
        for (int i = 0; i < definitions.length(); i++) {
            final String id = definitions.optJSONObject(i).optString("id");
            final int total = definitions.optJSONObject(i).optInt("totalSteps");
            final int steps = player.prefs.getInt(player.key(id, "steps"), 0);
            achievements.add(new Achievement() {
                public int getType() {
                    return total > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
                }

                public String getAchievementId() {
                    return id;
                }

                public int getCurrentSteps() {
                    return steps;
                }

                public int getTotalSteps() {
                    return total;
                }
            });
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    /**
     * Only this device's preferences change, whereas the real client sends the increment to Play
     * Games.
     */
    public void increment(String id, int numSteps) {
        int total = totalSteps(id);
        if (!player.signedIn() || total <= 0 || numSteps <= 0) {
            Log.w(TAG, "increment refused: " + id + " by " + numSteps);
            return;
        }
        int steps = Math.min(total, player.prefs.getInt(player.key(id, "steps"), 0) + numSteps);
        player.prefs.edit().putInt(player.key(id, "steps"), steps)
                .putBoolean(player.key(id, "unlocked"), steps >= total).apply();
    }

    public void unlock(String id) {
        int total = totalSteps(id);
        if (!player.signedIn() || total < 0) {
            Log.w(TAG, "unlock refused: " + id);
            return;
        }
        player.prefs.edit().putInt(player.key(id, "steps"), total)
                .putBoolean(player.key(id, "unlocked"), true).apply();
    }

    /** -1 for an id the game does not define, 0 for a plain achievement. */
    private int totalSteps(String id) {
        JSONArray definitions = definitions();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.optJSONObject(i);
            if (definition.optString("id").equals(id)) {
                return definition.optInt("totalSteps");
            }
        }
        return -1;
    }

    private JSONArray definitions() {
        try (InputStream in = player.activity.getAssets().open("play-games/achievements.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return new JSONArray(scanner.hasNext() ? scanner.next() : "[]");
        } catch (Exception e) {
            Log.w(TAG, "no achievements defined", e);
            return new JSONArray();
        }
    }
}
