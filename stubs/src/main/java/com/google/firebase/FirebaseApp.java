// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which is not served here.
// The game ships its Firebase project settings, so the default app is always there.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(DEFAULT_APP);
    }
}
