package com.pellevik.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;

/**
 * Stand-in of the map that Google Play services' app draws on the phone (none under a JVM):
 * MapView draws nothing, its lifecycle asks nothing of Play services, and it hands its callback a
 * GoogleMap that takes the app's calls (camera, markers, my-location layer) and answers them with
 * nothing. Every test and the start get it through robolectric.properties.
 */
@Implements(MapView.class)
public class PlayServicesMap extends ShadowViewGroup {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onLowMemory() {
    }

    @Implementation
    protected void onDestroy() {
    }

    @Implementation
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(nothing(ICameraUpdateFactoryDelegate.class));
        GoogleMap map = new GoogleMap(nothing(IGoogleMapDelegate.class));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Play services' side of a map object: each call answers null, or another such object. */
    private static <T> T nothing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType().isInterface() ? nothing(method.getReturnType()) : null));
    }
}
