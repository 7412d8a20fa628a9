package com.pellevik.android;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in of the fused location that Google Play services' app gives on the phone (none under a
 * JVM): the last location is the newest one Android's LocationManager holds, of any provider (a
 * run or test sets it), or null. Every test and the start get it through robolectric.properties.
 */
@Implements(FusedLocationProviderClient.class)
public class PlayServicesLocation {
    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return Tasks.forResult(last);
    }
}
