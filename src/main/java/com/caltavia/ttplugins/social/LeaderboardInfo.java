/*
 * Reads one leaderboard entry, pairing the game's id with its Google id; getString throws
 * JSONException when either key is missing.
 */
package com.caltavia.ttplugins.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "social" config's leaderboards.
 */
public final class LeaderboardInfo {
    public String gameId;
    public String googleId;

    public LeaderboardInfo(JSONObject json) throws JSONException {
        this.gameId = json.getString("gameId");
        this.googleId = json.getString("googleId");
    }
}
