/*
 * Connects the plugin's achievements and leaderboards to Google Play Games and reports sign-in
 * state to Unity. The constructor reads the "social" configuration into maps keyed both by game id
 * and by Google id. It also registers this object as a Play Games sign-in listener. The
 * achievement and leaderboard clients are created only in onSignInSuccess, which then loads
 * achievements. AchievementLoadSuccessListener copies step counts into the shared AchievementInfo
 * objects and replays any show request made while signed out. Progress and score calls do nothing
 * unless Play Games is enabled and signed in. Failures from Play Games tasks go through
 * handleSignInException.
 */
package com.caltavia.ttplugins.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.social.unity.UnitySocialDelegate;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPSocial implements Social, TTPService, GooglePlayGames.TTPSignInListener {

    public final Activity activity;

    public final JSONObject configuration;

    /**
     * Both maps hold the same AchievementInfo objects, so step counts written through the
     * Google-id map are seen through the game-id map; a repeated id keeps the last entry.
     */
    public final HashMap<String, AchievementInfo> achievementsById;
    public final HashMap<String, AchievementInfo> achievementsByGoogleId;

    public final HashMap<String, LeaderboardInfo> leaderboardsById;
    public final HashMap<String, LeaderboardInfo> leaderboardsByGoogleId;

    public AchievementsClient achievementsClient;
    public LeaderboardsClient leaderboardsClient;

    public final GooglePlayGames playGames;

    public UnitySocialDelegate unityMessenger;


    /**
     * Set when showAchievements needs a sign-in first; cleared by AchievementLoadSuccessListener
     * or onSignInFail.
     */
    public boolean pendingAchievements;

    public TTPSocial(TTPServiceManager.ServiceMap serviceMap, JSONObject configuration) {

        this.activity = serviceMap.getService(TTPAppInfo.class).getActivity();

        final TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new LifeCycleListener());

        this.playGames = serviceMap.getService(GooglePlayGames.class);

        this.playGames.addGoogleSignInListener(this, false);

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            this.unityMessenger = new UnitySocialDelegate(unityMessenger);
        }
        TTPConfiguration ttpConfiguration = serviceMap.getService(TTPConfiguration.class);
        this.configuration = ttpConfiguration.getConfiguration("social");

        this.achievementsById = new HashMap<>();
        this.achievementsByGoogleId = new HashMap<>();
        // A JSONException stops reading at that point, so entries parsed before it stay in the
        // maps and later ones are dropped.
        try {
            JSONArray achievements = this.configuration.getJSONArray("achievements");
            for (int i = 0; i < achievements.length(); ++i) {
                AchievementInfo info = new AchievementInfo(achievements.getJSONObject(i));
                this.achievementsById.put(info.gameId, info);
                this.achievementsByGoogleId.put(info.googleId, info);
            }
        } catch (JSONException e) {
            Log.e("TTPSocial", "setupAchievements", e);
        }

        this.leaderboardsById = new HashMap<>();
        this.leaderboardsByGoogleId = new HashMap<>();
        try {
            JSONArray leaderboards = this.configuration.getJSONArray("leaderboards");
            for (int i = 0; i < leaderboards.length(); ++i) {
                LeaderboardInfo info = new LeaderboardInfo(leaderboards.getJSONObject(i));
                this.leaderboardsById.put(info.gameId, info);
                this.leaderboardsByGoogleId.put(info.googleId, info);
            }
        } catch (JSONException e) {
            Log.e("TTPSocial", "setupLeaderboards", e);
        }
    }


    /**
     * Holds the id passed to showLeaderboard while signed out, replayed after sign-in when
     * pendingLeaderboard is set.
     */
    public String pendingLeaderboardId;
    public boolean pendingLeaderboard;


    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("5.8.0.467.4");
    }

    @Override
    public boolean isSignedIn() {
        return this.playGames.isSignedIn();
    }

    /**
     * A disabled Play Games reports failure and an existing sign-in reports success to Unity at
     * once; only otherwise is a sign-in attempted, with its result arriving through
     * onSignInSuccess or onSignInFail.
     */
    @Override
    public void signIn(boolean manual) {
        Log.d("TTPSocial", "signIn::force: " + manual);
        if (!this.playGames.enabled()) {
            if (this.unityMessenger != null) {
                unityMessenger.messenger.unitySendMessage("OnSocialSignInFail", "");
            }
            return;
        }

        if (this.isSignedIn()) {
            if (this.unityMessenger != null) {
                unityMessenger.messenger.unitySendMessage("OnSocialSignInSuccess", "");
            }
            return;
        }

        this.playGames.signIn(manual);
    }

    @Override
    public void signOut() {
        this.playGames.signOut();
    }

    /**
     * Looks up by game id only and returns an empty string for an unknown id or a JSON error.
     */
    public String getAchievementInfo(String achievementId) {
        if (this.achievementsById != null && this.achievementsById.containsKey(achievementId)) {
            try {
                AchievementInfo info = this.achievementsById.get(achievementId);
                JSONObject object = new JSONObject();
                object.put("description", info.description);
                object.put("googleId", info.googleId);
                object.put("gameId", info.gameId);
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Order follows HashMap iteration and is not stable.
     */
    public String getAllAchievements() {
        JSONArray array = new JSONArray();
        for (AchievementInfo info : this.achievementsById.values()) {
            try {
                JSONObject object = new JSONObject();
                object.put("description", info.description);
                object.put("googleId", info.googleId);
                object.put("gameId", info.gameId);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    public void resetAllAchievements() {
    }

    @Override
    public void showAchievements() {
        if (!this.playGames.enabled()) {
            return;
        }
        Log.d("TTPSocial", "showAchievements: ");

        // The screen is shown after sign-in by AchievementLoadSuccessListener instead of here.
        if (!this.isSignedIn()) {
            this.pendingAchievements = true;
            this.signIn(true);
            return;
        }

        // achievementsClient exists here because it is set in onSignInSuccess; request code 9002
        // is shared with the leaderboard screen.
        this.achievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                TTPSocial.this.activity.startActivityForResult(intent, 9002);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("TTPSocial", "showAchievements::onFailure:", e);
                handleSignInException(TTPSocial.this, e);
            }
        });
    }

    @Override
    public void showLeaderboard(final String leaderboardId) {
        if (!this.playGames.enabled()) {
            return;
        }
        Log.d("TTPSocial", "showLeaderboard::leaderboardId: " + leaderboardId);
        if (!this.isSignedIn()) {
            this.pendingLeaderboard = true;
            this.pendingLeaderboardId = leaderboardId;
            this.signIn(true);
            return;
        }

        // The id is tried as a game id, then as a Google id; a null or unknown id opens the screen
        // listing all leaderboards.
        LeaderboardInfo info = (leaderboardId != null) ? (this.leaderboardsById.get(leaderboardId)) : null;
        if (info == null && leaderboardId != null) info = this.leaderboardsByGoogleId.get(leaderboardId);

        OnSuccessListener<Intent> onSuccess = new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                TTPSocial.this.activity.startActivityForResult(intent, 9002);
            }
        };

        OnFailureListener onFailure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("TTPSocial", "showLeaderboard::onFailure:", e);
                handleSignInException(TTPSocial.this, e);
            }
        };

        Task<Intent> task = (info != null) ? this.leaderboardsClient.getLeaderboardIntent(info.googleId) : this.leaderboardsClient.getAllLeaderboardsIntent();
        task.addOnSuccessListener(onSuccess).addOnFailureListener(onFailure);
    }

    @Override
    public void reportProgress(String achievementId, double progress) {
        if (this.playGames.enabled() && isSignedIn()) {
            Log.d("TTPSocial", "reportProgress::achievementID: " + achievementId + " progress: " + progress);

            AchievementInfo info = this.achievementsById.get(achievementId);
            if (info == null) info = this.achievementsByGoogleId.get(achievementId);

            if (info != null) {
                // progress is a percentage. For example progress 45 with totalSteps 20 gives
                // round(9.0) = 9 steps; with currentSteps 6 the increment is 3 and currentSteps
                // becomes 9. A delta of zero or less sends nothing, so progress never moves
                // backwards.
                if (info.incremental) {
                    int steps = (int) Math.round(progress * info.totalSteps / 100.0);
                    int delta = steps - info.currentSteps;
                    if (delta > 0) {
                        this.achievementsClient.increment(info.googleId, delta);
                        info.currentSteps = steps;
                    }
                } else if (progress >= 100.0) {
                    this.achievementsClient.unlock(info.googleId);
                }
            }
        }
    }

    @Override
    public void setPlayerScore(long score, String leaderboardId) {
        if (this.playGames.enabled() && isSignedIn()) {
            Log.d("TTPSocial", "setPlayerScore::leaderboardId: " + leaderboardId + " score: " + score);

            LeaderboardInfo info = this.leaderboardsById.get(leaderboardId);
            if (info == null) info = this.leaderboardsByGoogleId.get(leaderboardId);

            // An id matching neither map submits nothing.
            if (info != null) {
                this.leaderboardsClient.submitScore(info.googleId, score);
            }
        }
    }

    @Override
    public void onSignOut() {
        if (this.unityMessenger != null) {
            this.unityMessenger.messenger.unitySendMessage("OnSocialSignOut", "");
        }
    }

    @Override
    public void onSignInSuccess(Parcelable signInResult) {
        Log.d("TTPSocial", "onSignInSuccess: ");
        // Only a GoogleSignInAccount creates the clients; any other result leaves them unset and
        // no achievement load runs.
        if (signInResult instanceof GoogleSignInAccount) {

            GoogleSignInAccount account = (GoogleSignInAccount) signInResult;
            this.achievementsClient = Games.getAchievementsClient(this.activity, account);
            this.leaderboardsClient = Games.getLeaderboardsClient(this.activity, account);

            this.requestAchievements();
        }
    }

    @Override
    public void onSignInFail() {
        Log.d("TTPSocial", "onSignInFail: ");
        // Clearing both flags stops a later successful sign-in from opening a screen the user
        // asked for before this failure.
        this.pendingLeaderboard = false;
        this.pendingAchievements = false;
        if (this.unityMessenger != null) {
            this.unityMessenger.messenger.unitySendMessage("OnSocialSignInFail", "");
        }
    }

    private void requestAchievements() {
        Log.d("TTPSocial", "requestAchievements: ");
        // load(true) asks Play Games for fresh data instead of cached data; results go to the two
        // listener classes.
        this.achievementsClient.load(true).addOnSuccessListener(new AchievementLoadSuccessListener(this)).addOnFailureListener(new AchievementLoadFailureListener(this));
    }

    /**
     * Acts only on an ApiException with SIGN_IN_REQUIRED or 26504; every other exception is
     * ignored. Status 26504, or a sign-in the user canceled, reports failure and clears pending
     * requests; otherwise a manual sign-in starts.
     */
    public static void handleSignInException(TTPSocial self, Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            int statusCode = apiException.getStatusCode();
            Log.w("TTPSocial", "handleSignInRequiredException::statusCode: " + statusCode);

            if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED || statusCode == 26504) {
                if (self.playGames.signInWasCanceled() || statusCode == 26504) {
                    self.onSignInFail();
                } else {
                    self.playGames.signIn(true);
                }
            }
        }
    }

    @Override
    public boolean shouldShowSignInButton() {
        Log.d("TTPSocial", "shouldShowSignInButton: ");
        // The button is offered whenever Play Games is enabled, whether or not the user is signed
        // in.
        return this.playGames.enabled();
    }

}
