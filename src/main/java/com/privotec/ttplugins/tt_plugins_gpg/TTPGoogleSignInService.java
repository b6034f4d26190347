/*
 * Wraps Google Sign-In for Play Games behind the plugin's GooglePlayGames interface and reports
 * each outcome to the registered TTPSignInListener objects. signIn first waits until consent is
 * known, then either opens the interactive sign-in screen (force) or tries the cached account and
 * a silent sign-in, falling back to the screen unless a cancellation was stored in preferences.
 * The interactive screen is gated by PopupMgr: while another popup holds the screen, the request
 * is parked and replayed from onAllPopupsClosed. Results come back through the lifecycle manager's
 * onActivityResult, and the GoogleSignInClient is created in onResume from the current scope
 * choice.
 */
package com.privotec.ttplugins.tt_plugins_gpg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.activities.TTPEmptyActivity;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.GooglePlayGames;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class TTPGoogleSignInService implements TTPService, PopupMgr.Listener, PrivacySettings.Listener, GooglePlayGames {

    private static final String TAG = TTPGoogleSignInService.class.getSimpleName();
    private static final String SHAREDPREFS_KEY = "TTPSocial";
    private static final String SHAREDPREFS_SIGNIN_CANCELED = "shared_prefs_signin_canceled";
    /**
     * Request codes matched in the lifecycle onActivityResult: RC_SIGN_IN results are parsed as a
     * sign-in, while RC_GAMES results are only checked for a reconnect-required code.
     */
    private static final int RC_GAMES = 9002;
    private static final int RC_SIGN_IN = 9001;

    private Activity mActivity;
    private PopupMgr mPopupMgr;

    GoogleSignInClient mGoogleSignInClient;
    /**
     * Guards against overlapping attempts; set in signIn and cleared by onSignInSuccess,
     * onSignInFail and signInWasCanceled.
     */
    private boolean mIsSigningIn= false;
    private GoogleSignInAccount mAccount;
    /**
     * Together with signInCalledBeforeConsentForce, remembers a signIn made while consent was
     * UNKNOWN so onConsentUpdate can replay it with the same force flag.
     */
    private boolean signInCalledBeforeConsent;
    private final PrivacySettings mPrivacySettings;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private boolean signInCalledBeforeConsentForce;

    public TTPGoogleSignInService(TTPServiceManager.ServiceMap aServiceMap, JSONObject aConfiguration) {

        final TTPAppLifeCycleMgr appLifeCycleMgr = aServiceMap.getService(TTPAppLifeCycleMgr.class);
        final TTPAppInfo appInfo = aServiceMap.getService(TTPAppInfo.class);
        mActivity = appInfo.getActivity();
        // Starts false; only addGoogleSignInListener can turn it on, and nothing shown turns it
        // back off.
        mNeedAppDataScope = false;
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == RC_SIGN_IN) {
                    onSignInActivityResult(data);
                } else if (requestCode == RC_GAMES) {
                    // A reconnect-required result from the games UI leads to signOut, so listeners
                    // get onSignOut.
                    if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                        Log.d(TAG, "onActivityResult::reconnect required");
                        signOut();
                    }
                }
                return super.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public void onResume(TTPSessionMgr.SessionState aPrevState) {
                super.onResume(aPrevState);
                // The client is rebuilt on every resume, so a scope requested through
                // addGoogleSignInListener since the last resume is used from then on.
                GoogleSignInOptions gso = getGoogleSignInOptions();
                mGoogleSignInClient = GoogleSignIn.getClient(mActivity,gso);
            }
        });
        signInCalledWhilePopupIsDisplayed = false;
        listeners = new HashSet<>();
        mPopupMgr = aServiceMap.getService(PopupMgr.class);
        if (mPopupMgr != null) {
            mPopupMgr.addListener(this);
        }
        mPrivacySettings = aServiceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(this);
        }
        mAppLifeCycleMgr = aServiceMap.getService(TTPAppLifeCycleMgr.class);
    }

    private GoogleSignInOptions getGoogleSignInOptions() {
        GoogleSignInOptions gso;
        // With the app-data scope, the default games options are extended with the Drive
        // app-folder scope; trySilentSignIn checks the cached account against this same scope
        // array.
        if(mNeedAppDataScope) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
        }
        else{
            gso = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        }
        return gso;
    }

    private void onSignInActivityResult(Intent data) {
        Log.d(TAG, "onSignInActivityResult: ");
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            // getResult throws ApiException when the task failed; a null account is also treated
            // as a failure.
            GoogleSignInAccount signedInAccount = task.getResult(ApiException.class);
            if (null != signedInAccount) {
                onSignInSuccess(signedInAccount);
            } else {
                onSignInFail();
            }
        } catch (ApiException e) {
            Log.w(TAG, "onSignInActivityResult::apiExceptionStatusCode: " + e.getStatusCode());
            // A status code of 12501 is stored as a lasting cancellation, which later stops
            // trySilentSignIn from opening the interactive screen; signOut clears it again.
            if (e.getStatusCode() == 12501) {
                saveSignInCancelation(true);
            }
            onSignInFail();
        }
    }


    private void onSignInFail() {
        Log.d(TAG, "onSignInFail: ");
        mIsSigningIn = false;
        mAccount = null;
        // Releases the popup slot taken in startSignInIntent; this runs on every failure path,
        // including silent ones where no screen was opened.
        if (mPopupMgr != null) {
            mPopupMgr.onClose(TTPsourceType.TTP_GPG_SIGNIN);
        }
        for (TTPSignInListener l : listeners) {
            l.onSignInFail();
        }
    }

    private void onSignInSuccess(GoogleSignInAccount account) {
        Log.d(TAG, "onSignInSuccess: ");
        mIsSigningIn = false;
        mAccount = account;
        // Games popups for this account are anchored at the top centre of the activity's content
        // view.
        GamesClient gamesClient = Games.getGamesClient(mActivity, account);
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gamesClient.setViewForPopups(mActivity.findViewById(android.R.id.content));
        if (mPopupMgr != null) {
            mPopupMgr.onClose(TTPsourceType.TTP_GPG_SIGNIN);
        }
        for (TTPSignInListener l : listeners) {
            l.onSignInSuccess(account);
        }
    }

    private void saveSignInCancelation(boolean isCanceled) {
        Log.d(TAG, "saveSignInCancelation::isCanceled: " + isCanceled);
        // Mode 0 is a private preferences file; apply writes in the background, so the flag is
        // visible in memory at once.
        SharedPreferences prefs = mActivity.getSharedPreferences(SHAREDPREFS_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHAREDPREFS_SIGNIN_CANCELED, isCanceled);
        editor.apply();
    }

    private boolean signInCalledWhilePopupIsDisplayed;

    private void startSignInIntent() {
        Log.d(TAG, "startSignInIntent: ");

        // When shouldShow is false, the request is only flagged and mIsSigningIn stays true, so
        // further signIn calls are ignored until onAllPopupsClosed replays this start.
        if (mPopupMgr != null && !mPopupMgr.shouldShow(TTPsourceType.TTP_GPG_SIGNIN)) {
            signInCalledWhilePopupIsDisplayed = true;
            return;
        } else {
            signInCalledWhilePopupIsDisplayed = false;

            if (mPopupMgr != null) {
                mPopupMgr.onShow(TTPsourceType.TTP_GPG_SIGNIN);
            }
            // The sign-in intent is launched through TTPEmptyActivity with RC_SIGN_IN, and its
            // result returns through the lifecycle listener registered in the constructor.
            TTPEmptyActivity.openActivityForGoogleSignIn(mActivity, mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN, mAppLifeCycleMgr);
        }
    }

    private void trySilentSignIn() {
        Log.d(TAG, "trySilentSignIn: ");
        GoogleSignInOptions signInOption= getGoogleSignInOptions();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        // If the last signed-in account already grants every scope in the current options, success
        // is reported at once without contacting the service.
        if (GoogleSignIn.hasPermissions(
                account,
                signInOption.getScopeArray())) {
        // Already signed in.
        // The signed in account is stored in the 'account' variable.
            onSignInSuccess(account);
        } else {
            Task<GoogleSignInAccount> silentTask = mGoogleSignInClient.silentSignIn();
            silentTask.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        GoogleSignInAccount signedInAccount = task.getResult();
                        if (null != signedInAccount) {
                            onSignInSuccess(task.getResult());
                        } else {
                            onSignInFail();
                        }
                    } else if (signInWasCanceled()) {
                        onSignInFail();
                    } else {
                        startSignInIntent();
                    }
                }
            });
        }
    }

    @Override
    public void onAllPopupsClosed() {
        // Replays only a start that startSignInIntent deferred because another popup was showing.
        if (signInCalledWhilePopupIsDisplayed) {
            startSignInIntent();
        }
    }

    @Override
    public void onConsentUpdate() {
        if (signInCalledBeforeConsent) {
            signIn(signInCalledBeforeConsentForce);
        }
    }

    @Override
    public boolean enabled() {
        // True when there is no privacy settings service or the audience mode is NON_CHILDREN or
        // MIXED_NON_CHILDREN; signOut checks it, signIn does not.
        return mPrivacySettings == null || mPrivacySettings.getAudienceMode() == AudienceMode.NON_CHILDREN || mPrivacySettings.getAudienceMode() == AudienceMode.MIXED_NON_CHILDREN ;
    }

    @Override
    public void signIn(boolean aForce) {
        Log.d(TAG, "signIn::force=" + aForce);
        //check if signIn was called before consent is given
        if ((mPrivacySettings != null) && (mPrivacySettings.getConsent() == ConsentType.UNKNOWN)) {
            // Listeners get onSignInFail right away even though the attempt is retried when
            // consent arrives.
            signInCalledBeforeConsent = true;
            signInCalledBeforeConsentForce = aForce;
            Log.d(TAG, "onSignInFail: sign in failed because still have no consent status. Will attempt again if and when consent status is gotten");
            for (TTPSignInListener l : listeners) {
                l.onSignInFail();
            }
            return;
        } else {
            signInCalledBeforeConsent = false;
        }

        // A call made while an attempt is running returns without notifying any listener.
        if (mIsSigningIn) return;
        mIsSigningIn = true;

        if (aForce) {
            startSignInIntent();
        } else {
            trySilentSignIn();
        }
    }

    @Override
    public void signOut() {
        if (!enabled()) {
            return;
        }

        // The handler runs whether or not the sign-out task succeeded: it clears the account and
        // the stored cancellation, then tells every listener.
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(TAG, "signOut: ");
                mAccount = null;
                saveSignInCancelation(false);
                for (TTPSignInListener l : listeners) {
                    l.onSignOut();
                }
            }
        });

    }

    @Override
    public boolean isSignedIn() {
        // Reflects only the in-memory account set by onSignInSuccess, not the platform's cached
        // account.
        return mAccount != null;
    }

    @Override
    public boolean signInWasCanceled() {
        Log.d(TAG, "signInWasCanceled: ");
        // Clearing the in-progress flag here lets the silent-sign-in path end an attempt before
        // calling onSignInFail.
        mIsSigningIn = false;
        SharedPreferences prefs = mActivity.getSharedPreferences(SHAREDPREFS_KEY, 0);
        return prefs.getBoolean(SHAREDPREFS_SIGNIN_CANCELED, false);
    }

    /**
     * A HashSet, so registering the same listener twice has no extra effect.
     */
    Set<TTPSignInListener> listeners;
    boolean mNeedAppDataScope;

    @Override
    public void addGoogleSignInListener(TTPSignInListener aListener, boolean aNeedAppDataScope) {
        listeners.add(aListener);
        // Only a true request is applied, so a later listener passing false does not drop a scope
        // asked for by an earlier one.
        if (aNeedAppDataScope){
            mNeedAppDataScope = aNeedAppDataScope;
        }
    }

    @Override
    public String getServiceVersion() {
        // The version string is parsed by TTPUtils rather than returned as is.
        return TTPUtils.parseServiceVersion("5.4.2.177.1");
    }
}
