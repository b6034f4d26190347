package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Sign-In's account (play-services-auth, the sign-in service these machines
 * lack): the signed-in player's name and the scopes granted to it.
 */
public class GoogleSignInAccount implements Parcelable {
    final String email;
    final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Scope[] grantedScopes) {
        this.email = email;
        this.grantedScopes = new HashSet<>(Arrays.asList(grantedScopes));
    }

    /** The player the Play Games stand-in keeps state for. */
    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeTypedArray(grantedScopes.toArray(new Scope[0]), flags);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel source) {
            return new GoogleSignInAccount(source.readString(), source.createTypedArray(Scope.CREATOR));
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
