/*
 * Shows the image named by the src_uri extra in a crop view fixed to the ratio_width:ratio_height
 * aspect, which is 1:1 when the extras are absent. When Save is pressed, it writes the cropped
 * bitmap to the dst_uri location. The caller learns the outcome only from the result code, CROPPED
 * or CANCELLED, and gets the image itself through the destination URI. Any exception while loading
 * the source ends the activity at once with CANCELLED.
 */
package com.pellevik.android.profile.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ImageUtil;

public class CropImageActivity extends Activity  implements View.OnClickListener {
    public static final String SRC_URI = "src_uri";
    public static final String DST_URI = "dst_uri";
    public static final String RATIO_WIDTH = "ratio_width";
    public static final String RATIO_HEIGHT = "ratio_height";

    /**
     * Both codes are offset from RESULT_FIRST_USER, so they cannot collide with the platform's
     * RESULT_OK or RESULT_CANCELED.
     */
    public static final int CANCELLED = RESULT_FIRST_USER + 0;
    public static final int CROPPED = RESULT_FIRST_USER + 1;

    private Uri sourceUri;
    private Uri destinationUri;
    private CropImageView cropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.crop_image_activity);

        this.sourceUri = Uri.parse(this.getIntent().getStringExtra(SRC_URI));
        this.destinationUri = Uri.parse(this.getIntent().getStringExtra(DST_URI));

        try {
            Bitmap source = ImageUtil.getCorrectlyOrientedImage(this.sourceUri, 2048);

            this.findViewById(R.id.crop_image_cancel).setOnClickListener(this);
            this.findViewById(R.id.crop_image_save).setOnClickListener(this);

            this.cropImageView = (CropImageView) this.findViewById(R.id.crop_image);
            this.cropImageView.setAspectRatio(this.getIntent().getIntExtra(RATIO_WIDTH, 1), this.getIntent().getIntExtra(RATIO_HEIGHT, 1));
            this.cropImageView.setGuidelines(1);
            this.cropImageView.setImageResource(R.drawable.signin_tutorial1);
            this.cropImageView.setImageBitmap(source);
            this.cropImageView.setFixedAspectRatio(true);
        } catch (Exception e) {
            DebugUtil.logError(e);
            // The result is set before finish() so the caller receives CANCELLED instead of the
            // default result.
            this.setResult(CANCELLED);
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        if (viewId == R.id.crop_image_cancel) {
            this.setResult(CANCELLED);
            this.finish();
        } else if (viewId == R.id.crop_image_save) {
            // A recycled bitmap can no longer be read, so it is recycled only after saveBitmap has
            // returned.
            Bitmap source = this.cropImageView.getCroppedImage();
            ImageUtil.saveBitmap(source, this.destinationUri);
            source.recycle();

            this.setResult(CROPPED);
            this.finish();
        }
    }
}
