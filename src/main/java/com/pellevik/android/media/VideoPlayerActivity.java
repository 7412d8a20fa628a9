package com.pellevik.android.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pellevik.android.BaseActivity;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.webservice.Analytics;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.OkHttpClient;

/**
 * Full-screen player for one video URL. It listens to its own player to show the loading indicator
 * and to report playback errors.
 */
public class VideoPlayerActivity extends BaseActivity implements ExoPlayer.EventListener {

	private static final String EXTRA_VIDEO_URL = "extra_video_url";
	private static final String EXTRA_IS_FIXED_WIDTH = "extra_is_fixed_width";
	private static final String EXTRA_IS_FIXED_HEIGHT = "extra_is_fixed_height";
	private static final String EXTRA_POST_ID = "extra_post_id";

	private SimpleExoPlayerView playerView;
	private SimpleExoPlayer player;
	private Uri videoUri;
	private boolean fixedWidth;
	private boolean fixedHeight;
	private DataSource.Factory mediaDataSourceFactory;
	private boolean autoPlay = true;
	private View loadingView;
	private String postId;
	private long resumePosition;

	/**
	 * Builds the launch intent. The two flags pick the resize mode in initPlayerIfNeeded: both
	 * true fits the whole frame, and neither fills the view.
	 */
	public static Intent actionView(Context context, String url, boolean fixedWidth,
	                                boolean fixedHeight) {
		return new Intent(context, VideoPlayerActivity.class)
				.putExtra(EXTRA_VIDEO_URL, url)
				.putExtra(EXTRA_IS_FIXED_WIDTH, fixedWidth)
				.putExtra(EXTRA_IS_FIXED_HEIGHT, fixedHeight);
	}

	/**
	 * Live-archive replays always fix the height only. The post id makes onCreate and onDestroy
	 * report live-streaming analytics.
	 */
	public static Intent actionViewForLiveArchive(Context context, String url, String postId) {
		Intent intent = actionView(context, url, false, true);
		return intent.putExtra(EXTRA_POST_ID, postId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The content view is set after the window feature is requested, because requesting a
		// feature once content exists throws.
		setContentView(R.layout.activity_video_player);
		// The URL extra must be present, since Uri.parse rejects null.
		videoUri = Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL));
		fixedHeight = getIntent().getBooleanExtra(EXTRA_IS_FIXED_HEIGHT, false);
		fixedWidth = getIntent().getBooleanExtra(EXTRA_IS_FIXED_WIDTH, false);
		postId = getIntent().getStringExtra(EXTRA_POST_ID);

		initView();

		// The factory must exist before playVideo, because buildMediaSource reads it.
		mediaDataSourceFactory = buildDataSourceFactory();
		playVideo(videoUri);

		if (postId != null) {
			Analytics.startLiveStreaming();
		}
	}

	private void initView() {
		playerView = (SimpleExoPlayerView) findViewById(R.id.video_player);
		playerView.requestFocus();
		loadingView = findViewById(R.id.loading);
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (player == null) {
			playVideo(videoUri);
			player.seekTo(resumePosition);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		releasePlayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releasePlayer copies the play-when-ready flag into autoPlay before it releases the
		// player.
		releasePlayer();

		if (postId != null) {
			Analytics.endLiveStreaming(postId, "replay");
		}
	}

	/**
	 * A second call keeps the existing player and its settings.
	 */
	private void initPlayerIfNeeded() {
		if (player != null) {
			return;
		}
		TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(null);
		player = ExoPlayerFactory.newSimpleInstance(VideoPlayerActivity.this,
		                                            new DefaultTrackSelector(
				                                            videoTrackSelectionFactory),
		                                            new DefaultLoadControl());
		player.addListener(VideoPlayerActivity.this);
		if (fixedWidth && fixedHeight) {
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
		} else if (fixedWidth) {
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
		} else if (fixedHeight) {
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
		} else {
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		}
		playerView.setPlayer(player);
		// autoPlay starts true. After a release it holds the last playWhenReady, so a rebuilt
		// player keeps the paused or playing state.
		player.setPlayWhenReady(autoPlay);
	}

	private MediaSource buildMediaSource(Uri uri) {
		return new ExtractorMediaSource(uri, mediaDataSourceFactory,
		                                new DefaultExtractorsFactory(), null, null);
	}

	private void releasePlayer() {
		if (player != null) {
			autoPlay = player.getPlayWhenReady();
			resumePosition = player.getCurrentPosition();
			player.release();
			// Cleared so initPlayerIfNeeded builds a fresh instance and a second release does
			// nothing.
			player = null;
		}
	}

	private void playVideo(Uri uri) {
		initPlayerIfNeeded();
		MediaSource mediaSource = buildMediaSource(uri);
		// resetPosition true starts from the beginning, and resetState false keeps the player's
		// other state.
		player.prepare(mediaSource, true, false);
	}

	private DataSource.Factory buildDataSourceFactory() {
		return new DefaultDataSourceFactory(this,
		                                    null,
		                                    buildHttpDataSourceFactory());
	}

	public HttpDataSource.Factory buildHttpDataSourceFactory() {
		MainActivity.setContext(getApplicationContext());
		// Reuses the app-wide OkHttp client with a fixed user agent string.
		OkHttpClient client = MainApplication.getAppComponent().okHttpClient();

		return new OkHttpDataSourceFactory(client, "PellevikAndroid", null);
	}

	public void onTimelineChanged(Timeline timeline, Object manifest) {

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// The indicator shows only while buffering. Ready, ended and idle all hide it.
		if (playbackState == Player.STATE_BUFFERING) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {
	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// Every playback error shows the same dialog, and the activity stays open behind it.
		AlertUtil.createAlertDialog(this, R.string.load_error_title,
		                            R.string.unable_to_play_the_video).show();
	}

	public void onPositionDiscontinuity() {
	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	}

	@Override
	public void onSeekProcessed() {

	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

	}
}
