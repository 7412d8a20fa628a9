/*
 * Part of the stand-in for the OpenTok SDK (the served SDK runs only on a device's native
 * libraries): the renderer a publisher or subscriber uses when the app gives it none.
 */
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Shows video in a {@link GLSurfaceView} (the app casts a subscriber's view to one). No GL
 * renderer is attached, so the view stays blank and frames are dropped.
 */
class ViewRenderer extends BaseVideoRenderer {

    private final GLSurfaceView view;

    ViewRenderer(Context context) {
        view = new GLSurfaceView(context);
    }

    @Override
    public void onFrame(Frame frame) {
        frame.recycle();
    }

    /** Accepted; the blank view has nothing to scale. */
    @Override
    public void setStyle(String key, String value) {
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
