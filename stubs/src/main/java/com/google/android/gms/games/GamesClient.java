package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games' GamesClient (play-services-games v1, part of the sign-in service these
 * machines lack): it keeps where popups would show; the stand-in shows none.
 */
public class GamesClient {
    private int popupGravity;
    private View popupView;

    GamesClient() {
    }

    public Task<Void> setGravityForPopups(int gravity) {
        popupGravity = gravity;
        return Tasks.forResult(null);
    }

    public Task<Void> setViewForPopups(View view) {
        popupView = view;
        return Tasks.forResult(null);
    }
}
