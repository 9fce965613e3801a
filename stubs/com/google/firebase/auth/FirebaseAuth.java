/*
 * Stand-in for Firebase Authentication (a sign-in service, not served here): anonymous sign-in
 * only. It makes a user with a fresh uid, who stays signed in for the rest of the process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call here makes a new uid, whereas Firebase returns the anonymous user who is
        // already signed in.
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
        return new Task<>(null);
    }
}
