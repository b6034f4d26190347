/*
 * Asks the Play in-app review API for a review flow and shows it over the app's activity. If the
 * review cannot be requested or launched, it falls back to a store launch through TTPAppLauncher.
 * Both steps run asynchronously through chained completion listeners, so CheckAndShowRateUs
 * returns before anything is shown.
 */
package com.caltavia.ttplugins.core.rateus;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAppLauncher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class TTPRateUs {

    private static String      TAG            = "TTPRateUs";
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private TTPAppInfo         mAppInfo;
    /**
     * This one instance is reused across calls, and both the request and the launch go through it.
     */
    private ReviewManager      mReviewManager;

    private TTPAppLauncher mAppLauncher;
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public TTPRateUs(TTPAppInfo appInfo) {
        mAppInfo            = appInfo;

        // appInfo must already hold an activity here, and the same activity is read again later
        // when the flow launches.
        mReviewManager = ReviewManagerFactory.create(appInfo.getActivity());

        mAppLauncher = new TTPAppLauncher();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void CheckAndShowRateUs() {

        Log.v(TAG, "CheckAndShowRateUs");

            // This only requests a ReviewInfo token; nothing is shown until launchReviewFlow runs
            // in the listener below.
            Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> request) {
                    if (request.isSuccessful()) {
                        ReviewInfo reviewInfo = request.getResult();
                        // The token from this request is passed straight to the launch, which
                        // shows the flow over the current activity.
                        Task<Void> flow = mReviewManager.launchReviewFlow(mAppInfo.getActivity(), reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {

                            @Override
                            public void onComplete(Task<Void> task) {
                                // A successful launch task leads to no further action; only a
                                // failed launch falls back.
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "CheckAndShowRateUs:: called but not available");

                                    // This is the same fallback call as when the request itself
                                    // fails, with the store name "google" and no further
                                    // arguments.
                                    mAppLauncher.OpenAppImpl("google", null, null, mAppInfo.getActivity());
                                }
                            }
                        });

                    } else {
                        // The review flow could not be requested; fall back to the store page
                        Log.w(TAG, "CheckAndShowRateUs:: called but not available");

                        mAppLauncher.OpenAppImpl("google", null, null, mAppInfo.getActivity());
                    }
                }
            });
    }

}
