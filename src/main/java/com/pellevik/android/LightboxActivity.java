package com.pellevik.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Full-screen image viewer opened from a post's media (PostMediaView). Extras: "source_type"
 * (0, the only type sent, means "source_value" is an image URL) and "source_value". The image is
 * loaded with Fresco, progressively and with animations playing; a tap anywhere closes the screen.
 */
public class LightboxActivity extends Activity {

    private static final String EXTRA_SOURCE_TYPE = "source_type";
    private static final String EXTRA_SOURCE_VALUE = "source_value";

    /** source_value is an image URL. */
    private static final int SOURCE_TYPE_URL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightbox);

        SimpleDraweeView imageView = findViewById(R.id.lightbox_image);
        int sourceType = getIntent().getIntExtra(EXTRA_SOURCE_TYPE, SOURCE_TYPE_URL);
        String sourceValue = getIntent().getStringExtra(EXTRA_SOURCE_VALUE);
        if (sourceType == SOURCE_TYPE_URL && sourceValue != null) {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(sourceValue))
                    .setProgressiveRenderingEnabled(true)
                    .build();
            imageView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setOldController(imageView.getController())
                    .build());
        }

        findViewById(R.id.lightbox_root).setOnClickListener(v -> finish());
    }
}
