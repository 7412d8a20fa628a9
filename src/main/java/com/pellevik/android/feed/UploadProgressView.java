/*
 * Shows a single upload's progress as a 46-dot strip pinned to the top of the news feed fragment's
 * root RelativeLayout, with a thumbnail, a progress bar, a hidden failure label and a
 * cancel/refresh button. displayOnFeed must run first: it binds the Upload, attaches the strip and
 * records it as the fragment's uploadProgressView, which hide later checks. updateProgress fills
 * the bar up to 90 while the upload runs, and uploadStateUpdated maps the Upload's state onto the
 * views, hiding the strip once COMPLETED. The button either retries a FAILED upload or cancels it
 * and slides the strip away.
 */
package com.pellevik.android.feed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.webservice.Upload;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class UploadProgressView extends RelativeLayout implements View.OnClickListener {

    /**
     * Set by displayOnFeed; before that uploadStateUpdated does nothing because it checks for
     * null.
     */
    public Upload upload;
    /**
     * The fragment this strip was added to; hide reads it to compare the fragment's
     * uploadProgressView with this view, so hide relies on displayOnFeed having set it.
     */
    private NewsFeedFragment feedFragment;

    private ImageView imageView;
    private TextView uploadFailed;
    private ProgressBar progressBar;
    private ImageButton cancelButton;

    public UploadProgressView() {
        super(MainActivity.getContext());

        // placement for all the views
        this.setBackgroundColor(0xd9ffffff);
        // The height is 46 dots, and both slide animations move by exactly this amount, so the
        // strip enters from, and leaves to, one full height above its resting place.
        RelativeLayout.LayoutParams selfParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dotsToPixels(46));
        this.setLayoutParams(selfParams);

        // the thumbnail bitmap
        this.imageView = new ImageView(MainActivity.getContext());
        RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams(ScreenUtil.dotsToPixels(30), ScreenUtil.dotsToPixels(30));
        thumbnailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        thumbnailParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        thumbnailParams.leftMargin = ScreenUtil.dotsToPixels(10);
        thumbnailParams.topMargin = ScreenUtil.dotsToPixels(7);
        imageView.setLayoutParams(thumbnailParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(imageView);

        // the text when upload failed
        this.uploadFailed = new TextView(MainActivity.getContext());
        uploadFailed.setTextAppearance(MainActivity.getInstance(), R.style.FeedAlertFailedStatusText);
        CalligraphyUtils.applyFontToTextView(getContext(), uploadFailed, "fonts/Forza-BookItalic.otf");
        uploadFailed.setText("PHOTO FAILED");
        RelativeLayout.LayoutParams alertParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dotsToPixels(18));
        alertParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        alertParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        alertParams.leftMargin = ScreenUtil.dotsToPixels(61);
        alertParams.topMargin = ScreenUtil.dotsToPixels(13);
        uploadFailed.setLayoutParams(alertParams);
        uploadFailed.setVisibility(View.GONE);
        this.addView(uploadFailed);


        // the progress bar
        progressBar = new ProgressBar(MainActivity.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(MainActivity.getInstance().getResources().getDrawable(R.drawable.upload_progress_bar));
        progressBar.setProgress(1);
        // The bar's 0-100 range is split: 0-90 follows the running upload through updateProgress,
        // 90 marks PROCESSING and 100 marks COMPLETED.
        progressBar.setMax(100);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dotsToPixels(6));
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        progressParams.leftMargin = ScreenUtil.dotsToPixels(60);
        progressParams.topMargin = ScreenUtil.dotsToPixels(19);
        progressParams.rightMargin = ScreenUtil.dotsToPixels(40);
        progressBar.setLayoutParams(progressParams);
        this.addView(progressBar);

        // the cancel/refresh button
        cancelButton = new ImageButton(MainActivity.getContext());
        cancelButton.setBackgroundColor(0x00ffffff);
        cancelButton.setPadding(0, 0, 0, 0);
        cancelButton.setOnClickListener(this);
        cancelButton.setImageResource(R.drawable.notification_bar_close_icon);
        RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(ScreenUtil.dotsToPixels(46), ScreenUtil.dotsToPixels(46));
        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        cancelButton.setLayoutParams(cancelButtonParams);
        this.addView(cancelButton);
    }

    public void displayOnFeed(NewsFeedFragment feed, Upload upload) {

        this.upload = upload;
        imageView.setImageBitmap(upload.imageBitmap);

        ((RelativeLayout)feed.getView()).addView(this);
        // The fragment now points back at this strip; hide uses that back-reference to tell
        // whether this strip is still the current one.
        this.feedFragment = feed;
        this.feedFragment.uploadProgressView = this;

        // slide the bar in from above the top edge
        TranslateAnimation anim = new TranslateAnimation(0, 0, ScreenUtil.dotsToPixels(-46), 0);
        anim.setDuration(500);
        // setFillAfter keeps the strip where the 500 ms slide ends instead of snapping back.
        anim.setFillAfter(true);
        this.startAnimation(anim);
    }

    public void updateProgress(float progress){
        DebugUtil.log("upload progress: " + progress);
        // The fraction is scaled by 90, so 0.5 gives 45 and 1.0 gives 90, the same value
        // PROCESSING sets, leaving the last 10 points for completion; the int cast truncates, so
        // 0.333 gives 29.
        progressBar.setProgress((int)(progress * 90));
    }

    public void uploadStateUpdated() {

        // States other than COMPLETED, PROCESSING and FAILED leave the views unchanged.
        if(upload != null){
            if(upload.state == Upload.State.COMPLETED){
                progressBar.setProgress(100);
                // close the upload bar
                hide();
            } else if(upload.state == Upload.State.PROCESSING){
                progressBar.setProgress(90);
            } else if (upload.state == Upload.State.FAILED){
                // hide the progress bar, display some text
                uploadFailed.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The same button now means retry; onClick picks retry or cancel from upload.state
                // at click time, not from this icon.
                cancelButton.setImageResource(R.drawable.notification_bar_refresh_icon);
            }
        }
    }

    public void hide(){

        // Animates only if the fragment still points at this strip; otherwise another strip has
        // taken its place, and this one just drops its fragment reference.
        if(feedFragment.uploadProgressView == this){
            // Captured because inside the listener below, this refers to the listener rather than
            // the view.
            UploadProgressView me = this;
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, ScreenUtil.dotsToPixels(-46));
            anim.setDuration(500);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fragment's view may be gone by the time the 500 ms slide ends, so
                    // removal is skipped then; the back-reference is re-checked because another
                    // strip may have registered during the animation.
                    if(feedFragment != null && feedFragment.getView() != null) {
                        ((RelativeLayout) feedFragment.getView()).removeView(me);
                        if(feedFragment.uploadProgressView == me) feedFragment.uploadProgressView = null;
                    }
                    feedFragment = null;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}});
            this.startAnimation(anim);
        } else {
            feedFragment = null;
        }
    }

    @Override
    public void onClick(View v) {

        if(v == cancelButton){
            if(upload.state == Upload.State.FAILED){
                // if it is failed, re-upload it
                upload.refreshUpload();

                // revert the views that were changed
                uploadFailed.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // A retry restarts the bar at 0, and updateProgress refills it as the retried
                // upload reports.
                progressBar.setProgress(0);
                cancelButton.setImageResource(R.drawable.notification_bar_close_icon);
            } else{
                // close the bar
                upload.cancelUpload();
                hide();
            }
        }
    }
}
