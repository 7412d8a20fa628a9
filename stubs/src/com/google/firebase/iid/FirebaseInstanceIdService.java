/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService (not served by any registry here:
 * the served firebase-iid versions no longer hold it). Own code written from the app's calls.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service whose subclasses hear of a new push token in onTokenRefresh(), which the
 * com.google.firebase.INSTANCE_ID_EVENT intent calls.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Does nothing; subclasses override it.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
