/*
 * Stand-in for Firebase Realtime Database's DatabaseException (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
