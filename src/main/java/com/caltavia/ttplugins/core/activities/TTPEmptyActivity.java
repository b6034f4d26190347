package com.caltavia.ttplugins.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;

/**
 * Utility for creating Activities when in background.
 *
 * <p>Some TTPlugins services need an activity to complete some processes, for example - Google's
 * Sign in. This activity starts the requested flow and forwards its result to the app's lifecycle
 * manager.
 */
public class TTPEmptyActivity extends Activity {
  private static final String TAG = "TTPEmptyActivity";
  /**
   * The request is kept in static fields because the launch intent carries no extras; onCreate of
   * the new instance reads them back.
   */
  private static Intent mSignInIntent;
  private static int mRequestCode;
  private static TTPAppLifeCycleMgr mAppLifeCycleMgr;
  private static StartType mStartType;

  // All possible ways to start the object
  private enum StartType {
    GOOGLE_SIGN_IN
  }
  /**
   * Opens an activity in background mode to navigate to the google sign in activity.
   *
   * @param activity The activity used to start this activity
   * @param signInIntent The intent that is used to start google's sign in activity.
   * @param requestCode The game's request code
   * @param appLifeCycleMgr The lifeCycleManager instance of the game
   */
  public static void openActivityForGoogleSignIn(
      Activity activity, Intent signInIntent, int requestCode, TTPAppLifeCycleMgr appLifeCycleMgr) {
    Log.d(TAG, "openActivityForGoogleSignIn::");
    mStartType = StartType.GOOGLE_SIGN_IN;
    mSignInIntent = signInIntent;
    mRequestCode = requestCode;
    mAppLifeCycleMgr = appLifeCycleMgr;
    // Invoke the activity that will handle the 'activity process'.
    Intent intent = new Intent(activity, TTPEmptyActivity.class);
    activity.startActivity(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult::");
    // The result arrives with the game's own request code, since that code was passed to
    // startActivityForResult.
    if (mAppLifeCycleMgr != null) {
      mAppLifeCycleMgr.onActivityResult(requestCode, resultCode, data);
    } else {
      Log.e(TAG, "onActivityResult: mAppLifeCycleMgr is null");
    }
    // Finishing here closes the empty activity once the sign-in result has been passed on.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a GOOGLE_SIGN_IN start runs a flow, once: the start type is cleared when the flow
    // starts, and an instance recreated from saved state waits for that flow's result. Any other
    // state, including no prior open call, finishes at once.
    if (mStartType == StartType.GOOGLE_SIGN_IN) {
      mStartType = null;
      startActivityForResult(mSignInIntent, mRequestCode);
    } else if (savedInstanceState == null) {
      finish();
    }
  }
}
