package com.caltavia.ttplugins.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "social" config's achievements. The step fields are filled from Play Games when
 * the achievements load.
 */
public final class AchievementInfo {
    public String gameId;
    public String googleId;
    public String description;
    public boolean incremental;
    public int totalSteps;
    public int currentSteps;

    public AchievementInfo(JSONObject json) throws JSONException {
        this.gameId = json.getString("gameId");
        this.googleId = json.getString("googleId");
        this.description = json.optString("description");
    }
}
