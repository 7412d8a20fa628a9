/*
 * Stand-in for Firebase Auth's FirebaseUser (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.auth;

/**
 * A signed-in (anonymous) user.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
