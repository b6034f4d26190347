package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Part of the Play Games stand-in: the state of one player, valid while that player stays signed in.
 */
final class PlayerData {
    final Activity activity;
    final GoogleSignInAccount account;
    final SharedPreferences prefs;

    PlayerData(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
        this.prefs = activity.getSharedPreferences("play-games", Context.MODE_PRIVATE);
    }

    boolean signedIn() {
        GoogleSignInAccount current = GoogleSignIn.getLastSignedInAccount(activity);
        return current != null && current.getEmail().equals(account.getEmail());
    }

    ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    String key(String id, String field) {
        return account.getEmail() + ":" + id + ":" + field;
    }
}
