// Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which is not served here.
// Gives one generated id, the same for every call.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstallations {

    private static FirebaseInstallations sInstance;

    private final String mId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    public static synchronized FirebaseInstallations getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstallations();
        }
        return sInstance;
    }

    public Task<String> getId() {
        return Tasks.forResult(mId);
    }
}
