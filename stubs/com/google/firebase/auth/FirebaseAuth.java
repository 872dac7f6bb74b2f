// Stand-in for Firebase Authentication's FirebaseAuth, written for this project's callers. No
// sign-in service is reached: anonymous sign-in always succeeds at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * The task is already complete here; the real one finishes later.
     */
    public Task<AuthResult> signInAnonymously() {
        return Tasks.forResult(new AuthResult());
    }
}
