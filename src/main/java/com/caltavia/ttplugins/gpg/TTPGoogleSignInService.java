/*
 * Manages Google sign-in for games: it tries a silent sign-in first, falls back to the interactive
 * flow through an intermediate activity, and reports success, failure and sign-out to registered
 * listeners. A sign-in asked for while consent is unknown is deferred and replayed on a consent
 * update, and one blocked by the popup manager is replayed when all popups close. The sign-in
 * client is rebuilt on every resume, with options that add the Drive app-folder scope once any
 * listener has asked for it, and sign-in results come back through the lifecycle listener's
 * onActivityResult. mIsSigningIn blocks overlapping attempts until success or failure clears it. A
 * cancellation flag kept in shared preferences stops a failed silent sign-in from opening the
 * interactive flow.
 */
package com.caltavia.ttplugins.gpg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.activities.TTPEmptyActivity;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * This TTPService implement support for social features
 *
 * For example, UI and integration with Google Play Games is done here.
 *
 */

public class TTPGoogleSignInService implements TTPService, PopupMgr.Listener, PrivacySettings.Listener, GooglePlayGames {
    private static final String TAG = "TTPGoogleSignInService";

    /**
     * Shared preferences file and key that hold whether the user cancelled the interactive
     * sign-in.
     */
    private static final String SHAREDPREFS_KEY = "TTPSocial";
    private static final String SHAREDPREFS_SIGNIN_CANCELED = "shared_prefs_signin_canceled";

    /**
     * Assigned only in onResume, so sign-out and both sign-in paths depend on a resume having
     * happened first.
     */
    GoogleSignInClient mGoogleSignInClient;
    private Activity mActivity;
    private final PrivacySettings mPrivacySettings;

    /**
     * Once set it is never cleared; it takes effect when the next resume rebuilds the client, and
     * at once in the permission check of trySilentSignIn.
     */
    boolean mNeedAppDataScope;
    /**
     * A HashSet, so a listener added twice still receives each callback only once.
     */
    Set<TTPSignInListener> listeners;
    private PopupMgr mPopupMgr;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Set by signIn and cleared only by onSignInSuccess and onSignInFail.
     */
    private boolean mIsSigningIn = false;
    private boolean signInCalledWhilePopupIsDisplayed;
    private boolean signInCalledBeforeConsent;
    private boolean signInCalledBeforeConsentForce;
    /**
     * Non-null only between a successful sign-in and the next failure or completed sign-out;
     * isSignedIn reads it.
     */
    private GoogleSignInAccount mAccount;
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_GAMES = 9002;

    public TTPGoogleSignInService(final TTPServiceManager.ServiceMap services, final JSONObject customSettings) {
        final TTPAppLifeCycleMgr lifeCycle = services.getService(TTPAppLifeCycleMgr.class);
        final TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
        mActivity = appInfo.getActivity();
        mNeedAppDataScope = false;
        lifeCycle.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);

                // get instance of GoogleSignInOptions
                GoogleSignInOptions gso = getGoogleSignInOptions();

                // Rebuilt on every resume so that a scope requested since the last resume is
                // included.
                mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == RC_SIGN_IN) {
                    // Results of the sign-in activity are parsed into an account or a failure.
                    onSignInActivityResult(data);
                }
                else if (requestCode == RC_GAMES)
                {
                    // Of the games request's results, only this code is acted on, and it signs the
                    // user out; all other codes are ignored.
                    if(resultCode == 10001) {
                        Log.d(TAG, "onActivityResult::reconnect required");
                        TTPGoogleSignInService.this.signOut();
                    }
                }

                // The result is then handed to the default handler, and its return value is passed
                // back.
                return super.onActivityResult(requestCode, resultCode, data);
            }
        });

        signInCalledWhilePopupIsDisplayed = false;
        listeners = new HashSet<>();

        mPopupMgr = services.getService(PopupMgr.class);
        if (mPopupMgr != null) {
            mPopupMgr.addListener(this);
        }
        mPrivacySettings = services.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(this);
        }
        mAppLifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
    }

    @Override
    public void addGoogleSignInListener(TTPSignInListener listener, boolean needDriveScope) {
        listeners.add(listener);

        if (needDriveScope) {
            mNeedAppDataScope = true;
        }
    }

    @Override
    public boolean enabled() {
        // With no privacy settings this returns true; otherwise it returns true only for the
        // audience modes NON_CHILDREN and MIXED_NON_CHILDREN.
        if (mPrivacySettings != null
                && mPrivacySettings.getAudienceMode() != AudienceMode.NON_CHILDREN
                && mPrivacySettings.getAudienceMode() != AudienceMode.MIXED_NON_CHILDREN)
        {
            return false;
        }

        return true;
    }

    @Override
    public String getServiceVersion() {
        // The version comes from a fixed string literal, not from any build data.
        return TTPUtils.parseServiceVersion("5.8.0.467.4");
    }

    @Override
    public boolean isSignedIn() {
        return (mAccount != null);
    }

    @Override
    public void onAllPopupsClosed() {
        // Replays an interactive sign-in that the popup manager held back; if it still refuses,
        // the flag is set again and the replay waits for the next close.
        if(signInCalledWhilePopupIsDisplayed) {
            startSignInIntent();
        }
    }

    @Override
    public void onConsentUpdate() {
        // Repeats the last deferred call with its force value; if consent is still unknown, the
        // call is deferred again.
        if(signInCalledBeforeConsent) {
            signIn(signInCalledBeforeConsentForce);
        }
    }

    @Override
    public void signIn(boolean force) {
        Log.d(TAG, "signIn::force=" + force);

        // While consent is unknown, listeners get a failure at once, but the request is
        // remembered; only the latest force value is kept, and mIsSigningIn is not touched.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            signInCalledBeforeConsent = true;
            signInCalledBeforeConsentForce = force;
            Log.d(TAG, "onSignInFail: sign in failed because still have no consent status. Will attempt again if and when consent status is gotten");
            for (TTPSignInListener listener : listeners) {
                listener.onSignInFail();
            }
            return;
        }
        // Cleared before the in-progress check, so a deferred call is dropped if another attempt
        // is already running.
        signInCalledBeforeConsent = false;

        if (mIsSigningIn) {
            return;
        }
        mIsSigningIn = true;

        // A forced call goes straight to the interactive flow; otherwise the silent path runs
        // first and may fall back to it.
        if (force) {
            startSignInIntent();
        }
        else {
            trySilentSignIn();
        }
    }

    @Override
    public boolean signInWasCanceled() {
        Log.d(TAG, "signInWasCanceled: ");

        SharedPreferences preferences = mActivity.getSharedPreferences(SHAREDPREFS_KEY, Context.MODE_PRIVATE);
        // Defaults to false when the user has never cancelled.
        return preferences.getBoolean(SHAREDPREFS_SIGNIN_CANCELED, false);
    }

    @Override
    public void signOut() {
        // When disabled, this returns without signing out or notifying listeners.
        if (!enabled()) {
            return;
        }
        // Account, cancellation flag and listeners are updated only once the client finishes
        // signing out, so a later failed silent sign-in may open the interactive flow again.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@androidx.annotation.NonNull Task<Void> task) {
                        Log.d(TAG, "signOut: ");

                        mAccount = null;
                        saveSignInCancelation(false);
                        for (TTPSignInListener listener : listeners) {
                            listener.onSignOut();
                        }
                    }
                });
    }

    private GoogleSignInOptions getGoogleSignInOptions() {
        // Any listener that asked for Drive access makes every later sign-in request the
        // app-folder scope.
        if (mNeedAppDataScope)
        {
            return new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
        }
        else {
            return GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        }
    }
    private void onSignInActivityResult(Intent data) {
        Log.d(TAG, "onSignInActivityResult: ");

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                onSignInSuccess(account);
            } else {
                onSignInFail();
            }
        } catch (ApiException apiException) {
            Log.w(TAG, "onSignInActivityResult::apiExceptionStatusCode: " + apiException.getStatusCode());

            // Only this status code sets the stored cancellation flag; every exception still ends
            // in onSignInFail.
            if (apiException.getStatusCode() == 12501) {
                //probably it got cancelled
                saveSignInCancelation(true);
            }
            onSignInFail();
        }
    }

    private void onSignInSuccess(GoogleSignInAccount account) {
        Log.d(TAG, "onSignInSuccess: ");

        // Cleared before listeners run, so a listener can start another sign-in from its callback.
        mIsSigningIn = false;

        mAccount = account;

        // Places the games popups at the top centre of the activity's content view.
        GamesClient gamesClient = Games.getGamesClient(mActivity, account);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gamesClient.setViewForPopups(mActivity.findViewById(android.R.id.content));

        if (mPopupMgr != null) {
            // The popup manager is told the sign-in popup closed on success and on failure alike,
            // including after a silent sign-in.
            mPopupMgr.onClose(TTPsourceType.TTP_GPG_SIGNIN);
        }
        for (TTPSignInListener listener : listeners) {
            listener.onSignInSuccess(account);
        }
    }

    private void onSignInFail() {
        Log.d(TAG, "onSignInFail: ");

        mIsSigningIn = false;
        mAccount = null;

        if (mPopupMgr != null) {
            mPopupMgr.onClose(TTPsourceType.TTP_GPG_SIGNIN);
        }
        for (TTPSignInListener listener : listeners) {
            listener.onSignInFail();
        }
    }

    private void saveSignInCancelation(boolean cancelled) {
        Log.d(TAG, "saveSignInCancelation::isCanceled: " + cancelled);

        SharedPreferences preferences = mActivity.getSharedPreferences(SHAREDPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHAREDPREFS_SIGNIN_CANCELED, cancelled);
        // apply writes in the background, so the method returns before the flag reaches storage.
        editor.apply();
    }

    private void startSignInIntent() {
        Log.d(TAG, "startSignInIntent: ");

        // If the popup manager refuses, the request is remembered and replayed by
        // onAllPopupsClosed; mIsSigningIn stays set meanwhile.
        if (mPopupMgr != null && !mPopupMgr.shouldShow(TTPsourceType.TTP_GPG_SIGNIN)) {
            signInCalledWhilePopupIsDisplayed = true;
            return;
        }
        signInCalledWhilePopupIsDisplayed = false;

        if (mPopupMgr != null) {
            mPopupMgr.onShow(TTPsourceType.TTP_GPG_SIGNIN);
        }
        // The result comes back as RC_SIGN_IN through the lifecycle listener's onActivityResult.
        TTPEmptyActivity.openActivityForGoogleSignIn(mActivity, mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN, mAppLifeCycleMgr);
    }

    private void trySilentSignIn() {
        Log.d(TAG, "trySilentSignIn: ");

        GoogleSignInOptions gso = getGoogleSignInOptions();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

        // A cached account that already has every requested scope counts as signed in without a
        // call to the client.
        if (GoogleSignIn.hasPermissions(account, gso.getScopeArray()))
        {
            onSignInSuccess(account);
        }
        else {
            // The listener is tied to the activity.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@androidx.annotation.NonNull Task<GoogleSignInAccount> task) {
                    boolean success = false;
                    // A success with an account gives onSignInSuccess, a success without one gives
                    // a failure, and a failure opens the interactive flow unless the user
                    // cancelled before.
                    if (task.isSuccessful()) {
                        GoogleSignInAccount account = task.getResult();
                        if (account != null) {
                            success = true;
                            onSignInSuccess(task.getResult());
                        }
                    }
                    else {

                        if (!signInWasCanceled()){
                            startSignInIntent();
                            // Returning here skips onSignInFail, so mIsSigningIn stays set while
                            // the interactive flow runs.
                            return;
                        }
                    }

                    if (!success) {
                        onSignInFail();
                    }
                }
            });
        }
    }
}
