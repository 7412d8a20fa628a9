/*
 * Stand-in for Firebase Realtime Database's OnDisconnect (not served by any registry here).
 * Own code written from the app's calls.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Work done when the connection drops, which here is FirebaseDatabase.goOffline().
 */
public class OnDisconnect {

    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Removes the value at this location on the next goOffline().
     */
    public Task<Void> removeValue() {
        database.removeOnDisconnect(path);
        return Tasks.forResult(null);
    }
}
