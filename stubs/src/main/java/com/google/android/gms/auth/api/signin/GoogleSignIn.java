package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Sign-In (play-services-auth, the sign-in service these machines lack).
 * The signed-in account is kept per application for this run only, so a silent sign-in fails
 * until an interactive one has succeeded. The interactive sign-in is the activity that
 * GoogleSignInClient.getSignInIntent() names; it answers through the activity result: the account
 * name under AccountManager.KEY_ACCOUNT_NAME on success, else a Status under "googleSignInStatus"
 * (12501 when the player cancelled).
 */
public final class GoogleSignIn {
    static final String EXTRA_STATUS = "googleSignInStatus";

    private static final Map<Context, GoogleSignInAccount> signedIn = new WeakHashMap<>();
    /** The client whose sign-in intent was opened last: the granted scopes are those it asked for. */
    static GoogleSignInClient pendingClient;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        GoogleSignInClient client = pendingClient;
        if (name == null || client == null) {
            Status status = data == null ? null : data.<Status>getParcelableExtra(EXTRA_STATUS);
            return Tasks.forException(new ApiException(status != null ? status : Status.RESULT_INTERNAL_ERROR));
        }
        pendingClient = null;
        GoogleSignInAccount account = new GoogleSignInAccount(name, client.options.getScopeArray());
        setSignedIn(client.context, account);
        return Tasks.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        synchronized (signedIn) {
            return signedIn.get(context.getApplicationContext());
        }
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    static void setSignedIn(Context context, GoogleSignInAccount account) {
        synchronized (signedIn) {
            if (account == null) {
                signedIn.remove(context.getApplicationContext());
            } else {
                signedIn.put(context.getApplicationContext(), account);
            }
        }
    }
}
