/*
 * Stand-in for Firebase Auth's FirebaseAuth (not served by any registry here).
 * Own code written from the app's calls: anonymous sign-in only, all in-process.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per process. Anonymous sign-in always succeeds and gives the same user (a random
 * uid) for the life of the process.
 */
public class FirebaseAuth {

    /**
     * Told on the main looper when registered and when the signed-in user changes.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Null until signInAnonymously() was called.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns a completed task holding the signed-in user; the first call signs in and tells the
     * auth state listeners.
     */
    public Task<AuthResult> signInAnonymously() {
        final FirebaseUser user;
        boolean signedIn = false;
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                signedIn = true;
            }
            user = currentUser;
        }
        if (signedIn) {
            for (AuthStateListener listener : listeners) {
                notify(listener);
            }
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notify(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
