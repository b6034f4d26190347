package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Drive's API entry (play-services-drive, part of the sign-in service these
 * machines lack): only the app-folder scope that a sign-in may ask for.
 */
public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
