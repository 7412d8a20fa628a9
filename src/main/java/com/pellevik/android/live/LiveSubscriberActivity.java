/*
 * Shows a viewer's screen for one live stream post. onCreate reads the post from the intent and
 * fills the poster header and vote counts. It then fetches a subscriber token on an IO thread and
 * connects an OpenTok session on the main thread. The session listener attaches the first received
 * stream's video under the overlay views; when that stream drops, it builds an archive post from
 * the collected counts and duration and hands off to the archive preview screen. Session signals
 * update the time limit, the viewer and vote counts, and the stream creation time, which starts a
 * once-per-second countdown; the lifecycle methods pause or disconnect the session, stop the timer
 * and cancel a pending token request.
 */
package com.pellevik.android.live;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pellevik.android.BaseMaintainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.NSDate;
import com.pellevik.android.common.UserBadgeView;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.StreamConfigResponse;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Subscribe the chat room of the specified post.
 */
public class LiveSubscriberActivity extends BaseMaintainActivity implements View.OnClickListener {

    /**
     * Intent extra key under which actionView stores the parcelable post and onCreate reads it
     * back.
     */
    private static final String EXTRA_POST_INFO = "extra_post_info";

    /**
     * Set from the intent in onCreate and dereferenced without a null check, so the activity has
     * to be started with this extra present, as actionView does.
     */
    private LiveStreamingPost postInfo;

    private View loadingView;
    private UserBadgeView userBadgeView;
    private TextView posterNameText;
    private TextView messageText;
    private TextView connectingLabel;
    private FrameLayout liveSubscriberView;
    private TextView countdownText;
    /**
     * Null until the token request succeeds; onResume, onPause and sendVote all check for null, so
     * they skip session work before connection.
     */
    private Session liveSession;

    /**
     * Countdown ticker, created by startCountdown or continueCountdownTimer and unsubscribed in
     * onPause and onStreamDropped.
     */
    private Subscription timerSubscription;
    private Subscription tokenSubscription;
    /**
     * Kept in seconds because the sessionLimit signal carries minutes and is multiplied by 60,
     * e.g. "15" becomes 900; it stays 0 until that signal arrives.
     */
    private int durationLimit; // session limit value retrieve from OT signal
    /**
     * Seconds since the stream was created; rewritten on every countdown tick and copied into the
     * archive post when the stream drops.
     */
    private int currentDuration; // accumulate duration

    // current viewers count
    private int currentViewersCount;

    // total viewers count
    private int totalViewersCount;
    /**
     * Seeded from the post's like and dislike counts in onCreate, then replaced by total signals
     * or incremented by single vote signals.
     */
    private int upVoteCount;
    private int downVoteCount;

    private TextView likesCountText;
    private TextView dislikesCountText;

    /**
     * Non-null means a stream is already shown, which makes onStreamReceived ignore any further
     * streams.
     */
    private Subscriber liveSubscriber;

    public static Intent actionView(Context context, LiveStreamingPost postInfo) {
        return new Intent(context, LiveSubscriberActivity.class).putExtra(EXTRA_POST_INFO, postInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_subscriber);
        // The counts must be set before initView, which renders them; queryToken runs last because
        // its callbacks touch the views initView looks up.
        postInfo = getIntent().getParcelableExtra(EXTRA_POST_INFO);
        upVoteCount = postInfo.likeCount;
        downVoteCount = postInfo.dislikeCount;
        initView();
        queryToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the token arrives there is no session, so only the analytics call runs; otherwise
        // the countdown restarts from the last recorded currentDuration.
        if (liveSession != null) {
            liveSession.onResume();
            continueCountdownTimer();
        }
        // Paired with leaveLiveStream in onPause, so each visible period is reported as one enter
        // and one leave.
        Analytics.enterLiveStream(postInfo.postId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (liveSession != null) {
            // Disconnect when leaving for good or being recreated (the new instance connects its
            // own session); otherwise pause so onResume() can resume the same session.
            if (isFinishing() || isChangingConfigurations()) {
                liveSession.disconnect();
            } else {
                liveSession.onPause();
            }
        }

        // Stops ticking while paused; onResume builds a new ticker through continueCountdownTimer.
        if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }

        Analytics.leaveLiveStream(postInfo.postId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A token arriving after this would connect a session that nothing disconnects.
        if (tokenSubscription != null && !tokenSubscription.isUnsubscribed()) {
            tokenSubscription.unsubscribe();
        }
    }

    /**
     * Binds views to fields, fills the header from postInfo, and routes both vote labels and the
     * close button to onClick.
     */
    private void initView() {
        loadingView = findViewById(R.id.live_subscriber_connecting);
        userBadgeView = (UserBadgeView) findViewById(R.id.live_subscriber_poster_badge);
        posterNameText = (TextView) findViewById(R.id.live_subscriber_poster_name);
        messageText = (TextView) findViewById(R.id.live_subscriber_message);
        connectingLabel = (TextView) findViewById(R.id.live_subscriber_connecting_label);

        // Score and avatar come straight from the launch post, not from the session.
        userBadgeView.setUser(postInfo.posterId, postInfo.posterScore, postInfo.posterAvatar);
        // subscriber side doesn't allow show poster profile.
        userBadgeView.setEnabled(false);

        posterNameText.setText(postInfo.posterName);
        messageText.setText(postInfo.message);

        liveSubscriberView = (FrameLayout) findViewById(R.id.live_subscriber_playing);
        countdownText = (TextView) findViewById(R.id.live_subscriber_countdown);

        likesCountText = (TextView) findViewById(R.id.live_subscriber_up_count);
        likesCountText.setOnClickListener(this);
        renderUpVoteCount();

        dislikesCountText = (TextView) findViewById(R.id.live_subscriber_down_count);
        dislikesCountText.setOnClickListener(this);
        renderDownVoteCount();

        View closeButton = findViewById(R.id.live_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * Responses with a null body or null data are dropped by the filter, so the stream completes
     * without connecting and the loading view stays up; errors are only logged. The subscription
     * is kept so onDestroy can cancel it.
     */
    private void queryToken() {
        tokenSubscription = UserOperations.getInstance().api()
                .getLiveSubscriberToken(postInfo.liveSessionId)
                .filter(new Func1<ApiResponse<StreamConfigResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<StreamConfigResponse> rsp) {
                        return rsp != null && rsp.data != null;
                    }
                })
                .map(new Func1<ApiResponse<StreamConfigResponse>, StreamConfigResponse>() {
                    @Override
                    public StreamConfigResponse call(ApiResponse<StreamConfigResponse> rsp) {
                        return rsp.data;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StreamConfigResponse>() {
                    @Override
                    public void call(StreamConfigResponse rsp) {
                        // Runs on the main thread because of observeOn, so the session is created
                        // and its listeners are set on the UI thread.
                        initSession(rsp.apiKey(), rsp.sessionId(), rsp.token());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        DebugUtil.logError(e);
                    }
                });
    }

    /**
     * Both listeners are attached before connect so the callbacks and signals that follow the
     * connection reach them.
     */
    private void initSession(String apiKey, String sessionId, String token) {
        liveSession = new Session.Builder(this, apiKey, sessionId).build();
        liveSession.setSessionListener(sessionListener);
        liveSession.setSignalListener(signalListener);
        liveSession.connect(token);
    }

    /**
     * Overrides only the stream callbacks; connect, disconnect and error events fall through to
     * the logging bodies of SessionListenerWrapper.
     */
    private Session.SessionListener sessionListener = new SessionListenerWrapper() {
        @Override
        public void onStreamReceived(Session session, Stream stream) {
            if (liveSubscriber == null) {
                liveSubscriber = new Subscriber.Builder(LiveSubscriberActivity.this, stream).build();
                liveSubscriber.getRenderer().setStyle(  //
                        BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
                session.subscribe(liveSubscriber);
                showPlayingView();
                // FrameLayout draws children in index order, so index 0 puts the video under the
                // countdown and vote labels.
                liveSubscriberView.addView(liveSubscriber.getView(), 0); // set to bottom
                Analytics.startLiveStreaming();
            }
        }

        @Override
        public void onStreamDropped(Session session, Stream stream) {
            if (liveSubscriber != null) {
                liveSubscriber = null;
                // Removes the video only when it sits alongside other children, so the layout's
                // own views at index 0 are left in place.
                if (liveSubscriberView.getChildCount() > 1) {
                    liveSubscriberView.removeViewAt(0);
                }
            }

            if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
                timerSubscription.unsubscribe();
            }

            // Built from the latest signal-driven counts and the last tick's duration; the third
            // argument is passed as null.
            LiveArchivePost liveArchivePost = new LiveArchivePost(postInfo.postId,//
                    postInfo.message,//
                    null,//
                    postInfo.sharedUrl,//
                    totalViewersCount,//
                    currentDuration,//
                    upVoteCount,//
                    downVoteCount);

            Analytics.endLiveStreaming(postInfo.postId, "watching");

            // finish() leads to onPause with isFinishing() true, so the session is disconnected
            // there and not just paused.
            startActivity(LiveArchivePreviewActivity.actionView(LiveSubscriberActivity.this, liveArchivePost));
            finish();
        }
    };

    private void showPlayingView() {
        loadingView.setVisibility(View.GONE);
        connectingLabel.setVisibility(View.GONE);
        liveSubscriberView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The vote labels only send a signal; the displayed counts change only when vote or total
        // signals come back through signalListener.
        switch (v.getId()) {
            case R.id.live_subscriber_up_count:
                sendVote(SignalType.TYPE_VOTE, SignalType.VOTE_UP);
                break;
            case R.id.live_subscriber_down_count:
                sendVote(SignalType.TYPE_VOTE, SignalType.VOTE_DOWN);
                break;
            case R.id.live_close:
                finish();
                break;
        }
    }

    /**
     * Formats seconds as minutes and zero-padded seconds, e.g. 125 gives 2 and 5, shown as "2:05".
     */
    private void renderCountDown(int second) {
        int m = second / 60;
        int s = second % 60;
        countdownText.setText(String.format("%d:%02d", m, s));
    }

    /**
     * The duration is the timestamp distance, from stream started to the
     * current point.
     */
    private void calculateDuration(long streamStartTime) {
        // Both values are POSIX seconds: a start of 1000 and a current time of 1090 give a
        // duration of 90.
        long currentTime = System.currentTimeMillis() / 1000;
        this.currentDuration = (int) (currentTime - streamStartTime);
        startCountdown();
    }

    private void startCountdown() {
        // Tick i yields currentDuration = cd + i and emits durationLimit minus that. With limit
        // 900 and cd 90 it emits 810, 809 and so on; takeUntil passes the first value that is at
        // most 0 and then completes, so the last rendered value is that one.
        final int cd = currentDuration;
        timerSubscription = Observable
                .interval(0, 1, TimeUnit.SECONDS)
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        currentDuration = aLong.intValue() + cd;
                        return durationLimit - currentDuration;
                    }
                })
                .takeUntil(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        return integer <= 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer remainTime) {
                        renderCountDown(remainTime);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        DebugUtil.logError(e);
                    }
                });
    }

    /**
     * Same pipeline as startCountdown, but it first cancels any running ticker and resumes from
     * currentDuration as it stood at the last tick or calculation.
     */
    private void continueCountdownTimer() {
        final int cd = currentDuration;
        if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }
        timerSubscription = Observable
                .interval(0, 1, TimeUnit.SECONDS)
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        currentDuration = aLong.intValue() + cd;
                        return durationLimit - currentDuration;
                    }
                })
                .takeUntil(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        return integer <= 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer remainTime) {
                        renderCountDown(remainTime);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        DebugUtil.logError(e);
                    }
                });
    }

    /**
     * Ignores signals with a null type or data. A malformed number is logged and leaves the
     * previous value in place, and types not listed here are ignored.
     */
    private Session.SignalListener signalListener = new Session.SignalListener() {
        @Override
        public void onSignalReceived(Session session, String type, String data, Connection connection) {
            if (type == null || data == null) {
                return;
            }
            try {
                switch (type) {
                    case SignalType.TYPE_SESSION_LIMIT:
                        // Minutes to seconds, e.g. "10" gives a limit of 600.
                        durationLimit = Integer.parseInt(data) * 60;
                        break;
                    case SignalType.TYPE_CURRENT_VIEWERS:
                        currentViewersCount = Integer.parseInt(data);
                        break;
                    case SignalType.TYPE_TOTAL_VIEWERS:
                        totalViewersCount = Integer.parseInt(data);
                        break;
                    case SignalType.TYPE_TOTAL_UPVOTES:
                        upVoteCount = Integer.parseInt(data);
                        renderUpVoteCount();
                        break;
                    case SignalType.TYPE_TOTAL_DOWNVOTES:
                        downVoteCount = Integer.parseInt(data);
                        renderDownVoteCount();
                        break;
                    case SignalType.TYPE_CREATION_TIME:
                        // The creation time arrives as an NSDate double; it is converted to POSIX
                        // milliseconds and then divided by 1000 to match the seconds that
                        // calculateDuration compares with.
                        double nsDate = Double.parseDouble(data);
                        long timeStamp = NSDate.nsdateToPosixMilliseconds(nsDate) / 1000;
                        calculateDuration(timeStamp);
                        break;
                    case SignalType.TYPE_VOTE:
                        onVoteEvent(data);
                        break;
                }
            } catch (NumberFormatException e) {
                DebugUtil.logError(e);
            }
        }
    };

    /**
     * Each received vote adds one to its side; any data other than up or down is ignored.
     */
    private void onVoteEvent(String data) {
        switch (data) {
            case SignalType.VOTE_UP:
                upVoteCount++;
                renderUpVoteCount();
                break;
            case SignalType.VOTE_DOWN:
                downVoteCount++;
                renderDownVoteCount();
                break;
        }
    }

    private void renderUpVoteCount() {
        likesCountText.setText(String.valueOf(upVoteCount));
    }

    private void renderDownVoteCount() {
        dislikesCountText.setText(String.valueOf(downVoteCount));
    }

    /**
     * Does nothing before the session exists, so taps made while connecting are not queued.
     */
    private void sendVote(String type, String data) {
        if (liveSession == null) {
            return;
        }
        liveSession.sendSignal(type, data);
    }
}
