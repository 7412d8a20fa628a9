package com.pellevik.android.onair;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The fan publisher's renderer in OnAirChatVideoActivity, there to take the snapshot the producer
 * sees in the fan's record. Its view is a plain black View. While setSaveScreenshot(true) is on,
 * every frame (I420) is turned into a JPEG and kept; getSnapshot() gives the last one as a
 * "data:image/jpeg;base64,..." string (ActiveFan stores the snapshot as a String), or null when
 * no frame has arrived since saving was switched on.
 */
public class CustomVideoRenderer extends BaseVideoRenderer {

    private static final int JPEG_QUALITY = 80;

    private final View view;
    private volatile boolean saveScreenshot;
    private volatile String snapshot;

    public CustomVideoRenderer(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    /**
     * Switching saving on drops the previous snapshot, so getSnapshot() waits for a new frame.
     * Switching it off keeps the last snapshot.
     */
    public void setSaveScreenshot(boolean saveScreenshot) {
        if (saveScreenshot) {
            snapshot = null;
        }
        this.saveScreenshot = saveScreenshot;
    }

    /**
     * The last frame saved while saving was on, as a JPEG data URL, or null.
     */
    public String getSnapshot() {
        return snapshot;
    }

    /**
     * Called on the capturer's thread; keeps the frame as the snapshot while saving is on.
     */
    @Override
    public void onFrame(Frame frame) {
        if (saveScreenshot) {
            Bitmap bitmap = toBitmap(frame);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bitmap.recycle();
            snapshot = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
        frame.recycle();
    }

    /** The plain view has nothing to scale. */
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

    /** Nothing to pause: the view draws no video. */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * I420 (full Y plane, then quarter-size U and V planes) to ARGB with the BT.601 formulas.
     */
    private static Bitmap toBitmap(Frame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        ByteBuffer buffer = frame.getBuffer();
        int uOffset = width * height;
        int vOffset = uOffset + (width / 2) * (height / 2);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = (buffer.get(row * width + col) & 0xff) - 16;
                int chroma = (row / 2) * (width / 2) + col / 2;
                int u = (buffer.get(uOffset + chroma) & 0xff) - 128;
                int v = (buffer.get(vOffset + chroma) & 0xff) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                pixels[row * width + col] = Color.rgb(r, g, b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
