package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' Achievement (play-services-games v1, part of the sign-in service these
 * machines lack).
 */
public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int getType();

    String getAchievementId();

    int getCurrentSteps();

    int getTotalSteps();
}
