/*
 * Stand-in for Firebase Realtime Database's ValueEventListener (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.database;

/**
 * Told on the main looper with the value at a location.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /**
     * The in-memory stand-in never cancels a listener.
     */
    void onCancelled(DatabaseError databaseError);
}
