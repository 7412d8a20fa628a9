/*
 * Shows a summary of one archived live post passed in through the intent and lets the user close
 * the screen, replay the archive or share its link. While the screen is resumed and the post's
 * archive URL does not start with "http", the replay button stays disabled and a delayed request
 * fetches the post again. A usable URL from that response is stored in the post. When the request
 * completes or fails the status check runs again, so polling repeats about every ten seconds until
 * the URL is ready. onPause cancels the pending request and onResume starts the check over.
 */
package com.pellevik.android.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellevik.android.BaseMaintainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.media.VideoPlayerActivity;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.LivePushingResponse;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LiveArchivePreviewActivity extends BaseMaintainActivity implements View.OnClickListener {

    private static final String EXTRA_ARCHIVE_POST = "extra_archive_post";
    /**
     * Seconds to wait before each re-fetch of the post.
     */
    private static final int POLL_DELAY = 10;

    private LiveArchivePost archivePost;
    private TextView titleText;
    private TextView basicInfoText;
    private TextView likesCountText;
    private TextView dislikesCountText;
    private TextView replayButton;

    /**
     * Holds the current poll so onPause can cancel it; each new poll replaces it.
     */
    private Subscription pollSubscription;

    /**
     * Puts the post under EXTRA_ARCHIVE_POST, the same key onCreate reads back.
     */
    public static Intent actionView(Context context, LiveArchivePost archivePost) {
        return new Intent(context, LiveArchivePreviewActivity.class).putExtra(EXTRA_ARCHIVE_POST, archivePost);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_archive_preview);

        // Null when the intent lacks the extra; initView and onResume then return early, so no
        // views are bound and no polling starts.
        archivePost = getIntent().getParcelableExtra(EXTRA_ARCHIVE_POST);

        initView();
    }

    private void initView() {
        if(archivePost == null) {
            return;
        }

        titleText = (TextView) findViewById(R.id.live_archive_title);
        // A null or empty message hides the title instead of showing a blank line.
        if(archivePost.message == null || archivePost.message.isEmpty()) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(archivePost.message);
        }
        basicInfoText = (TextView) findViewById(R.id.live_archive_basic_info);
        // A post viewed 40 times lasting 125 seconds shows "Viewed:40 / Duration:2:05".
        basicInfoText.setText(String.format("Viewed:%d / Duration:%s", archivePost.viewedCount, formatDuration(archivePost.durationInSec)));
        likesCountText = (TextView) findViewById(R.id.live_archive_likes);
        likesCountText.setText(String.valueOf(archivePost.upVoteCount));
        dislikesCountText = (TextView) findViewById(R.id.live_archive_dislikes);
        dislikesCountText.setText(String.valueOf(archivePost.downVoteCount));

        findViewById(R.id.live_archive_close).setOnClickListener(this);
        replayButton = (TextView) findViewById(R.id.live_archive_replay);
        replayButton.setOnClickListener(this);
        findViewById(R.id.live_archive_share).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Guarded because checkArchiveStatus reads the post and replayButton, and initView sets
        // replayButton only when a post exists.
        if(archivePost != null) {
            checkArchiveStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending poll so no callback runs and no further poll is scheduled while
        // paused; onResume starts a fresh check.
        if(pollSubscription != null && !pollSubscription.isUnsubscribed()) {
            pollSubscription.unsubscribe();
        }
    }

    private void checkArchiveStatus() {
        // Only a URL beginning with "http" counts as ready; a non-empty URL with any other prefix
        // keeps the button disabled and polling going.
        if(archivePost.archiveUrl != null && archivePost.archiveUrl.startsWith("http")) {
            replayButton.setEnabled(true);
            replayButton.setText(R.string.live_replay);
            replayButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.live_icon_replay_summary, 0, 0, 0);
        } else {
            replayButton.setEnabled(false);
            replayButton.setText(R.string.live_replay_unavailable);
            replayButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // poll for the ready-status of archive
            pollPostInfo();
        }
    }

    private void playArchiveVideo() {
        // Passes the archive URL and post id to the player, then closes this screen so going back
        // skips it.
        startActivity(VideoPlayerActivity.actionViewForLiveArchive(this, archivePost.archiveUrl, archivePost.postId));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_archive_close:
                finish();
                break;
            case R.id.live_archive_replay:
                playArchiveVideo();
                break;
            case R.id.live_archive_share:
                share();
                break;
        }
    }

    /**
     * Splits seconds into minutes and zero-padded seconds, with no hour field: 125 gives "2:05"
     * and 3725 gives "62:05".
     */
    private String formatDuration(int totalSecond) {
        int minute = totalSecond / 60;
        int second = totalSecond % 60;
        return String.format("%d:%02d", minute, second);
    }

    private void pollPostInfo() {
        // The request is sent only after POLL_DELAY seconds. Responses with no data or a blank
        // archive URL are dropped, so the post keeps its old URL, and the callbacks run on the
        // main thread.
        pollSubscription = UserOperations.getInstance().api().getSinglePostById(archivePost.postId)
                .delaySubscription(POLL_DELAY, TimeUnit.SECONDS)
                .filter(new Func1<ApiResponse<LivePushingResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<LivePushingResponse> apiResponse) {
                        return apiResponse != null && apiResponse.data != null;
                    }
                })
                .map(new Func1<ApiResponse<LivePushingResponse>, LivePushingResponse>() {
                    @Override
                    public LivePushingResponse call(ApiResponse<LivePushingResponse> apiResponse) {
                        return apiResponse.data;
                    }
                })
                .filter(new Func1<LivePushingResponse, Boolean>() {
                    @Override
                    public Boolean call(LivePushingResponse livePushingResponse) {
                        String url = livePushingResponse.archiveUrl();
                        return url != null && !url.trim().isEmpty();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LivePushingResponse>() {
                    @Override
                    public void call(LivePushingResponse response) {
                        // Only stores the URL; the button is updated in the completion callback
                        // below through checkArchiveStatus.
                        archivePost.archiveUrl = response.archiveUrl();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        // Failures also rerun the check, which schedules another delayed poll if
                        // the URL is still not ready.
                        checkArchiveStatus();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Runs when the request stream completes, whether or not a URL passed the
                        // filters; if none did, this schedules the next poll.
                        checkArchiveStatus();
                    }
                });
    }

    private void share() {
        // The share text is the fixed prefix followed directly by the post's share URL.
        String message = "I saw this on Pellevik:" + archivePost.shareUrl;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, "Share profile to"));
    }

}
