/*
 * Counts app sessions across runs and decides on each resume whether the user is starting,
 * continuing or restarting a session. The count lives in local storage under "sessionNumber", and
 * a random UUID names the current session. onPaused records when the app went to the background.
 * onResume compares the gap since then with the configured session and restart times to pick a
 * SessionState, and a new session bumps both the count and the UUID. Calls must alternate resume
 * and pause, because an unmatched resume returns NONE.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;

import java.util.UUID;

import org.json.JSONObject;

public class TTPSessionMgr {

    protected static final String TTP_SESSION_TIME = "sessionTime";
    protected static final String TTP_RESTART_TIME = "restartTime";


    /**
     * Thresholds are compared with differences of TTPUtils.now(). The sessionTime and restartTime
     * config keys override them.
     */
    protected static final long DEFAULT_SESSION_TIME = 300;
    protected static final long DEFAULT_RESTART_TIME = 3600;

    TTPLocalStorage mLocalStorage;
    /**
     * Current session number
     */
    protected long mSessionNumber;
    /**
     * Session UUID using a random java.util.UUID
     */
    protected String mSessionUUID = "NA";
    /**
     * Stores the time stamp of last onPause to compare with new events time stamps
     */
    protected long mTimeOfPause = -1;
    protected boolean mPauseWasCalled = true;
    protected boolean mResumeWasCalled = false;
    protected long mSessionTime;
    protected long mRestartTime;

    TTPSessionMgr() {
    }

    public TTPSessionMgr(JSONObject globalConfig, final TTPLocalStorage localStorage) {
        this.mSessionUUID = UUID.randomUUID().toString();
        mLocalStorage = localStorage;
        mSessionTime = globalConfig.optLong(TTP_SESSION_TIME, DEFAULT_SESSION_TIME);
        mRestartTime = globalConfig.optLong(TTP_RESTART_TIME, DEFAULT_RESTART_TIME);

        // When only the older "PSDK_SESSION_NUMBER" key exists, its count is carried over and
        // flagged. A stored 0 is not copied, so counting still begins at 1.
        if (!localStorage.hasKey("sessionNumber")
                && localStorage.hasKey("PSDK_SESSION_NUMBER")) {
            mSessionNumber = localStorage.getLong("PSDK_SESSION_NUMBER", 0);
            if (mSessionNumber != 0) {
                localStorage.setLong("sessionNumber", mSessionNumber);
                localStorage.setBoolean("firstRunAfterConvertFromPSDK", true);
            }
        } else {
            mSessionNumber = localStorage.getLong("sessionNumber", 0);
        }
    }

    public static boolean isNewSession(SessionState state) {
        return state == SessionState.NEW_SESSION
                || state == SessionState.APP_RESTART
                || state == SessionState.APP_START;
    }

    protected long getCurrentTime() {
        return TTPUtils.now();
    }

    public String getSessionId() {
        return mSessionUUID;
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    public boolean isFirstSession() {

        // True only after the first APP_START on empty storage raised the count from 0 to 1.
        return mSessionNumber == 1;
    }

    void onPaused() {
        // Ignores a pause with no resume since the last one, so repeated pauses keep the earliest
        // pause time.
        if (this.mResumeWasCalled) {
            this.mResumeWasCalled = false;
            mTimeOfPause = getCurrentTime();
            this.mPauseWasCalled = true;
        }
    }

    SessionState onResume() {
        this.mResumeWasCalled = true;
        // -1 means there has been no resume yet in this process. The first resume is APP_START,
        // counts a session and keeps the constructor's UUID. Setting the time here with
        // mPauseWasCalled false makes a second resume without a pause return NONE.
        if (mTimeOfPause == -1) {
            mTimeOfPause = getCurrentTime();
            this.mPauseWasCalled = false;
            mSessionNumber++;
            mLocalStorage.setLong("sessionNumber", mSessionNumber);
            // Only APP_START updates the breadcrumb key; the increments below do not.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.TTP_SESSION, mSessionNumber);
            return SessionState.APP_START;
        } else if (this.mPauseWasCalled) {
            this.mPauseWasCalled = false;
            long sessionTimeDiff = getCurrentTime() - mTimeOfPause;

            // The restart test comes first because it is the longer gap. With defaults 300 and
            // 3600, a gap of 100 gives RESUME, 500 gives NEW_SESSION and 4000 gives APP_RESTART.
            if (sessionTimeDiff >= mRestartTime) {
                //new session
                mSessionNumber++;
                mLocalStorage.setLong("sessionNumber", mSessionNumber);

                // Generate a new session ID
                mSessionUUID = UUID.randomUUID().toString();
                return SessionState.APP_RESTART;
            } else if (sessionTimeDiff >= mSessionTime) {
                mSessionNumber++;
                mLocalStorage.setLong("sessionNumber", mSessionNumber);

                // Generate a new session ID
                mSessionUUID = UUID.randomUUID().toString();
                return SessionState.NEW_SESSION;
            } else {
                //resume old session
                return SessionState.RESUME;
            }
        }
        return SessionState.NONE;
    }

    public enum SessionState {
        NONE, RESUME, NEW_SESSION, APP_RESTART, APP_START
    }
}
