/*
 * Stand-in for Firebase Realtime Database's DatabaseError (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.database;

/**
 * Why a listener was cancelled. The in-memory stand-in never raises one by itself.
 */
public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
