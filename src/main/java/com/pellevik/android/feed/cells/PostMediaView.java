/*
 * Displays a post's photo, uploaded-video thumbnail or link preview in one media area and routes
 * taps to a video player, an in-app web view or a full-screen image viewer. setPost first loads
 * the photo through Fresco, or shows a placeholder, then chooses between the play icon and the
 * headline strip. A controller listener updates the view's aspect ratio once an image has loaded.
 * onClick tests the post fields video first, then links, falling back to the image viewer.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pellevik.android.LightboxActivity;
import com.pellevik.android.R;
import com.pellevik.android.feed.ArticleWebViewFragment;
import com.pellevik.android.media.VideoPlayerActivity;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.NewsFeedPostPhotoType;

public class PostMediaView extends RelativeLayout implements View.OnClickListener {

	private NewsFeedPost post;
	private SimpleDraweeView imageView;
	private ImageView playVideo;

	private LinearLayout headlineContainer;
	private TextView headlineView;
	private View dividerView;
	private TextView bylineView;

	public PostMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// A new hierarchy with a 300 ms fade makes images fade in once loaded.
		imageView = (SimpleDraweeView) findViewById(R.id.image);
		playVideo = (ImageView) findViewById(R.id.play_video);
		GenericDraweeHierarchy leagueImageHierarchy = new GenericDraweeHierarchyBuilder(getResources())
				.setFadeDuration(300)
				.build();
		imageView.setHierarchy(leagueImageHierarchy);

		headlineView = (TextView) findViewById(R.id.headline);
		dividerView = findViewById(R.id.divider);
		bylineView = (TextView) findViewById(R.id.byline);
		headlineContainer = (LinearLayout) findViewById(R.id.headline_container);
		// The whole media area is the click target, not just the image.
		setOnClickListener(this);
		setFocusable(false);
	}

	public void setPost(NewsFeedPost post, boolean showLinkSourceName) {
		this.post = post;

		
		if(this.post.hasPhoto()){
		// Removing the placeholder keeps the no-photo image, possibly set for an earlier post,
		// from showing while this photo loads.
		imageView.getHierarchy().setPlaceholderImage(null);
		
		// Progressive rendering lets progressive JPEGs draw at rising quality while they download.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.post.photoUrl))
				.setProgressiveRenderingEnabled(true)
				.build();
			
		BaseControllerListener<ImageInfo> listener1 =
				new BaseControllerListener<ImageInfo>() {
				@Override
				public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
				if (imageInfo != null) {
					updateImageViewSize(imageInfo);
				}
				}
				};

				// Passing the old controller lets Fresco reuse it when this view is rebound to
				// another post.
				PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
							.setControllerListener(listener1).setImageRequest(request)
							.setAutoPlayAnimations(true)
							.setOldController(imageView.getController());
					imageView.setController(controller.build());
				
		}else
		{
			// Without a photo, the placeholder drawable shows and any earlier image is cleared.
			imageView.getHierarchy().setPlaceholderImage(R.drawable.article_img_no_title);
			imageView.setImageURI((String) null);
		}

		// An uploaded video replaces the image set above with its thumbnail and hides the headline
		// strip.
		if (post.hasUploadedVideo()) {
			playVideo.setVisibility(View.VISIBLE);
			headlineContainer.setVisibility(View.GONE);
			imageView.setImageURI(post.videoThumbnail);
		} else if (post.sourceLink != null) {
			playVideo.setVisibility(View.GONE);
			headlineContainer.setVisibility(View.VISIBLE);

			// A nonempty source name is shown except for DIRECT photos, which need
			// showLinkSourceName from the caller; INVISIBLE keeps the byline's space in the strip.
			if (post.sourceName != null && !post.sourceName.isEmpty()
					&& (post.photoType != NewsFeedPostPhotoType.DIRECT || showLinkSourceName)) {
				bylineView.setVisibility(View.VISIBLE);
				bylineView.setText(post.sourceName);
			} else {
				bylineView.setVisibility(View.INVISIBLE);
			}

			if (post.photoTitle != null && !post.photoTitle.isEmpty()) {
				headlineView.setVisibility(View.VISIBLE);
				headlineView.setText(post.photoTitle);
			} else if (post.photoType == NewsFeedPostPhotoType.ARTICLE || !post.hasPhoto()) {
				headlineView.setVisibility(View.VISIBLE);
				headlineView.setText("View Link");
			} else {
				headlineView.setVisibility(View.INVISIBLE);
			}
			// The divider copies the headline's visibility, so it is never shown without a
			// headline.
			dividerView.setVisibility(headlineView.getVisibility());
		} else {
			playVideo.setVisibility(View.GONE);
			headlineContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * A source link counts as a web link unless the photo type is DIRECT, in which case a tap
	 * opens the image viewer instead.
	 */
	private boolean isWebLink() {
		return post.sourceLink != null
				&& post.photoType != NewsFeedPostPhotoType.DIRECT;
	}

	@Override
	public void onClick(View v) {

		if (post == null)
			return;

		if (post.hasUploadedVideo()) {
			Intent intent = VideoPlayerActivity.actionView(getContext(),
					post.sourceLink, false, false);
			getContext().startActivity(intent);
		} else if (isWebLink()) {
			ArticleWebViewFragment.show(post.sourceLink);
		} else {
			Intent lightboxIntent = new Intent(getContext(), LightboxActivity.class);
			lightboxIntent.putExtra("source_type", 0);
			lightboxIntent.putExtra("source_value", post.photoUrl);
			getContext().startActivity(lightboxIntent);
		}
	}
	
	/**
	 * Sets the aspect ratio from the decoded image size. When the image is at least as wide as the
	 * layout width, for example 1200 x 800 against 1080, the ratio is 1200 / 800 = 1.5.
	 */
	private void updateImageViewSize(ImageInfo imageInfo) {

		int width = imageInfo.getWidth();
		int height = imageInfo.getHeight();

		int viewWidth = imageView.getLayoutParams().width;
		if (width >= viewWidth) {
			imageView.setAspectRatio((float) width / (float) height);
		} else {
			imageView.setAspectRatio((float) height / (float)width);
		}
	}
}
