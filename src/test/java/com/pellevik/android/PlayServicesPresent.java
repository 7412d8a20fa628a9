package com.pellevik.android;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone has Google Play services, as most phones have (none under a JVM): every availability
 * question of the Play services libraries, which all come here, answers SUCCESS. Every test and
 * the start get it through robolectric.properties.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class PlayServicesPresent {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
