/*
 * Runs a live camera broadcast on the OpenTok SDK. It moves from a preview screen, where the user
 * writes a caption, picks tags and crew and turns on Facebook or Twitter sharing, to a publishing
 * screen with a countdown, viewer count and vote counts. Once camera and mic permissions are held,
 * a Publisher preview is built. The start button fetches an API key, session id and token from the
 * backend, connects a Session and publishes, and when the stream is created it posts the live post
 * and starts the timer. Viewer connections and "vote" signals update a shared LiveAbortBody, which
 * stopLiveStreaming sends to finalize the post and which also fills the archive preview opened
 * when the stream ends. Network calls run on the io scheduler and deliver on the main thread.
 */
package com.pellevik.android.live;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseMaintainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.NSDate;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.social.TwitterLoginActivity;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.LiveAbortBody;
import com.pellevik.android.webservice.model.LivePushingResponse;
import com.pellevik.android.webservice.model.PostTagsBody;
import com.pellevik.android.webservice.model.PublishLiveBody;
import com.pellevik.android.webservice.model.StartLiveArchiveResponse;
import com.pellevik.android.webservice.model.StreamConfigResponse;
import com.pellevik.android.webservice.teams.Team;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click listener for every button wired in initView and as the EasyPermissions
 * callback target for the permission request.
 */
public class LivePublisherActivity extends BaseMaintainActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Request code handed to EasyPermissions when asking for internet, camera and mic; the grant
     * or denial callbacks receive it back.
     */
    private static final int RC_VIDEO_APP_PERM = 124;
    /**
     * Request code for the app settings dialog that onPermissionsDenied shows after a permanent
     * denial.
     */
    private static final int RC_SETTINGS_SCREEN_PERM = 123;

    /**
     * Request codes for the tag and crew pickers; onActivityResult matches them to read the "tags"
     * or "crew" extra.
     */
    private static final int REQUEST_PICK_TAGS = 256;
    private static final int REQUEST_PICK_CREW = 257;

    /**
     * Holds the Publisher's view, so the camera preview and the live picture both render here.
     */
    private FrameLayout previewContainer;

    // preview screen elements
    private TextView countDownText;
    /**
     * Caption text; it is sent as the post's contentMessage and later passed into LiveArchivePost.
     */
    private EditText happeningEdit;
    private TextView notifyCrewButton;
    private TextView addTagsButton;
    private ImageButton facebookCheck;
    private ImageButton twitterCheck;

    // publishing screen elements
    private TextView timeCountDownText;
    private TextView viewersCountText;
    private TextView upvoteCountText;
    private TextView downVoteCountText;

    private View previewView;
    private View publishingView;

    /**
     * Broadcast length limit in seconds, read from a resource in onCreate; it drives the countdown
     * and the sessionLimit signal.
     */
    private int maxDuration;
    /**
     * Seconds elapsed since the countdown started, written by the timer's map step and copied into
     * liveAbortBody.durationInSeconds when streaming stops.
     */
    private int currentDuration;
    /**
     * Viewers connected right now, which can go down, unlike liveAbortBody.viewersCount, which
     * only grows.
     */
    private int currentViewersCount;
    /**
     * Id of the live post from the pushLiveStreamingPost response; it stays null until that
     * response arrives and goes to analytics, finalizeLivePost and the archive preview.
     */
    private String postId;

    /**
     * Public url from the same publish response, carried into the archive preview.
     */
    private String sharedUrl;

    /**
     * Sharing flags sent in PublishLiveBody; each becomes true only after the matching login
     * succeeds.
     */
    private boolean useFacebook;
    private boolean useTwitter;

    /**
     * Set in initializeSession and set to null by stopLiveStreaming, so onStop only stops a
     * broadcast while this is non-null.
     */
    private Session liveSession;
    /**
     * Null until permissions are held and the preview is built; the start and camera buttons
     * re-request permissions while it is null.
     */
    private Publisher livePublisher;

    /**
     * Stamped when the stream is created and sent to each newly connecting viewer as the
     * creation_time signal.
     */
    private double streamCreatedNSTime;

    /**
     * Running tally of total viewers, votes, archive id and duration for this broadcast;
     * finalizeLivePost sends it and onStreamDestroyed reads it.
     */
    private LiveAbortBody liveAbortBody = new LiveAbortBody();

    // loading and error handler
    private ProgressDialog loadingDialog;
    /**
     * At most one error alert is kept; it is dismissed before a new one is shown and on pause.
     */
    private AlertDialog alertDialog;

    /**
     * Cached in onCreate for the finalizeLivePost call.
     */
    private String userId;

    /**
     * Current picker selections, replaced as a whole on each picker result and passed back into
     * the pickers when they are reopened.
     */
    private final ArrayList<Team> selectedTags = new ArrayList<>();
    private final ArrayList<Crew> selectedCrew = new ArrayList<>();

    /**
     * Subscriptions kept so they can be cancelled: onPause cancels init and publish, and
     * stopLiveStreaming cancels the timer.
     */
    private Subscription initSubscription;
    private Subscription timerSubscription;
    private Subscription publishSubscription;

    // Publisher listener
    private PublisherKit.PublisherListener publisherListener =
            new PublisherListenerWrapper() {
                @Override
                public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                    // Taken before anything else so that viewers connecting from now on get a real
                    // creation time.
                    streamCreatedNSTime = NSDate.currentTimeIntervalSinceReferenceDate();
                    hideLoading();
                    showPublishingScreen();
                    startCountDown();
                    // The post is created only once the stream exists, so the session id sent with
                    // it belongs to a live stream.
                    postPublishingStarted(publisherKit.getSession().getSessionId());
                }

                @Override
                public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                    // Skipped when the activity is already finishing, so leaving the screen does
                    // not open the archive preview.
                    if (isFinishing()) {
                        return;
                    }
                    // Builds the archive entry from the caption, post id, shared url and the
                    // liveAbortBody tallies; durationInSeconds is cast to int here.
                    LiveArchivePost liveArchive =
                            new LiveArchivePost(postId, happeningEdit.getText().toString(), null,
                                    sharedUrl, liveAbortBody.viewersCount,
                                    (int) liveAbortBody.durationInSeconds,
                                    liveAbortBody.upvoteCount,
                                    liveAbortBody.downvoteCount);
                    startActivity(LiveArchivePreviewActivity.actionView(LivePublisherActivity.this,
                            liveArchive));
                    finish();
                }

                @Override
                public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                    // A publisher error only shows an alert; the session and timer are left as
                    // they are.
                    showErrorAlert(R.string.live_streaming_error_publishing);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_publisher);
        // Read before initView and resetCountDown, since both the countdown text and later signals
        // depend on it.
        maxDuration = getResources().getInteger(R.integer.live_duration_max_length_in_seconds);
        userId = AppSettings.getInstance().currentUser.user.userId;
        initView();
        // Shows the full limit before streaming, e.g. 300 seconds renders "5:00".
        resetCountDown();
        // Builds the preview at once if permissions are already held, otherwise asks for them.
        requestPermissions();
    }

    private void initView() {
        previewContainer = (FrameLayout) findViewById(R.id.live_preview);

        facebookCheck = (ImageButton) findViewById(R.id.live_facebook_toggle);
        facebookCheck.setOnClickListener(this);

        twitterCheck = (ImageButton) findViewById(R.id.live_twitter_toggle);
        twitterCheck.setOnClickListener(this);

        // Caption limit; countDownText shows how many characters are left.
        final int maxLength =
                getResources().getInteger(R.integer.live_happening_max_length);
        countDownText = (TextView) findViewById(R.id.live_starter_count_down);
        countDownText.setText(String.valueOf(maxLength));

        happeningEdit = (EditText) findViewById(R.id.live_starter_happening_editor);
        happeningEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With a limit of 140 and 12 characters typed, the counter shows 128.
                int textLength = s.toString().length();
                countDownText.setText(String.valueOf(maxLength - textLength));
            }
        });
        // Close goes through onBackPressed, so it follows the normal back navigation.
        findViewById(R.id.live_close).setOnClickListener(this);
        findViewById(R.id.live_starter_toggle_camera).setOnClickListener(this);

        notifyCrewButton = (TextView) findViewById(R.id.live_starter_notify_crew);
        notifyCrewButton.setOnClickListener(this);

        addTagsButton = (TextView) findViewById(R.id.live_starter_add_tags);
        addTagsButton.setOnClickListener(this);

        findViewById(R.id.live_start).setOnClickListener(this);

        // Two overlays on the same screen; showPublishingScreen hides the first and shows the
        // second.
        previewView = findViewById(R.id.live_starter_layout);
        publishingView = findViewById(R.id.live_publishing_layout);

        timeCountDownText = (TextView) findViewById(R.id.live_publishing_count_down);
        viewersCountText = (TextView) findViewById(R.id.live_viewers_count);
        upvoteCountText = (TextView) findViewById(R.id.live_publishing_up_count);
        downVoteCountText = (TextView) findViewById(R.id.live_publishing_down_count);

        // Both toggle-camera buttons lead to the same branch in onClick.
        findViewById(R.id.live_publishing_stop).setOnClickListener(this);
        findViewById(R.id.live_publishing_toggle_camera).setOnClickListener(this);

    }

    private void queryOpentokConfigs() {
        // The loading dialog stays up until the stream is created or an error or cancel hides it.
        showLoading();
        String userId = AppSettings.getInstance().currentUser.user.userId;
        initSubscription = UserOperations.getInstance().api().getLiveStreamingConfigurations(userId)
                .filter(new Func1<ApiResponse<StreamConfigResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<StreamConfigResponse> response) {
                        // Throwing inside filter turns an empty response into an onError, which
                        // hides the loading dialog and logs the error.
                        if (response == null || response.data == null) {
                            throw new ApiException("error response");
                        }
                        return true;
                    }
                }).map(new Func1<ApiResponse<StreamConfigResponse>, StreamConfigResponse>() {
                    @Override
                    public StreamConfigResponse call(ApiResponse<StreamConfigResponse> response) {
                        return response.data;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StreamConfigResponse>() {
                    @Override
                    public void call(StreamConfigResponse streamConfigResponse) {
                        // The session is built on the main thread with the returned credentials;
                        // the flow continues in sessionListener.onConnected.
                        initializeSession(streamConfigResponse.apiKey(),
                                streamConfigResponse.sessionId(),
                                streamConfigResponse.token());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideLoading();
                        DebugUtil.logError(throwable);
                    }
                });
    }

    private void initPublisherAndPreview() {
        String userFullName = AppSettings.getInstance().currentUser.user.fullName;
        // A full name X gives the stream name "X's Stream", captured at high resolution.
        livePublisher =
                new Publisher.Builder(this).name(userFullName + "'s Stream")
                        .resolution(Publisher.CameraCaptureResolution.HIGH).build();
        // The listener is attached before publishing so onStreamCreated and onStreamDestroyed
        // reach this activity.
        livePublisher.setPublisherListener(publisherListener);
        // Fill scaling makes the video cover the container, cropping rather than letterboxing.
        livePublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        previewContainer.addView(livePublisher.getView());
        // The camera preview runs before any session exists, so the user sees themselves on the
        // preview screen.
        livePublisher.startPreview();
    }

    /**
     * Asks the backend to start archiving this session and stores the returned id in
     * liveAbortBody.archiveId, so finalizeLivePost sends it; this subscription is not kept, so
     * onPause does not cancel it, and errors are only logged.
     */
    private void notifyStreamingArchiveStarted(String sessionId) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        UserOperations.getInstance().api().startSteamingArchive(userId, sessionId)
                .map(new Func1<ApiResponse<StartLiveArchiveResponse>, String>() {
                    @Override
                    public String call(ApiResponse<StartLiveArchiveResponse> response) {
                        return response.data.steamArchiveId();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String steamArchiveId) {
                        liveAbortBody.archiveId = steamArchiveId;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears UI left over from the screen: keyboard, alert and loading dialog.
        hideKeyboard();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        hideLoading();

        // Cancelling drops any late response, so postId and sharedUrl stay unset if the publish
        // call had not returned yet.
        if (publishSubscription != null && !publishSubscription.isUnsubscribed()) {
            publishSubscription.unsubscribe();
        }

        if (initSubscription != null && !initSubscription.isUnsubscribed()) {
            initSubscription.unsubscribe();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (livePublisher != null) {
            // Resumes the publisher that onStop paused when the activity was not finishing.
            livePublisher.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A non-null session means a broadcast is connected or connecting, so leaving the screen
        // ends it and finalizes the post.
        if (liveSession != null) {
            liveSession.disconnect();

            // stop live streaming
            stopLiveStreaming();
        }

        if (livePublisher != null) {
            // The publisher is destroyed only when finishing; otherwise it is paused so onStart
            // can resume the same preview.
            if (isFinishing()) {
                livePublisher.destroy();
            } else {
                livePublisher.onPause();
            }
        }
    }

    // tracking viewer count, and sending data to viewers
    private void initializeSession(String apiKey, String sessionId, String token) {
        liveSession = new Session.Builder(this, apiKey, sessionId).build();
        liveSession.setSessionListener(sessionListener);
        liveSession.setSignalListener(signalListener);

        // add total viewers count listener
        currentViewersCount = 0;
        liveSession.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session session, Connection connection) {
                // The total only ever grows, while the live count below goes up and down.
                liveAbortBody.viewersCount++;
                currentViewersCount++;
                renderViewersCount();
                // send messages for incoming viewers
                sendInfoToComingSubscriber(session);
            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                // The guard keeps the live count from going below zero.
                if (currentViewersCount > 0) {
                    currentViewersCount--;
                }
                renderViewersCount();
            }
        });
        // Connecting is asynchronous; publishing waits for onConnected.
        liveSession.connect(token);
    }

    // Session listener
    private Session.SessionListener sessionListener = new SessionListenerWrapper() {
        @Override
        public void onConnected(Session session) {
            // Publishing only happens once the session is connected, and the archive is started
            // for the same session id.
            Analytics.startLiveStreaming();
            liveSession.publish(livePublisher);
            notifyStreamingArchiveStarted(session.getSessionId());
        }

        @Override
        public void onError(Session session, OpentokError opentokError) {
            // A connection error hides the loading dialog and shows an alert.
            hideLoading();
            showErrorAlert(R.string.live_streaming_error_connecting);
        }

        @Override
        public void onDisconnected(Session session) {
        }
    };

    // tracking up/down votes
    private Session.SignalListener signalListener = new Session.SignalListener() {
        @Override
        public void onSignalReceived(Session session, String s, String s1, Connection connection) {
            // The first string is the signal type and the second its data; only "vote" is handled,
            // and its data goes to onVoteEvent.
            switch (s) {
                case "vote":
                    onVoteEvent(s1);
                    break;
            }
        }
    };

    /**
     * Sends the current state to a viewer who has just joined; these signals go out on the whole
     * session, so viewers already present also get the refreshed totals.
     */
    private void sendInfoToComingSubscriber(Session session) {
        //limit session length
        session.sendSignal("sessionLimit", String.valueOf(maxDuration / 60));

        // number of viewers message
        session.sendSignal("total_viewers", String.valueOf(liveAbortBody.viewersCount));

        // The live count is read back from the TextView, which renderViewersCount has just
        // updated.
        session.sendSignal("total_current_viewers", String.valueOf(viewersCountText.getText()));

        //total up votes
        session.sendSignal("total_upvotes", String.valueOf(liveAbortBody.upvoteCount));

        //total down votes
        session.sendSignal("total_downvotes", String.valueOf(liveAbortBody.downvoteCount));

        // Locale.US keeps '.' as the decimal separator whatever the device locale, and %f gives
        // six decimals, e.g. 12.5 becomes "12.500000".
        session.sendSignal("creation_time", String.format(Locale.US, "%f", streamCreatedNSTime));
    }

    private void toggleCamera() {
        BaseVideoCapturer capturer = livePublisher.getCapturer();
        // Capture is stopped only if it is running before the capturer is torn down.
        if (capturer.isCaptureStarted()) {
            capturer.stopCapture();
        }
        capturer.destroy();
        // The camera is switched between destroy and init, so the capturer starts again on the
        // other camera.
        livePublisher.cycleCamera();
        capturer.init();
        capturer.startCapture();
    }

    // events
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_close:
                onBackPressed();
                break;
            case R.id.live_facebook_toggle:
                toggleFacebook();
                break;
            case R.id.live_twitter_toggle:
                toggleTwitter();
                break;
            case R.id.live_publishing_stop:
                // stop publishing
                stopLiveStreaming();
                break;
            case R.id.live_starter_add_tags:
                startActivityForResult(LiveAddTagsActivity.actionView(this, selectedTags),
                        REQUEST_PICK_TAGS);
                break;
            case R.id.live_starter_notify_crew:
                startActivityForResult(LivePickCrewActivity.actionView(this, selectedCrew),
                        REQUEST_PICK_CREW);
                break;
            // With no publisher yet, permissions were not granted, so the press asks for them
            // again instead.
            case R.id.live_publishing_toggle_camera:
            case R.id.live_starter_toggle_camera:
                if (livePublisher != null) {
                    toggleCamera();
                } else {
                    requestPermissions();
                }
                break;
            case R.id.live_start:
                Analytics.startLivePressed();
                // Fetching stream credentials only makes sense once a publisher exists to be
                // published.
                if (livePublisher != null) {
                    queryOpentokConfigs();
                } else {
                    requestPermissions();
                }
                break;
            default:
                break;
        }
    }

    private void hideKeyboard() {
        // With no focused view there is no window token and nothing to hide.
        View currentView = getCurrentFocus();
        if (currentView != null) {
            currentView.clearFocus();
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    private void showPreviewScreen() {
        liveAbortBody = new LiveAbortBody();
        previewView.setVisibility(View.VISIBLE);
        publishingView.setVisibility(View.GONE);
    }

    /**
     * Hiding the keyboard keeps it from covering the publishing controls after the caption editor
     * had focus.
     */
    private void showPublishingScreen() {
        previewView.setVisibility(View.GONE);
        publishingView.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    private void showLoading() {
        // Built lazily once and reused for every later loading state.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Connecting");
            // Back cancels the dialog but a touch outside does not.
            loadingDialog.setCancelable(true);
            loadingDialog.setCanceledOnTouchOutside(false);
            // Cancelling aborts the pending config request and disconnects any session already
            // started.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (initSubscription != null && !initSubscription.isUnsubscribed()) {
                        initSubscription.unsubscribe();
                    }
                    if (liveSession != null) {
                        liveSession.disconnect();
                    }
                }
            });
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Ticks every second from zero; for maxDuration 300 it emits 300, 299 and so on down to 0.
     */
    private void startCountDown() {
        timerSubscription =
                Observable.interval(0, 1, TimeUnit.SECONDS).map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // Side effect: records the elapsed seconds so stopLiveStreaming can report
                        // the duration.
                        currentDuration = aLong.intValue();
                        return maxDuration - currentDuration;
                    }
                }).takeUntil(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        return integer <= 0;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                renderCountDownText(integer);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logError(throwable);
                                stopLiveStreaming();
                            }
                        }, new Action0() {
                            // Completion at 0 and timer errors both end the broadcast.
                            @Override
                            public void call() {
                                stopLiveStreaming();
                            }
                        });
    }

    // publish live stream
    private void postPublishingStarted(String sessionId) {
        PublishLiveBody body = new PublishLiveBody();
        body.streamSessionId = sessionId;
        body.contentMessage = happeningEdit.getText().toString();
        body.useFacebook = useFacebook;
        body.useTwitter = useTwitter;
        if (!selectedTags.isEmpty()) {
            List<PostTagsBody> teamTags = new ArrayList<>();
            for (Team selectedTag : selectedTags) {
                PostTagsBody tag = new PostTagsBody();
                tag.id = String.valueOf(selectedTag.tagId);
                tag.name = selectedTag.name;
                teamTags.add(tag);
            }
            body.tags = teamTags;

            //cache tags
            AppSettings.getInstance().currentUser.addToRecentlyUsedTeams(selectedTags);
        }

        if (!selectedCrew.isEmpty()) {
            List<PostTagsBody> userTags = new ArrayList<>();
            for (Crew selectedCrewMember : selectedCrew) {
                PostTagsBody tag = new PostTagsBody();
                tag.id = selectedCrewMember.id;
                userTags.add(tag);
            }
            body.userTags = userTags;
        }

        publishSubscription = UserOperations.getInstance().api().pushLiveStreamingPost(body)
                .filter(new Func1<ApiResponse<LivePushingResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<LivePushingResponse> response) {
                        // An empty response is dropped silently rather than reported, leaving
                        // postId and sharedUrl unset.
                        return response != null && response.data != null;
                    }
                }).map(new Func1<ApiResponse<LivePushingResponse>, LivePushingResponse>() {
                    @Override
                    public LivePushingResponse call(ApiResponse<LivePushingResponse> response) {
                        return response.data;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LivePushingResponse>() {
                    @Override
                    public void call(LivePushingResponse data) {
                        postId = data.id();
                        sharedUrl = data.publicUrl();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed publish call disconnects the session.
                        DebugUtil.logError(throwable);
                        hideLoading();
                        if (liveSession != null) {
                            liveSession.disconnect();
                        }
                    }
                });
    }

    /**
     * Formats seconds as minutes and zero-padded seconds, e.g. 125 becomes "2:05".
     */
    private void renderCountDownText(int currentDuration) {
        int minutes = currentDuration / 60;
        int seconds = currentDuration % 60;
        timeCountDownText.setText(String.format("%d:%02d", minutes, seconds));
    }

    private void resetCountDown() {
        currentDuration = 0;
        // Shows the full limit, since elapsed time is zero.
        renderCountDownText(maxDuration - currentDuration);
    }

    /**
     * The timer is cancelled first so currentDuration is frozen before it is copied into
     * liveAbortBody; then the session is dropped and the tallies are sent with finalizeLivePost.
     */
    private void stopLiveStreaming() {
        Analytics.endLiveStreaming(postId, "publish");
        if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }
        liveAbortBody.durationInSeconds = currentDuration;
        liveSession.disconnect();
        liveSession = null;
        // send finishing request
        UserOperations.getInstance().api().finalizeLivePost(userId, postId, liveAbortBody)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse>() {
                    @Override
                    public void call(ApiResponse finalizeResponse) {
                        DebugUtil.log("stopLiveStreaming >>> " + finalizeResponse.toString());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
    }

    private void onVoteEvent(String messageType) {
        // Only "up" and "down" change a tally; any other vote data is ignored.
        switch (messageType) {
            case "up":
                liveAbortBody.upvoteCount++;
                renderUpVoteCount();
                break;
            case "down":
                liveAbortBody.downvoteCount++;
                renderDownVoteCount();
                break;
        }
    }

    private void renderUpVoteCount() {
        upvoteCountText.setText(String.valueOf(liveAbortBody.upvoteCount));
    }

    private void renderDownVoteCount() {
        downVoteCountText.setText(String.valueOf(liveAbortBody.downvoteCount));
    }

    private void renderViewersCount() {
        viewersCountText.setText(String.valueOf(currentViewersCount));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Twitter login result is checked before RESULT_OK because its result codes are its
        // own values rather than RESULT_OK.
        if (requestCode == 2006) {
            onTwitterResult(resultCode, data);
            return;
        }

        // Any other request that was not RESULT_OK stops here, so only OK results reach the
        // pickers or SocialManager.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_TAGS: {
                if (data != null) {
                    // The picker's list replaces the current selection; the button is refreshed
                    // even when no data came back.
                    ArrayList<Team> teamsList = data.getParcelableArrayListExtra("tags");
                    selectedTags.clear();
                    selectedTags.addAll(teamsList);
                }
                updateTagButton();
                break;
            }
            case REQUEST_PICK_CREW: {
                if (data != null) {
                    ArrayList<Crew> crewList = data.getParcelableArrayListExtra("crew");
                    selectedCrew.clear();
                    selectedCrew.addAll(crewList);
                }
                updateCrewButton();
                break;
            }
            default: {
                // Unmatched OK results are forwarded to SocialManager, which handles its login
                // flows such as the Facebook one.
                SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void updateTagButton() {
        // Shows the first tag name, with "..." when there are more, e.g. three tags starting with
        // "A" show "A...".
        if (selectedTags.size() > 0) {
            String tagName = selectedTags.get(0).name;
            if (selectedTags.size() > 1) {
                tagName += "...";
            }
            addTagsButton.setText(tagName);
        } else {
            addTagsButton.setText("");
        }
    }

    private void updateCrewButton() {
        // Same display rule as the tag button, using the first crew member's name.
        if (selectedCrew.size() > 0) {
            String crewName = selectedCrew.get(0).name;
            if (selectedCrew.size() > 1) {
                crewName += "...";
            }
            notifyCrewButton.setText(crewName);
        } else {
            notifyCrewButton.setText("");
        }
    }

    private void showErrorAlert(int messageId) {
        // Only one alert is shown at a time.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // No new alert is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        alertDialog = AlertUtil.createAlertDialog(this, R.string.live_streaming, messageId);
        alertDialog.show();
    }

    private void toggleFacebook() {
        // Turning sharing on requires a Facebook login with publish permission, and the flag is
        // set only on success; turning it off is local.
        if (!useFacebook) {
            SocialManager.getInstance()
                    .connectToFacebookWithPublishPermission(this, new SocialManager.OnFacebookLoginListener() {
                        @Override
                        public void onFacebookLogin(boolean success) {
                            if (success) {
                                useFacebook = true;
                                renderFacebookButton();
                            }
                        }
                    });
        } else {
            useFacebook = false;
            renderFacebookButton();
        }
    }

    private void renderFacebookButton() {
        facebookCheck.setSelected(useFacebook);
    }

    private void toggleTwitter() {
        if (!useTwitter) {
            getTwitterAccess();
        } else {
            useTwitter = false;
            renderTwitterButton();
        }
    }

    private void getTwitterAccess() {
        // An existing Twitter authorisation skips the login screen; otherwise its result comes
        // back through onActivityResult with request code 2006.
        if (AppSettings.getInstance().currentUser.hasTwitterAuth) {
            onTwitterConnected();
        } else {
            Intent intent = new Intent(this, TwitterLoginActivity.class);
            startActivityForResult(intent, 2006);
        }
    }

    private void onTwitterResult(int resultCode, Intent data) {
        // Result code 1000 turns Twitter sharing on, 10001 shows the message extra, 10002 does
        // nothing, and any other code shows "Network error.".
        if (resultCode == 1000) {
            onTwitterConnected();
        } else if (resultCode == 10001) {
            String message = data.getStringExtra("message");
            onTwitterConnectingFailed(message);
        } else if (resultCode == 10002) {
            onTwitterConnectingCanceled();
        } else {
            String message = "Network error.";
            onTwitterConnectingFailed(message);
        }
    }

    private void onTwitterConnected() {
        useTwitter = true;
        renderTwitterButton();
    }

    private void onTwitterConnectingFailed(String message) {
        AlertUtil.show("Error", message);
    }

    private void onTwitterConnectingCanceled() {
    }

    private void renderTwitterButton() {
        twitterCheck.setSelected(useTwitter);
    }

    /**
     * Once the user grants the camera, onPermissionsGranted builds the preview.
     */
    private void requestPermissions() {
        // INTERNET is granted at install time, so only camera and mic can trigger the runtime
        // prompt.
        String[] perms =
                {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            initPublisherAndPreview();
        } else {
            EasyPermissions.requestPermissions(this,
                    "Pellevik needs access to your camera and mic to start live streaming",
                    RC_VIDEO_APP_PERM, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
        // calls.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The preview is built only once both camera and mic permissions are held.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)) {
            initPublisherAndPreview();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog; after an ordinary denial the start
        // or camera buttons ask again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setTitle(getString(R.string.title_settings_dialog))
                    .setRationale(getString(R.string.rationale_ask_again))
                    .setPositiveButton("Settings")
                    .setNegativeButton("Cancel")
                    .setRequestCode(RC_SETTINGS_SCREEN_PERM)
                    .build()
                    .show();
        }
    }
}
