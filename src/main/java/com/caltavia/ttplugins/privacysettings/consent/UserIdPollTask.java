/*
 * Timer task that polls for the user id. Each run while the id is empty bumps the consent
 * manager's tick counter and requests the id again. Once the id exists or the counter reaches 10,
 * it resets the counter and cancels the shared timer.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class UserIdPollTask extends TimerTask {
    public final ConsentManagerImpl consentManager;

    public UserIdPollTask(ConsentManagerImpl consentManager)
    {
        super();

        this.consentManager = consentManager;
    }

    @Override
    public final void run()
    {
        final String TAG = "TTPConsent";

        if (consentManager.isUserIdEmpty()) {
            consentManager.timerTicks++;
            // Example: runs with counts 1 through 9 send a request, and the run that reaches 10
            // stops the timer, so there are at most 9 requests per timer.
            if (consentManager.timerTicks < 10) {
                Log.d(TAG, "createGetUserIDTimer:: run");
                consentManager.requestUserIdFromServer();
                return;
            }
        }

        Log.d(TAG, "createGetUserIDTimer:: will stop");
        Log.d(TAG, "stopGetUserIDTimer::");
        // The counter is reset so the next timer starts from zero. The timer field is cleared so
        // the consent manager no longer holds the cancelled timer.
        consentManager.timerTicks = 0;
        Timer timer = consentManager.timer;
        if (timer != null) {
            timer.cancel();
            consentManager.timer = null;
        }
    }
}
