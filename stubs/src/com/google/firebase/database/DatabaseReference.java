/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (not served by any registry here).
 * Own code written from the app's calls: a path into the in-memory tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * A location in the tree. Writes apply at once; listeners are told on the main looper.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Replaces the value here. Beans are stored by their field names (through Gson), nulls and
     * empty objects are dropped, and a null value removes the location.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }

    /**
     * Tells the listener the current value at once, then again each time the value here or below
     * changes, until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    /**
     * Tells the listener the current value once.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
