/*
 * Stand-in for Firebase Auth's AuthResult (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.auth;

/**
 * The result of a successful sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}
