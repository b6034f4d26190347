/*
 * Tracks install time, total foreground play time and the length of the current session.
 * Foreground time is measured from the last resume. Each pause adds the elapsed span to the
 * running total and persists it, and timeSinceResume reports zero during a pause so that span is
 * not counted twice. mWentToBackgroundTime is -1 in the foreground and holds the pause timestamp
 * otherwise. Session time subtracts both finished and ongoing background periods. A lifecycle
 * listener registered at construction drives these updates, and a new session resets the session
 * timers.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.Calendar;

import org.joda.time.DateTime;

public class TTPGameTimeManager extends AppLifeCycleOptionalListener {

    private final TTPAppInfo mAppInfo;
    private long mInstallTime;
    private long mStartSessionTime;
    /**
     * -1 means the app is in the foreground.
     */
    private long mWentToBackgroundTime = -1;
    /**
     * Sum of the background periods in the current session that have already ended.
     */
    private long mSessionAccumulatedDownTime = 0;
    /**
     * Foreground total up to the last pause; the live value adds timeSinceResume.
     */
    private long mTotalGameTime;
    private long mResumeTime;
    private TTPLocalStorage mLocalStorage;

    public static final String USERPREFS_KEY = "psdkAnalytics";
    public static final String USERPREFS_TOTAL_GAME_TIME_KEY = USERPREFS_KEY + "TotalGameTime";
    public static final String USERPREFS_APP_INSTALL_TIME = "ttpInstallTime";

    public long now()
    {
        DateTime dateTime = new DateTime();
        return dateTime.getMillis();
    }

    public TTPGameTimeManager(TTPServiceManager.ServiceMap services) {
        // Must be assigned first, because reading the persisted total needs the activity from app
        // info.
        mAppInfo = services.getService(TTPAppInfo.class);

        mStartSessionTime = now();
        mTotalGameTime = getTotalGameStartTimeFromPersistency();
        mResumeTime = now();

        TTPAppLifeCycleMgr lifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        lifeCycleMgr.register(new AppLifeCycleListener());

        mLocalStorage = services.getService(TTPLocalStorage.class);

        // 0 marks a first run, which then stores the current time as the install time.
        mInstallTime = mLocalStorage.getLong(USERPREFS_APP_INSTALL_TIME, 0);

        if (mInstallTime == 0) {
            mInstallTime = now();
            mLocalStorage.setLong(USERPREFS_APP_INSTALL_TIME, mInstallTime);
        }
    }

    /**
     * Truncates a timestamp to local midnight of the same day.
     */
    private long getDateInMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    private long getTimeSinceOnPaused() {
        return now() - mWentToBackgroundTime;
    }

    private long getTotalGameStartTimeFromPersistency() {
        Context context = mAppInfo.getActivity();
        SharedPreferences userPreferences = context.getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        return userPreferences.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
    }

    class AppLifeCycleListener extends AppLifeCycleOptionalListener {
        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onResume(TTPSessionMgr.SessionState sessionState){
            mResumeTime = now();
            // A new session restarts the session clock. Otherwise, the background period that just
            // ended is added to the accumulated downtime.
            if (TTPSessionMgr.isNewSession(sessionState)) {
                sessionTimerReset();
            }
            else if (mWentToBackgroundTime != -1){
                mSessionAccumulatedDownTime += (now() - mWentToBackgroundTime);
                mWentToBackgroundTime = -1;
            }
        }

        @Override
        public void onPaused(){
            // This foreground span is added before the pause is marked, because timeSinceResume
            // returns 0 once mWentToBackgroundTime is set.
            mTotalGameTime = mTotalGameTime + timeSinceResume();
            setTotalGameTimeToPersistency(mTotalGameTime);
            mWentToBackgroundTime = now();
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }

    }

    /**
     * Counts calendar days, not 24-hour spans. Installed at 23:00 and asked at 01:00 the next day,
     * it gives 1.
     */
    public int getDaysSinceInstall() {
        long date1 = getDateInMillis(mInstallTime);
        long date2 = getDateInMillis(now());
        // Rounded, as a calendar day across a daylight-saving change is 23 or 25 hours long.
        return (int)Math.round((date2 - date1) / (1000.0 * 60 * 60 * 24));
    }

    public long getInstallTime() {
        return mInstallTime;
    }

    public long getTimeSinceSessionStart() {
        return Math.max(now() - mStartSessionTime, 0);
    }

    public long getTotalGameTime() {
        return mTotalGameTime + timeSinceResume();
    }

    public int getTotalGameTimeInMinutes() {
        // Rounds to the nearest minute: 90,000 ms gives 1.5, which rounds to 2.
        return (int)Math.round((double)getTotalGameTime() / (60.0f * 1000.0f));
    }

    public float getTotalGameTimeInSecs() {
        return getTotalGameTime() / 1000.0f;
    }

    /**
     * Example: the session starts at 0 s, pauses at 60 s and resumes at 90 s, giving 30 s of
     * downtime; at 100 s the result is 100 - 0 - 30 = 70 s. Still paused at 80 s after pausing at
     * 60 s, the result is 80 - 0 - 0 - 20 = 60 s.
     */
    public long getTotalSessionTime(){
        long result;
        if (mWentToBackgroundTime == -1){
            result = now() - mStartSessionTime  - mSessionAccumulatedDownTime;
        }
        else {
            result = now() - mStartSessionTime  - mSessionAccumulatedDownTime - getTimeSinceOnPaused();
        }
        return result;
    }

    public float getTotalSessionTimeInSecs() {
        return getTotalSessionTime() / 1000.0f;
    }

    public long millisSinceInstall() {
        return now() - mInstallTime;
    }

    private void sessionTimerReset() {
        mStartSessionTime = now();
        mSessionAccumulatedDownTime = 0;
        mWentToBackgroundTime = -1;
    }

    public void setInstallTimeOffsetByDays(int offsetInDays) {
        // Example: an offset of 3 sets the install time to now minus 259,200,000 ms and persists
        // it, which also moves getDaysSinceInstall.
        mInstallTime = now() - (offsetInDays * 24 * 60 * 60 * 1000L);
        if (mLocalStorage != null)
            mLocalStorage.setLong(USERPREFS_APP_INSTALL_TIME, mInstallTime);
    }

    public void setTotalGameTime(int timeInMinutes) {
        // Replaces the stored total, and the current foreground span still adds on top through
        // timeSinceResume.
        mTotalGameTime = timeInMinutes * 60 * 1000L;
        setTotalGameTimeToPersistency(mTotalGameTime);
    }

    /**
     * Stored in its own preferences file, separate from the local storage that holds the install
     * time.
     */
    private void setTotalGameTimeToPersistency(long time) {
        Context context = mAppInfo.getActivity();
        SharedPreferences userPreferences = context.getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putLong(USERPREFS_TOTAL_GAME_TIME_KEY, time);
        editor.apply();
    }

    public long timeSinceResume(){
        return mWentToBackgroundTime == -1 ? now() - mResumeTime : 0;
    }
}
