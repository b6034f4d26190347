/*
 * Wraps Google Play Games sign-in and sign-out. Registered listeners hear of success, with the
 * signed-in account, of failure and of sign-out, and a listener may ask for the Drive scope when
 * it registers.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.os.Parcelable;

public interface GooglePlayGames {
    interface TTPSignInListener {
        /**
         * signInResult is the signed-in account.
         */
        void onSignInSuccess(Parcelable signInResult);

        void onSignInFail();

        void onSignOut();
    }

    void addGoogleSignInListener(TTPSignInListener listener, boolean needDriveScope);

    boolean enabled();

    boolean isSignedIn();

    void signIn(boolean force);

    boolean signInWasCanceled();

    void signOut();
}
