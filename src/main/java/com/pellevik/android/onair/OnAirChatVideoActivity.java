package com.pellevik.android.onair;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.NestedScrollView;

import com.appyvet.materialrangebar.RangeBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseActivity;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.rollbar.Rollbar;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.onair.model.ActiveBroadcast;
import com.pellevik.android.onair.model.ActiveFan;
import com.pellevik.android.onair.model.EventCreateTokenResponse;
import com.pellevik.android.onair.model.EventSignalData;
import com.pellevik.android.onair.model.EventStreamData;
import com.pellevik.android.onair.model.EventUserType;
import com.pellevik.android.onair.model.OnAirEvent;
import com.pellevik.android.premium.CheckResponse;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.superchat.comment.Comment;
import com.pellevik.android.superchat.comment.MetaData4Comment;
import com.pellevik.android.superchat.comment.RequestCreateComment;
import com.pellevik.android.superchat.comment.Sender;
import com.pellevik.android.superchat.comment.SimpleMetaData;
import com.pellevik.android.superchat.product.BalanceResponse;
import com.pellevik.android.superchat.product.BusinessProduct;
import com.pellevik.android.superchat.product.BusinessProductsResponse;
import com.pellevik.android.superchat.product.MetaData4Product;
import com.pellevik.android.superchat.product.OrderResponse;
import com.pellevik.android.superchat.product.RequestCreateBusinessOrder;
import com.pellevik.android.superchat.product.RequestFulfillOrder;
import com.pellevik.android.utils.DensityUtil;
import com.pellevik.android.view.ButtonFrameLayout;
import com.pellevik.android.view.InnerProgressBar;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.api.PellevikApi;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.CreateEventLogBody;
import com.pellevik.android.webservice.model.OnAirEventResponse;
import com.pellevik.android.webservice.model.UserIdBody;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.OpentokError.ErrorCode;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.adapter.rxjava.HttpException;

import rx.Completable;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Both OpenTok sessions register this activity as their signal and reconnection listener, so
 * onSignalReceived, onReconnecting and onReconnected serve the stage and the backstage session
 * alike; as a PNService listener it also receives onEventUpdate for the event's comment channel.
 */
public class OnAirChatVideoActivity extends BaseActivity implements
        Session.SignalListener, Session.ReconnectionListener, PNService.OnPubnubListener {

    /**
     * Active-fan count at which a viewer is kept out of the interactive session: connectToPresence
     * admits only when count < limit, so 999 listed fans still admit the viewer and 1000 send them
     * to the HLS fallback or the user-limit notice.
     */
    private static final int DEFAULT_INTERACTIVE_LIMIT = 1000;
    /**
     * Intent extra keys written by the actionView factories and read back in onCreate; only the
     * overload that takes a channel id writes EXTRA_CHANNEL_ID, and its presence decides whether
     * the channel's events are fetched first.
     */
    private static final String EXTRA_EVENT_ID = "extra_event_id";
    private static final String EXTRA_CHANNEL_ID = "extra_channel_id";
    private static final String EXTRA_EVENT_NAME = "extra_event_name";
    private static final String EXTRA_EVENT_SUPPORT_SUPER_CHAT = "extra_event_support_super_chat";
    private static final String EXTRA_EVENT_CLOSED = "extra_event_closed";
    private static final String EXTRA_EVENT_PRICE = "extra_event_price";
    /**
     * Timber tag used by the chat, super chat, payment and ordering logs so they can be filtered
     * together.
     */
    private static final String TAG_ONAIR_EVENT = "fan activity with rx1";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAM_AUDIO = 200;
    /**
     * Delay in milliseconds before freezeVoting sets ableToVote back to true.
     */
    private static final long FREEZE_VOTING_INTERVAL = 500;

    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0] as audio and
     * grantResults[1] as camera, and both must be granted before the user can get in line.
     */
    private static final String[] PERMISSIONS =
            { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
    /**
     * Static, so the value outlives this activity: once the tips dialog has shown, later instances
     * in the same process skip it even when the "don't show again" setting was never chosen.
     */
    private static boolean hasShownTips = false;

    /**
     * Null until loadEvent delivers the event; observeEventLoading filters on this field, and most
     * event-dependent methods assume it is set.
     */
    private OnAirEvent event;
    /**
     * API key shared by both sessions; it and the four token and session id fields below are all
     * filled together by createFanToken before auth runs.
     */
    private String mApiKey;
    /**
     * Token and session id for the stage session that sessionConnect opens.
     */
    private String mToken;
    private String mSessionId;
    /**
     * Token and session id for the backstage session; getInline does nothing beyond showing the
     * in-line UI while mBackstageSessionId is still null.
     */
    private String mBackstageToken;
    private String mBackstageSessionId;
    private SimpleExoPlayerView mVideoView;
    private View mVideoViewLayout;
    private ProgressBar mVideoViewProgressBar;
    /**
     * Created only when null and set back to null when dismissed, so at most one reconnecting
     * dialog exists at a time.
     */
    private ProgressDialog mReconnectionsDialog;
    private ChatComposer messageComposer;
    private NestedScrollView chatScrollView;
    private EventChatView chatView;
    private ImageView getInLineView;
    private ImageView chatQuit;
    private TextView fireballButton;
    private TextView sleepButton;
    private SimpleDraweeView eventImage;
    private View eventImageContainer;
    private View videoIndicator;
    private Toolbar toolbar;
    private MenuItem leaveMenuItem;
    private RelativeLayout mStatusBar;
    /**
     * Shows status texts and typed banners inside mStatusBar; built in onCreate only after
     * initView has bound mStatusBar.
     */
    private Notification mNotification;
    private LinearLayout onAirChatContainer;
    private LinearLayout subscribeLinearLayout;
    private EventPublisherView fanPublisherView;
    private EventSubscriberView hostSubscriberView;
    private EventSubscriberView celebritySubscriberView;
    private EventSubscriberView fanSubscriberView;
    private EventSubscriberView fanSubscriberBottomBannerView;
    private View subscriberViews;
    private View iconVideo;
    private TextView titleText;
    private TextView descriptionText;
    private SimpleDraweeView topAdImage;
    private ImageView chatSenderAvatar;
    private TextView chatUserName;
    private TextView chatTickerTime;
    private TextView chatTextLimit;
    private TextView chatChooseHeaderCoins;
    private TextView chatChooseCoinsTitle;
    private EditText chatCreateSuperInput;
    private TextView chatBuyAndSend;
    private LinearLayout chatCreateSuperHeader;
    private FrameLayout createSuperChatLayout;
    LinearLayout superChatBar;
    LinearLayout processCoinContainer;
    FrameLayout superChatShow;
    private LinearLayout showLayout;
    LinearLayout showChatHeader;
    ImageView showChatAvatar;
    TextView showChatUserName;
    TextView showChatCoins;
    TextView showChatComment;

    private View eventInfoView;
    private View dividerView;
    /**
     * Built lazily by showGoLiveView and reused; hideGoLiveView dismisses it without discarding
     * it.
     */
    private AlertDialog goLiveDialog;
    /**
     * Defaults to true when the extra is missing, which makes auth take the closed-event path that
     * only watches like and dislike counts.
     */
    private boolean mEventClosed;

    //getting in line
    private ActiveFan activeFan;
    /**
     * Points at the path built in createFanRecord; it is assigned in the same step as activeFan,
     * which is why leaveLine checks only activeFan before writing through it.
     */
    private DatabaseReference activeFanRef;
    private FirebaseDatabase database;
    /**
     * Listener on the event's status node; checkEventStatus removes any previous one before adding
     * a new one, and onDestroy removes the last one.
     */
    private DatabaseReference eventStatusRef;
    private ValueEventListener eventStatusListener;
    /** Removes each value listener that listen added; onDestroy runs them. */
    private final List<Runnable> listenerRemovals = new ArrayList<>();
    /**
     * Stored with a "Bearer " prefix once createToken succeeds; until then the fireball and sleep
     * buttons return right after logging analytics.
     */
    private String authToken; // token to retrieve ot-token, api key, and session
    private boolean supportSuperChat;
    /**
     * Price in coins to get in line; 0 makes the line free, while a positive value routes through
     * the order and balance checks in checkGetInLine and the fulfil call in connectWithOnstage.
     */
    private int eventPrice;
    /**
     * Whether the user stands in the fan line; onStart reads it from AppSettings.inlineEvents and
     * onDestroy writes it back, so a reopened screen can offer to join again.
     */
    private boolean isUserInQueue;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthStateListener;
    /**
     * Built with bandwidthMeter as its transfer listener, so the adaptive track selection in
     * initPlayerIfNeeded sees bandwidth measured on the same downloads.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Created once by initPlayerIfNeeded and released and nulled by releasePlayer; a null player
     * means nothing is playing.
     */
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private String eventId;
    private String eventName;
    /**
     * Live HLS URL taken from the broadcast record; replayVideo prefers it over event.archiveUrl,
     * and the HLS listener nulls it when the broadcast ends.
     */
    private String mBroadcastUrl;
    private BandwidthMeter bandwidthMeter;
    private Handler mainHandler;
    private android.app.AlertDialog tips;
    /**
     * Renderer of the backstage publisher; snapshot saving is switched on after the backstage
     * stream is created and off again once updateFanRecord has stored a snapshot.
     */
    private CustomVideoRenderer mCustomVideoRenderer;

    /**
     * Each session is created only while its field is null and nulled again on disconnect, so a
     * non-null field means a session is live or connecting.
     */
    private Session mBackstageSession;
    private Session mSession;
    private Publisher mPublisher;
    /**
     * Producer connection and stream seen in the backstage session; the connection is what
     * sendWarningSignal needs, the stream is what subscribeProducer subscribes to for a private
     * call.
     */
    private Connection mProducerConnection;
    private Stream mProducerStream;
    private Subscriber mSubscriberProducer;

    /**
     * Stage streams, one per role; onStreamReceived keeps only the first stream of each role, and
     * a later one is ignored until onStreamDropped clears the slot.
     */
    private Stream mCelebrityStream;
    private Stream mFanStream;
    private Stream mHostStream;
    private Subscriber mSubscriberHost;
    private Subscriber mSubscriberFan;
    private Subscriber mSubscriberCelebrity;
    /**
     * Producer stream on the stage session, subscribed only during an on-stage private call.
     */
    private Stream mProducerStreamOnstage;
    private Subscriber mSubscriberProducerOnstage;
    /**
     * True while the on-stage fan's video is off, so updateViewsWidth shows the avatar instead of
     * the publisher.
     */
    private boolean mAudioOnlyFan;

    /**
     * Choice from the go-live dialog: index 0 keeps video on, index 1 makes the user audio only.
     */
    private boolean mUserVideoEnable = true;
    private boolean mTestingOnStage = false;
    /**
     * Set true only two seconds after publishOnStage publishes, and reset by leaveLine,
     * disconnectFromOnstage, restartOpentokObjects and the stage session's onDisconnected.
     */
    private boolean mUserIsOnstage;
    /**
     * Remembers the mute state so subscribers created later start without audio while a private
     * call is running.
     */
    private boolean mOnstageMuted = false;
    /**
     * Keeps the connection-lost notice from repeating when several connection errors arrive before
     * a session connects again.
     */
    private boolean mConnectionError = false;
    /**
     * True once replayVideo has started a stream; the HLS listener uses it to tell whether to
     * start or to end playback.
     */
    private boolean mHls = false;
    /**
     * True between the joinBackstage signal and leaving backstage; the producer monitor only
     * resets the fan while this is set.
     */
    private boolean mOnBackstage = false;
    /**
     * Cleared by freezeVoting and set again after FREEZE_VOTING_INTERVAL or on a timer error.
     */
    private boolean ableToVote = true;
    /**
     * Emits the event once loadEvent has it; observeEventLoading waits on this subject when the
     * event is not loaded yet.
     */
    private final PublishSubject<OnAirEvent> eventSubject = PublishSubject.create();

    /**
     * Super chat products in the order the server returned them; a range bar index is used as a
     * position into this list.
     */
    private List<BusinessProduct> businessProductList = new ArrayList<>();
    /**
     * Values of the selected product, copied by setCreateSuperChatProperties and used by the
     * counter, the text watcher, the colors and the order request.
     */
    private String businessProductId;
    int coins;
    private int tickerSeconds;
    private int maxMsgLen;
    private MaxLengthWatcher maxLengthWatcher;
    private String contentBGColor;
    private String headerBGColor;
    private String textColor;
    private String nameTextColor;
    private String headerTextColor;
    /**
     * One color per range bar tick, rebuilt on every selection.
     */
    private ArrayList<Integer> tickColors = new ArrayList<>();
    /**
     * Main-thread handler that runs the super chat progress loop below.
     */
    Handler handler = new Handler();
    /**
     * Every two seconds walks the running super chats in processCoinContainer, shrinks each bar to
     * its remaining share of time and removes the expired ones.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a run before initCreateSuperChatUI has bound the container.
            if(processCoinContainer != null) {
                int childCount = processCoinContainer.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        View childAt = processCoinContainer.getChildAt(i);
                        if (childAt instanceof ButtonFrameLayout) {
                            ButtonFrameLayout processView = (ButtonFrameLayout) childAt;
                            MetaData4Comment meta_data4Comment = processView.getComment().getMeta_data();

                            // Seconds since the epoch, the same unit as expired_time and as
                            // sent_time elsewhere in this class.
                            long now = System.currentTimeMillis() / 1000;
                            long expired_time = meta_data4Comment.getExpired_time();
                            long totalTime = meta_data4Comment.getTicker_seconds();
                            long remainTime = expired_time - now;

                            // An expired super chat is removed; when the last one goes the bar and
                            // the expanded view are hidden as well.
                            if (remainTime <= 0) {
                                processCoinContainer.removeViewAt(i);
                                int childC = processCoinContainer.getChildCount();
                                if (childC == 0) {
                                    //consume view removed
                                    superChatBar.setVisibility(View.GONE);
                                    superChatShow.setVisibility(View.GONE);
                                }
                            } else {

                                // Fraction of time still left: expired_time 1000, now 970 and
                                // ticker 60 give remainTime 30 and a bar length of 0.5.
                                processView.setProcessLength((double) remainTime / totalTime);
                            }
                        }
                    }
                }
            }
            // The runnable posts itself again, so the loop keeps running every two seconds until
            // its callbacks are removed from handler.
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Holds the Rx subscriptions whose results touch this activity; onDestroy clears it so none of
     * them calls back into a destroyed screen.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Builds the intent without a channel id, so onCreate loads the event directly.
     */
    public static Intent actionView(Context context, String id, String name, boolean eventClosed, boolean supportSuperChat, int price) {
        return new Intent(context, OnAirChatVideoActivity.class)
                .putExtra(EXTRA_EVENT_ID, id).putExtra(EXTRA_EVENT_NAME, name)
                .putExtra(EXTRA_EVENT_CLOSED, eventClosed)
                .putExtra(EXTRA_EVENT_PRICE, price)
                .putExtra(EXTRA_EVENT_SUPPORT_SUPER_CHAT, supportSuperChat);
    }

    /**
     * Builds the intent with a channel id, which makes onCreate fetch the channel's events before
     * loading this event.
     */
    public static Intent actionView(Context context, String eventId, String name, boolean eventClosed, String channelId, boolean supportSuperChat, int price) {
        return new Intent(context, OnAirChatVideoActivity.class)
                .putExtra(EXTRA_EVENT_ID, eventId).putExtra(EXTRA_CHANNEL_ID, channelId).putExtra(EXTRA_EVENT_NAME, name)
                .putExtra(EXTRA_EVENT_CLOSED, eventClosed)
                .putExtra(EXTRA_EVENT_PRICE, price)
                .putExtra(EXTRA_EVENT_SUPPORT_SUPER_CHAT, supportSuperChat);
    }

    /**
     * Shared parser for connection data and signal payloads from both sessions.
     */
    private final Gson gson = new Gson();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the event screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_on_air_chat_video);

        // Each extra has a default: closed true, price 0, super chat off, and null id and name.
        mEventClosed = getIntent().getBooleanExtra(EXTRA_EVENT_CLOSED, true);
        eventPrice = getIntent().getIntExtra(EXTRA_EVENT_PRICE, 0);
        supportSuperChat = getIntent().getBooleanExtra(EXTRA_EVENT_SUPPORT_SUPER_CHAT, false);
        eventId = getIntent().getStringExtra(EXTRA_EVENT_ID);
        eventName = getIntent().getStringExtra(EXTRA_EVENT_NAME);

        DebugUtil.log("eventId:" + eventId + " ,eventName:" +eventName+" ,mEventClosed"+ mEventClosed);

        // initView runs before initCreateSuperChatUI because both bind views that later callbacks
        // use; layout sizing there uses enableBottomBanner while it is still false.
        initView();
        initCreateSuperChatUI();

        // The auth state listener only logs; the sign-in that the rest of the flow waits for
        // happens in auth.
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    DebugUtil.log("onAuthStateChanged:signed_in:" + firebaseUser.getUid());
                } else {
                    DebugUtil.log("onAuthStateChanged:signed_out:");
                }
            }
        };
        firebaseAuth.addAuthStateListener(firebaseAuthStateListener);

        database = FirebaseDatabase.getInstance();
        // Matches database.goOffline in onDestroy.
        database.goOnline();

        mAudioOnlyFan = false;
        mNotification = new Notification(this, mStatusBar);

        mainHandler = new Handler();
        bandwidthMeter = new DefaultBandwidthMeter();
        // The user agent string identifies this app to the media server.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this,
                "PellevikAndroid"), (TransferListener) bandwidthMeter);

        // The tips show only when the user has not opted out, they have not shown yet in this
        // process and the event is open.
        if (!AppSettings.getInstance().dontShowEventTips && !hasShownTips && !mEventClosed) {
            showTutorialsDialog();
        }

        // With a channel id the channel's events load first and their success starts the event
        // load; without one the event loads at once.
        final String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        if (!TextUtils.isEmpty(channelId)) {
            fetchChannelEvents(channelId);
        } else {
            observeEventLoading();
            loadEvent();
        }

        // Comment notices for this event arrive on this channel in onEventUpdate; onDestroy
        // unsubscribes the same channel name.
        PNService.getInstance().subscribe("comments_channel_" + eventId);
        PNService.getInstance().addPNServiceListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores queue membership that an earlier visit saved in onDestroy; the stage session's
        // onConnected uses it to offer joining again.
        isUserInQueue = AppSettings.getInstance().inlineEvents.contains(eventId);
        Analytics.startSubscribeToBroadcast();
    }

    @Override
    protected void onResume() {
        // Forwards the lifecycle to both sessions and the custom renderer when they exist.
        super.onResume();
        if (mSession != null) {
            mSession.onResume();
        }
        if (mBackstageSession != null) {
            mBackstageSession.onResume();
        }
        if (mCustomVideoRenderer != null) {
            mCustomVideoRenderer.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume for the sessions and the renderer.
        super.onPause();
        if (mSession != null) {
            mSession.onPause();
        }
        if (mBackstageSession != null) {
            mBackstageSession.onPause();
        }
        if (mCustomVideoRenderer != null) {
            mCustomVideoRenderer.onPause();
        }

        // Dismisses the reconnecting and go-live dialogs so neither stays on screen while the
        // activity is paused.
        dismissReconnectingDialog();
        hideGoLiveView();
    }

    /**
     * Merges the subject with the value of event at subscribe time, so createToken starts whether
     * the event arrived before or after this call; the filter checks the field, so a null snapshot
     * is dropped, and take(1) makes sure the token chain starts once.
     */
    private void observeEventLoading() {
        Subscription subscription = Observable
                .merge(eventSubject.asObservable(), Observable.just(event))
                .filter(event -> this.event != null)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        event -> createToken(this.event.fanUrl),
                        e -> DebugUtil.logError(e)
                );
        compositeSubscription.add(subscription);
    }

    /**
     * Only acts while on stage: an audio-only fan gets the avatar in the fan slot, otherwise the
     * publisher preview is shown.
     */
    private void updateViewsWidth() {
        if (mUserIsOnstage) {
            if (mAudioOnlyFan) {
                fanSubscriberView.displayAvatar(true);
            } else {
                fanPublisherView.showPublisher(mPublisher);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in a set order: stage exit and leaveLine use the sessions and the fan
        // record before restartOpentokObjects nulls them and before the database goes offline.
        super.onDestroy();
        PNService.getInstance().unSubscribe("comments_channel_" + eventId);
        PNService.getInstance().removePNServiceListener(this);
        Analytics.endSubscribeToBroadcast(eventName);

        // disconnectFromOnstage unpublishes through mSession, so it must run while the session
        // still exists.
        if (mPublisher != null && mUserIsOnstage) {
            disconnectFromOnstage();
        }

        mHls = false;

        // Writes the default fan record while the database connection is still online.
        leaveLine();

        // The status listener is held outside listenerRemovals, so it is removed here on its own.
        if (eventStatusRef != null && eventStatusListener != null) {
            eventStatusRef.removeEventListener(eventStatusListener);
        }
        // Removes every listener added through listen, then empties the list.
        for (Runnable removal : listenerRemovals) {
            removal.run();
        }
        listenerRemovals.clear();
        // After goOffline the saved fan record path is cleared, since the record is no longer
        // maintained by this screen.
        if (database != null) {
            database.goOffline();
            //clear the stored path of the fan record
            AppSettings settings = AppSettings.getInstance();
            settings.eventDbRefPath = null;
            settings.saveSettings();
        }

        // clear, not unsubscribe, keeps the container usable while ending every pending request.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.clear();
        }
        if (firebaseAuthStateListener != null) {
            firebaseAuth.removeAuthStateListener(firebaseAuthStateListener);
        }
        // releasePlayer reads event.archiveUrl, which is safe because a player exists only after
        // replayVideo has read the event.
        releasePlayer();

        // Saves queue membership: a user still in line keeps the event id in the persisted set,
        // anyone else has it removed.
        final Set<String> inlineEvents = AppSettings.getInstance().inlineEvents;
        if (isUserInQueue) {
            if (!inlineEvents.contains(eventId)) {
                inlineEvents.add(eventId);
            }
        } else {
            inlineEvents.remove(eventId);
        }
        AppSettings.getInstance().saveSettings();

        hideGetInMenu();
        // Disconnects both sessions and drops every publisher, subscriber and stream reference.
        restartOpentokObjects();

        if (tips != null && tips.isShowing()) {
            tips.dismiss();
        }
    }

    /**
     * Sizes the video area to the screen width at 16:9: a 1080 px wide screen gives 1080 * 720 /
     * 1280 = 607 px of height.
     */
    private void applyEnableBottomBannerPORTRAIT() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int deviceWidth = wm.getDefaultDisplay().getWidth();
        int videoWidth = deviceWidth;
        // Integer math truncates, so 607.5 becomes 607.
        int videoHeight = videoWidth * 720 / 1280;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(videoWidth, videoHeight);

        // The event image, the subscriber views and the video player share one size so switching
        // between them keeps the layout steady.
        eventImageContainer.setLayoutParams(layoutParams);
        subscriberViews.setLayoutParams(layoutParams);
        mVideoViewLayout.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams params = subscribeLinearLayout.getLayoutParams();
        params.width = videoWidth;
        // With the bottom banner the subscriber row loses 110/720 of the height: 607 - 607 * 110 /
        // 720 = 607 - 92 = 515 px, leaving that strip of the video area outside
        // subscribeLinearLayout.
        if (enableBottomBanner) {
            params.height = videoHeight - videoHeight * 110 / 720;
        } else {
            params.height = videoHeight;
        }
        subscribeLinearLayout.setLayoutParams(params);
    }

    /**
     * Landscape sizing: with the bottom banner the video keeps 16:9 inside the screen below the
     * status bar on a black background, without it every video view fills its parent.
     */
    private void applyEnableBottomBannerLANDSCAPE() {
        //reset currentLayout
        onAirChatContainer.setBackgroundColor(getResources().getColor(R.color.white));

        if (enableBottomBanner) {

            onAirChatContainer.setBackgroundColor(getResources().getColor(R.color.black));
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            int deviceWidth = wm.getDefaultDisplay().getWidth();
            int deviceHeight = wm.getDefaultDisplay().getHeight();
            int statusBarHeight = 0;
            // The status bar height comes from the platform dimension resource; when the resource
            // is missing the height stays 0.
            int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
            }

            //fit the video to the screen width first
            int videoWidth = deviceWidth;
            int videoHeight = videoWidth * 720 / 1280;

            // On a 1920 x 1080 screen with a 63 px status bar the width fit gives 1080 px of
            // height, more than 1017, so the video becomes 1017 px high and 1017 * 1280 / 720 =
            // 1808 px wide.
            if (videoHeight > (deviceHeight - statusBarHeight)) {
                //too tall: fit the video to the screen height instead
                videoHeight = deviceHeight-statusBarHeight;
                videoWidth = videoHeight * 1280 / 720;
            }

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(videoWidth, videoHeight);

            eventImageContainer.setLayoutParams(layoutParams);
            subscriberViews.setLayoutParams(layoutParams);
            mVideoViewLayout.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams params = subscribeLinearLayout.getLayoutParams();
            params.width = videoWidth;
            if (enableBottomBanner) {
                params.height = videoHeight - videoHeight * 110 / 720;
            } else {
                params.height = videoHeight;
            }
            subscribeLinearLayout.setLayoutParams(params);

        }
        //no bottom banner: restore the full size layout
        else {
            // Without the banner every video view goes back to MATCH_PARENT in both directions.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            eventImageContainer.setLayoutParams(layoutParams);
            subscriberViews.setLayoutParams(layoutParams);
            mVideoViewLayout.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams params = subscribeLinearLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            subscribeLinearLayout.setLayoutParams(params);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventInfoView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            messageComposer.setVisibility(View.GONE);
            topAdImage.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            applyEnableBottomBannerLANDSCAPE();
        } else {
            onAirChatContainer.setBackgroundColor(getResources().getColor(R.color.white));
            eventInfoView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            messageComposer.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            // Before the event loads the top ad stays visible; it is hidden only when a loaded
            // event has no top ad image.
            if (event != null && event.topAdImage == null) {
                topAdImage.setVisibility(View.GONE);
            } else {
                topAdImage.setVisibility(View.VISIBLE);
            }
            applyEnableBottomBannerPORTRAIT();
        }
    }

    /**
     * Binds the main views and sets up the toolbar, the get-in-line button and the orientation
     * layout; it runs before the event exists, so titles and images are filled later by
     * renderEvent.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.title);

        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        // The toolbar back arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Needs toolbar to be bound first, since it inflates the menu into it.
        initGetInLineMenu();

        AssetManager am = getAssets();
        // The title font is loaded from the app's assets.
        final Typeface tfm = Typeface.createFromAsset(am, "fonts/Vitesse-Medium.otf");
        titleText.setTypeface(tfm);
        titleText.setText(eventName);

        topAdImage = findViewById(R.id.top_ad_image);
        onAirChatContainer = (LinearLayout) findViewById(R.id.on_air_chat_container);
        subscribeLinearLayout = (LinearLayout) findViewById(R.id.subscriber_linear_layout);
        fanPublisherView = (EventPublisherView) findViewById(R.id.fan_publisher_view);
        hostSubscriberView = (EventSubscriberView) findViewById(R.id.host_subscriber_view);
        celebritySubscriberView = (EventSubscriberView) findViewById(R.id.celebrity_subscriber_view);
        fanSubscriberView = (EventSubscriberView) findViewById(R.id.fan_subscriber_view);
        fanSubscriberBottomBannerView = (EventSubscriberView) findViewById(R.id.fan_subscriber_bottom_banner_view);
        mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
        mVideoViewLayout = findViewById(R.id.videoViewLayout);
        mVideoView = (SimpleExoPlayerView) findViewById(R.id.videoView);
        mVideoViewProgressBar = (ProgressBar) findViewById(R.id.videoViewProgressBar);

        messageComposer = (ChatComposer) findViewById(R.id.chat_composer);
        chatScrollView = (NestedScrollView) findViewById(R.id.chat_nested_scroll_view);
        chatView = (EventChatView) findViewById(R.id.messages_list);
        eventImageContainer = findViewById(R.id.event_image_layout);
        eventImage = (SimpleDraweeView) findViewById(R.id.event_image);
        videoIndicator = findViewById(R.id.video_indicator);
        subscriberViews = findViewById(R.id.subscriber_views);
        iconVideo = findViewById(R.id.icon_video);

        descriptionText = (TextView) findViewById(R.id.event_description);
        fireballButton = (TextView) findViewById(R.id.throw_fireball);
        sleepButton = (TextView) findViewById(R.id.throw_sleep);

        eventInfoView = findViewById(R.id.event_info_layout);
        dividerView = findViewById(R.id.divider);

        // Same split as onConfigurationChanged, except that in portrait the top ad is shown here
        // and hidden later by renderEvent when the event has none.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventInfoView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            messageComposer.setVisibility(View.GONE);
            topAdImage.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            applyEnableBottomBannerLANDSCAPE();
        } else {
            onAirChatContainer.setBackgroundColor(getResources().getColor(R.color.white));
            eventInfoView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            messageComposer.setVisibility(View.VISIBLE);
            topAdImage.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            applyEnableBottomBannerPORTRAIT();
        }

        // Reaching the top of the chat, scrollY 0 or less, loads older comments; the child check
        // returns early while the scroll view has no content.
        chatScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            View contentView = v.getChildAt(v.getChildCount() - 1);
            if (contentView == null) {
                return;
            }

            int contentHeight = contentView.getMeasuredHeight();
            int viewHeight = v.getMeasuredHeight();
            if (scrollY <= 0) {
                //load more
                loadHistoryMessages();
            }
        });
    }

    /**
     * Loads the events of the channel first, then the event itself.
     */
    public void fetchChannelEvents(String channelId) {
        // The returned list is not used; success only starts the event load, and on failure the
        // event never loads and the error message is shown in a toast.
        Subscription subscription = OnAirEventsManager.getInstance(this).getEventsByChannelid(channelId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<OnAirEvent>>() {
                    @Override
                    public void call(List<OnAirEvent> onAirEvents) {
                        observeEventLoading();
                        loadEvent();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast(throwable.getMessage());
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Fetches the event by id and, on the main thread, stores it, fills the UI, starts the chat
     * and top message and only then emits it, so the token chain runs after the views are ready.
     */
    private void loadEvent() {
        Subscription subscription = OnAirEventsManager.getInstance(getApplicationContext())
                .getEvent(eventId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OnAirEvent>() {
                    @Override
                    public void call(OnAirEvent onAirEvent) {
                        DebugUtil.log("loadEvent completed");
                        event = onAirEvent;
                        renderEvent();
                        initChat();
                        initTopMessage();
                        eventSubject.onNext(event);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Load failures are only logged, which leaves event null and the token
                        // chain waiting.
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Fills the title, the top ad, the start image and the description, and wires the like and
     * dislike buttons; a closed event also gets the closed layout.
     */
    private void renderEvent() {
        titleText.setText(event.name);
        if (event.topAdImage == null) {
            topAdImage.setVisibility(View.GONE);
        } else {
            // Progressive rendering lets the ad image show while it is still loading.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(event.topAdImage))
                    .setProgressiveRenderingEnabled(true)
                    .build();

            // Once the final ad image is set its size is used to fix the view's aspect ratio.
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    if (imageInfo != null) {
                        updateTopImageViewSize(imageInfo);
                    }
                }
            };

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setImageRequest(request)
                    .setOldController(topAdImage.getController())
                    .build();
            topAdImage.setController(controller);
        }

        eventImage.setImageURI(event.startImage);
        descriptionText.setText(event.description);
        if (event.status == OnAirEventStatus.CLOSED) {
            initClosedEventUI();
        }

        // Each tap logs analytics first, then posts a like for the current user only once
        // createToken has set authToken.
        fireballButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.fireballPressed();
                if (authToken == null) {
                    return;
                }

                String url = "https://opentokapi-prod.pellevik.com/api/event/like/" + eventId;
                String userId = AppSettings.getInstance().currentUser.user.userId;
                UserIdBody body = new UserIdBody(userId);
                PellevikApi api = UserOperations.getInstance().api();
                Subscription subscription = api.throwFireball(url, authToken, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<OnAirEventResponse>() {
                            @Override
                            public void call(OnAirEventResponse response) {
                                DebugUtil.log("successfully throw a fireball");
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logError(throwable);
                                // HTTP 409 marks a vote the user has already cast, shown as the
                                // repeat-vote notice; other errors are only logged.
                                boolean repeatVote = (throwable instanceof HttpException)
                                        && ((HttpException) throwable).code() == 409;
                                if (repeatVote) {
                                    mNotification.show(R.string.repeat_vote);
                                }
                            }
                        });
                compositeSubscription.add(subscription);
            }
        });

        // Same flow as the fireball, posting a dislike; every error, a 409 included, is only
        // logged.
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.yawnPressed();
                if (authToken == null) {
                    return;
                }

                String url = "https://opentokapi-prod.pellevik.com/api/event/dislike/" + eventId;
                String userId = AppSettings.getInstance().currentUser.user.userId;
                UserIdBody body = new UserIdBody(userId);
                PellevikApi api = UserOperations.getInstance().api();
                Subscription subscription = api.throwSleep(url, authToken, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<OnAirEventResponse>() {
                            @Override
                            public void call(OnAirEventResponse response) {
                                DebugUtil.log("successfully throw a sleep");
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logError(throwable);
                            }
                        });
                compositeSubscription.add(subscription);
            }
        });
    }

    /**
     * Blocks voting for FREEZE_VOTING_INTERVAL on the computation scheduler; the flag comes back
     * on the main thread after success and after an error alike, so a failed timer cannot leave
     * voting off.
     */
    private void freezeVoting() {
        ableToVote = false;
        Completable.timer(FREEZE_VOTING_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        ableToVote = true;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        ableToVote = true;
                    }
                });
    }

    /**
     * The chat channel is the event id; the composer sends plain comments, and its coin button
     * opens the super chat creator with the text typed so far.
     */
    private void initChat() {
        String channelId = event.id;
        messageComposer.initialize();
        messageComposer.setActionListener(text -> sendMessage(text));

        messageComposer.getSendButtonCoin().setOnClickListener(view -> {

            String trim = messageComposer.getText();
            initCreateSuperChat(trim);
        });
        messageComposer.hideButtonCoin();

        // Failed messages in the list call back into messageErrorTapped.
        chatView.init(channelId, this::messageErrorTapped);
        loadMessages(channelId);
    }

    /**
     * An image top message wins over a text one, and a text one appears only with showTopMessage
     * set; either view opens topMessageUrl in the web view when tapped.
     */
    private void initTopMessage() {
        if (event == null) {
            return;
        }

        View v = null;
        if (!TextUtils.isEmpty(event.topMessageImage)) {
            v = findViewById(R.id.topm_iv);
            Glide.with(this).load(event.topMessageImage).into((ImageView) v);
        } else if (!TextUtils.isEmpty(event.topMessage) && event.showTopMessage) {
            v = findViewById(R.id.topm_tv);
            ((TextView) v).setText(event.topMessage);
            findViewById(R.id.top_message_divider).setVisibility(View.VISIBLE);
        }

        // Neither kind of top message applies, so both views stay hidden.
        if (v == null) {
            return;
        }

        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebViewActivity.show(v.getContext(), event.topMessageUrl);
            }
        });
    }


    /**
     * Signs in anonymously so the database paths below have a user; createFanRecord reads that
     * user's uid, so nothing that writes the fan record may run before this completes.
     */
    private void auth() {
        firebaseAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Closed events only watch the counters; open events go on to the presence
                    // check.
                    if (mEventClosed) {
                        connectToLikeAndDislike();
                    } else {
                        connectToPresence();
                    }
                } else {
                    DebugUtil.logError("signInAnonymously", task.getException());
                }
            }
        });
    }

    /**
     * Called from the stage session's onConnected, which can fire again after a reconnect, so the
     * old listener is removed before the new one is added.
     */
    private void checkEventStatus() {
        final String path = "events/" + eventId + "/status";
        if (eventStatusRef != null && eventStatusListener != null) {
            eventStatusRef.removeEventListener(eventStatusListener);
        }
        eventStatusRef = database.getReference(path);
        eventStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String status = dataSnapshot.getValue(String.class);
                if (status == null) {
                    return;
                }

                // The status is trimmed before comparing with LIVE, so stored text with
                // surrounding spaces still counts; any other value hides the get-in-line button.
                if (status.trim().equals(OnAirEventStatus.LIVE.toString())) {
                    enableGetInLine();
                } else {
                    disableGetInLine();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.logError("DatabaseError", databaseError.toException());
            }
        };
        eventStatusRef.addValueEventListener(eventStatusListener);
    }

    /**
     * Reads the broadcast record once; a missing record returns at once and leaves the viewer with
     * neither the interactive session nor HLS.
     */
    private void connectToPresence() {
        final DatabaseReference reference = database.getReference("activeBroadcasts/"
                + event.adminId + "/" + event.fanUrl);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ActiveBroadcast broadcast = dataSnapshot.getValue(ActiveBroadcast.class);
                if (broadcast == null) {
                    return;
                }

                // The limit is DEFAULT_INTERACTIVE_LIMIT on both paths; a missing activeFans map
                // counts as 0 fans.
                long limit = DEFAULT_INTERACTIVE_LIMIT;
                int count = 0;
                if (broadcast.getActiveFans() != null) {
                    count = broadcast.getActiveFans().size();
                    limit = DEFAULT_INTERACTIVE_LIMIT;
                }
                boolean fitLimit = count < limit;
                // Under the limit: write the fan record first, then watch the producer and the
                // layout flags, then connect the stage session.
                if (fitLimit) {
                    DebugUtil.log("able to join to interactive!");
                    createFanRecord();
                    monitorProducer();
                    observeEnabledFullWidthForMedia();
                    observeEnabledBottomBanner();
                    sessionConnect();
                } else {
                    DebugUtil.log("not able to join to interactive!");
                    //check if hls is enabled
                    if (broadcast.isHlsEnabled()) {
                        //connect to hls
                        final ValueEventListener hlsListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                ActiveBroadcast broadcast = dataSnapshot.getValue(ActiveBroadcast.class);
                                // Ending needs playback on: a missing record, a missing status or
                                // a CLOSED status marks the event closed, drops it from the saved
                                // line, clears the URL and shows the end image after 15 seconds.
                                if (mHls && (broadcast == null || broadcast.getStatus() == null ||
                                        OnAirEventStatus.CLOSED.toString().equals(broadcast.getStatus()))) {
                                    event.status = OnAirEventStatus.CLOSED;
                                    final AppSettings settings = AppSettings.getInstance();

                                    final Set<String> inlineEvents = settings.inlineEvents;
                                    if (inlineEvents.contains(eventId)) {
                                        inlineEvents.remove(eventId);
                                        settings.saveSettings();
                                    }
                                    isUserInQueue = false;

                                    mBroadcastUrl = null;

                                    endReplayVideo();
                                }
                                // Starting needs playback off, a LIVE status and a non-null HLS
                                // URL; without a URL the listener waits for the next update.
                                if (!mHls && broadcast != null && broadcast.getStatus() != null &&
                                        OnAirEventStatus.LIVE.toString().equals(broadcast.getStatus())) {
                                    if (broadcast.getHlsUrl() != null) {
                                        mBroadcastUrl = broadcast.getHlsUrl();
                                        event.status = OnAirEventStatus.LIVE;
                                        replayVideo();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                DebugUtil.log("onCancelled: " + databaseError.getMessage());
                            }
                        };
                        // Continuous, unlike the one-shot read above, and removed in onDestroy
                        // through listen.
                        listen(reference, hlsListener);
                    } else {
                        // Over the limit without HLS the viewer only gets the user-limit notice.
                        mNotification.show(R.string.user_limit);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.logError("DatabaseError", databaseError.toException());
            }
        });

        // Live counters for likes and dislikes, also watched here for open events; a missing value
        // leaves the button text unchanged.
        final String pathOfLike = "events/" + eventId + "/likes";
        DatabaseReference likeReference = database.getReference(pathOfLike);
        listen(likeReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node gives null, which returns early before setText.
                Long likes = dataSnapshot.getValue(long.class);
                if (likes == null) {
                    return;
                }

                if (fireballButton != null) {
                    fireballButton.setText(String.valueOf(likes));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.logError("DatabaseError", databaseError.toException());
            }
        });


        final String pathOfDislike = "events/" + eventId + "/dislikes";
        DatabaseReference dislikeReference = database.getReference(pathOfDislike);
        listen(dislikeReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Long dislikes = dataSnapshot.getValue(long.class);
                if (dislikes == null) {
                    return;
                }

                if (sleepButton != null) {
                    sleepButton.setText(String.valueOf(dislikes));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.logError("DatabaseError", databaseError.toException());
            }
        });
    }

    /** Adds the listener to the reference, to be removed again when this activity is destroyed. */
    private void listen(DatabaseReference reference, ValueEventListener listener) {
        reference.addValueEventListener(listener);
        // The lambda captures this exact reference and listener, so onDestroy removes the same
        // pair; listeners added outside listen need their own removal.
        listenerRemovals.add(() -> reference.removeEventListener(listener));
    }

    /**
     * Used for closed events, where only the two counters stay live.
     */
    private void connectToLikeAndDislike() {
        final String pathOfLike = "events/" + eventId + "/likes";
        DatabaseReference likeReference = database.getReference(pathOfLike);
        listen(likeReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Long likes = dataSnapshot.getValue(long.class);
                if (likes == null) {
                    return;
                }
                if (fireballButton != null) {
                    fireballButton.setText(String.valueOf(likes));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.logError("DatabaseError", databaseError.toException());
            }
        });


        final String pathOfDislike = "events/" + eventId + "/dislikes";
        DatabaseReference dislikeReference = database.getReference(pathOfDislike);
        listen(dislikeReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Long dislikes = dataSnapshot.getValue(long.class);
                if (dislikes == null) {
                    return;
                }

                if (sleepButton != null) {
                    sleepButton.setText(String.valueOf(dislikes));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.logError("DatabaseError", databaseError.toException());
            }
        });
    }

    @Override
    public void onEventUpdate(JsonElement element) {
        Gson gson = new Gson();
        final NewCommentPub newCommentPub = gson.fromJson(element, NewCommentPub.class);
        addMessage(newCommentPub.getMessage_id(), newCommentPub.isSuperchat());
    }

    /**
     * Gson maps the snake_case JSON keys straight onto these fields, and the no-argument
     * constructor is there for it.
     */
    public static class NewCommentPub {
        private String event_name;
        private long message_id;
        private String channel_id;
        private boolean superchat;

        public NewCommentPub(String event_name, long message_id, String channel_id, boolean superchat) {
            this.event_name = event_name;
            this.message_id = message_id;
            this.channel_id = channel_id;
            this.superchat = superchat;
        }

        public NewCommentPub() {
        }

        public String getEvent_name() {
            return event_name;
        }

        public void setEvent_name(String event_name) {
            this.event_name = event_name;
        }

        public long getMessage_id() {
            return message_id;
        }

        public void setMessage_id(long message_id) {
            this.message_id = message_id;
        }

        public String getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(String channel_id) {
            this.channel_id = channel_id;
        }

        public boolean isSuperchat() {
            return superchat;
        }

        public void setSuperchat(boolean superchat) {
            this.superchat = superchat;
        }
    }

    /**
     * The text is trimmed, sent_time is in epoch seconds and the empty SimpleMetaData marks a
     * plain comment; the returned comment is appended and the list scrolls down.
     */
    private void sendMessage(final String message) {
        RequestCreateComment requestCreateComment = new RequestCreateComment();
        requestCreateComment.setText(message.trim());
        requestCreateComment.setChannel_id(eventId);
        User currentUser = AppSettings.getInstance().currentUser.user;
        requestCreateComment.setSender(new Sender(currentUser.userId, currentUser.fullName, currentUser.imageUrl));
        requestCreateComment.setSent_time(System.currentTimeMillis() / 1000);
        requestCreateComment.setMeta_data(new SimpleMetaData());
        String url = genCommentsUrl("/api/v1/comments");
        executeRequest(UserOperations.getInstance().api().createComment(url, genUserToken(), requestCreateComment),
                new BaseObserverBridge<Comment>(true, this) {
                    @Override
                    protected void onSuccess(Comment comment) {
                        addMessage(comment);
                    }
                });
    }

    /**
     * Pages backwards: the message id of the oldest comment shown is sent as the cursor with a
     * page size of 20; with no comments on screen there is no cursor and nothing is requested.
     */
    private void loadHistoryMessages() {
        List<Comment> oldComments = chatView.existedComments();
        for (int i = 0; i < oldComments.size(); i++) {
            Timber.tag(TAG_ONAIR_EVENT).i("%s" + oldComments.get(i).getText(), i);
        }
        if (oldComments.isEmpty()) {
            return;
        }

        long epoch = oldComments.get(0).getMessage_id();
        String url = genCommentsUrl("/api/v1/comments");
        executeRequest(UserOperations.getInstance().api().getComments(url, genUserToken(), eventId, epoch, null, 20),
                new BaseObserverBridge<List<Comment>>(false, this) {
                    @Override
                    protected void onSuccess(List<Comment> comments) {
                        // Older comments are put above the current ones, the super chat bar is
                        // hidden until refershSuperChat rebuilds it, and a one-pixel scroll makes
                        // the scroll indicator appear.
                        chatView.onAddOlderMessages(comments);
                        chatView.onOlderMessagesLoaded(comments.size());
                        superChatBar.setVisibility(View.GONE);
                        //make scroller appear
                        chatScrollView.scrollBy(chatScrollView.getScrollX(), 1);
                        refershSuperChat();
                        stopRefreshingAnimation();
                    }
                });

        stopRefreshingAnimation();
    }

    /**
     * The scroll runs after 200 ms so the new rows are laid out before the height of the first
     * child is read.
     */
    private void scrollChatToEnd(boolean smooth) {
        // Delayed scroll is needed for `Load more` feature
        new Handler().postDelayed(() -> {
            if (smooth) {
                chatScrollView.smoothScrollTo(0, chatScrollView.getChildAt(0).getHeight());
            } else {
                chatScrollView.scrollTo(0, chatScrollView.getChildAt(0).getHeight());
            }
        }, 200);
    }

    /**
     * Used for the user's own comments, which come back from the create call and so need no
     * lookup.
     */
    private void addMessage(Comment message) {
        chatView.onAddMessage(message);
        scrollChatToEnd(true);
    }

    /**
     * Linear scan by message id; a comment already shown, for example one that sendMessage
     * appended, is not fetched again.
     */
    private void addMessage(long message_id, final boolean isSuperChat) {
        //check if the message has been shown.
        boolean hasExist = false;
        List<Comment> oldMessages = chatView.existedComments();
        for (int i = 0; i < oldMessages.size(); i++) {
            if (message_id == oldMessages.get(i).getMessage_id()) {
                hasExist = true;
                Timber.tag(TAG_ONAIR_EVENT).i("message have existed!!!");
                break;
            }
        }

        if (!hasExist) {
            String url = genCommentsUrl("/api/v1/comments/" + message_id);
            String token = genUserToken();
            executeRequest(UserOperations.getInstance().api().getComment(url, token, eventId),
                    new BaseObserverBridge<Comment>(false, this) {
                        @Override
                        protected void onSuccess(Comment comment) {
                            chatView.onAddMessage(comment);
                            scrollChatToEnd(true);

                            // A new super chat also reloads the super chat bar.
                            if (isSuperChat) {
                                refershSuperChat();
                            }
                        }
                    });
        }
    }

    /**
     * Loads the latest 20 comments in one request, replaces the list, and jumps to the end without
     * animation.
     */
    private void loadMessages(String channelId) {
        executeRequest(UserOperations.getInstance().api()
                        .getComments(genCommentsUrl("/api/v1/comments"), genUserToken(), channelId, null, null, 20),
                new BaseObserverBridge<List<Comment>>(true, this) {
                    @Override
                    protected void onSuccess(List<Comment> comments) {
                        chatView.onFullMessagesLoaded(comments);
                        superChatBar.setVisibility(View.GONE);
                        scrollChatToEnd(false);
                        refershSuperChat();
                        stopRefreshingAnimation();
                    }
                });
    }

    /**
     * Builds a rounded two-layer progress drawable: the background layer in bgColor and a
     * ClipDrawable in fgColor that shows from the left in proportion to the progress level.
     */
    private void setProcessBarColor(InnerProgressBar innerProgressBar, int fgColor, int bgColor) {
        int dip2px = DensityUtil.dip2px(this, 10);
        // Eight radius values, x and y for each of the four corners, all 10 dp.
        float[] radius = {dip2px, dip2px, dip2px, dip2px, dip2px, dip2px, dip2px, dip2px};
        RoundRectShape rr = new RoundRectShape(radius, null, null);
        ShapeDrawable mForeDrawable = new ShapeDrawable();
        mForeDrawable.setShape(rr);
        mForeDrawable.getPaint().setStyle(Paint.Style.FILL);
        mForeDrawable.getPaint().setColor(fgColor);

        ClipDrawable frontDrawable = new ClipDrawable(mForeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        RoundRectShape rr2 = new RoundRectShape(radius, null, null);
        ShapeDrawable mBgDrawable = new ShapeDrawable();
        mBgDrawable.setShape(rr2);
        mBgDrawable.getPaint().setStyle(Paint.Style.FILL);
        mBgDrawable.getPaint().setColor(bgColor);

        Drawable[] pdArray = {mBgDrawable, frontDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(pdArray);
        // The ids tell ProgressBar which layer is the track and which one it clips for progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        innerProgressBar.setProgressDrawable(layerDrawable);
    }

    /**
     * mutate gives this view its own drawable state, so recoloring does not change other views
     * that share the same drawable; types other than the three handled keep their color.
     */
    final void setDrawableColor(Drawable back ,String colorInt){
        back = back.mutate();
        if (back instanceof ShapeDrawable){
            ShapeDrawable shapeDrawable = (ShapeDrawable) back;
            // Color.parseColor throws IllegalArgumentException for a malformed color string.
            shapeDrawable.getPaint().setColor(Color.parseColor(colorInt));
        }else if (back instanceof GradientDrawable) {
            GradientDrawable shapeDrawable = (GradientDrawable) back;
            shapeDrawable.setColor(Color.parseColor(colorInt));
        } else if (back instanceof ColorDrawable) {
            ColorDrawable shapeDrawable = (ColorDrawable) back;
            shapeDrawable.setColor(Color.parseColor(colorInt));
        }
    }

    /**
     * Applies the product at position: colors the ticks, copies the product's price, timer, length
     * limit and colors, and restyles the creator; an out-of-range position returns and leaves
     * everything as it was.
     */
    private void setCreateSuperChatProperties(int position){
        if(businessProductList.size() <= position){
            return;
        }
        tickColors.clear();
        // Ticks up to and including the selection take the first color, the rest the second: with
        // four products and position 1, ticks 0 and 1 take the first and ticks 2 and 3 the second.
        for (int i = 0; i < businessProductList.size(); i++) {
            if(i <= position){
                tickColors.add(0xFFC75C57);
            }else{
                tickColors.add(0x51000000);
            }
        }
        seekBar.setTickColors(tickColors);

        BusinessProduct businessProduct = businessProductList.get(position);
        MetaData4Product meta = businessProduct.getMeta_data();
        businessProductId = businessProduct.getId();
        coins = businessProduct.getCoins();
        tickerSeconds = meta.getTicker_seconds();
        maxMsgLen = meta.getMax_msg_length();
        contentBGColor = meta.getContent_bg_color();
        headerBGColor = meta.getHeader_bg_color();
        textColor = meta.getText_color();
        nameTextColor = meta.getName_text_color();
        headerTextColor = meta.getHeader_text_color();

        // The previous watcher is removed so only the selected product's length limit applies.
        if (maxLengthWatcher != null) {
            chatCreateSuperInput.removeTextChangedListener(maxLengthWatcher);
        }
        maxLengthWatcher = new MaxLengthWatcher(maxMsgLen, chatCreateSuperInput);
        chatCreateSuperInput.addTextChangedListener(maxLengthWatcher);
        // 45 shows "45 second(s)", 90 shows "1 min(s) 30 second(s)" and 120 shows "2 min(s)",
        // since a zero remainder is left out.
        if (tickerSeconds < 60) {
            chatTickerTime.setText(tickerSeconds + " second(s)");
        }else{
            int second = tickerSeconds % 60;
            int min = tickerSeconds / 60;
            chatTickerTime.setText(min + " min(s)" + (second>0?" "+second+" second(s)":""));
        }
        // The counter text is reset to 0 over the new limit.
        chatTextLimit.setText("0/" + maxMsgLen);
        chatChooseHeaderCoins.setText(coins + " COINS");
        chatChooseCoinsTitle.setText(coins + " COINS");

        // The product's server colors are parsed directly, so one malformed color throws here.
        chatCreateSuperInput.setTextColor(Color.parseColor(textColor));

        setDrawableColor(chatCreateSuperInput.getBackground(), contentBGColor);
        setDrawableColor(chatCreateSuperHeader.getBackground(), headerBGColor);


        chatUserName.setTextColor(Color.parseColor(nameTextColor));
        chatChooseHeaderCoins.setTextColor(Color.parseColor(headerTextColor));
    }

    /**
     * Fetches the super chat products and opens the creator with the first product selected, the
     * user's circular avatar and name, and the composer's text.
     */
    private void initCreateSuperChat(String text) {
        Timber.tag(TAG_ONAIR_EVENT).i("comment load super chat business products!");
        final String url = genPaymentUrl("/api/v1/business_products");
        executeRequest(UserOperations.getInstance().api().getBusinessProducts(url, genUserToken(), "super_chat"),
                new BaseObserverBridge<BusinessProductsResponse>(true, this) {
                    @Override
                    protected void onSuccess(BusinessProductsResponse response) {
                        Timber.tag(TAG_ONAIR_EVENT).i("comment load super chat business products successfully!");
                        createSuperChatLayout.setVisibility(View.VISIBLE);
                        superChatBar.setVisibility(View.GONE);
                        List<BusinessProduct> products = response.getProducts();
                        // One tick per product, so a tick index is a position in
                        // businessProductList.
                        seekBar.setTickEnd(products.size());
                        Glide.with(OnAirChatVideoActivity.this)
                                .load(AppSettings.getInstance().currentUser.user.imageUrl)
                                .asBitmap()
                                .placeholder(R.drawable.af_ic_group_avatar)
                                .centerCrop()
                                .into(new BitmapImageViewTarget(chatSenderAvatar) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularDrawable = RoundedBitmapDrawableFactory
                                                .create(OnAirChatVideoActivity.this.getResources(), resource);
                                        circularDrawable.setCircular(true);
                                        chatSenderAvatar.setImageDrawable(circularDrawable);
                                    }
                                });
                        // The pin moves before the list is replaced; the size check in
                        // setCreateSuperChatProperties covers a call made with the old list.
                        seekBar.setSeekPinByIndex(0);
                        chatCreateSuperInput.getText().clear();
                        businessProductList.clear();
                        businessProductList.addAll(products);
                        // Runs after the list is filled; with an empty product list the size check
                        // returns and nothing is applied.
                        setCreateSuperChatProperties(0);
                        User currentUser = AppSettings.getInstance().currentUser.user;
                        chatUserName.setText(String.format("%s %s", currentUser.firstName, currentUser.lastName));
                        // The watcher is attached by now, so a prefilled text longer than the
                        // limit is cut when set.
                        if (!TextUtils.isEmpty(text)) {
                            chatCreateSuperInput.setText(text);
                        }
                    }
                });
    }

    /**
     * Inner class so it can update the activity's counter; it trims with its own maxLen while the
     * counter shows the activity's maxMsgLen.
     */
    public class MaxLengthWatcher implements TextWatcher {
        private int maxLen=0;
        private EditText editText=null;
        public MaxLengthWatcher(int maxLen, EditText editText) {
            this.maxLen=maxLen;
            this.editText=editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s so the same Editable is cut and given the selection.
            Editable editable = editText.getText();
            int len = editable.length();
            chatTextLimit.setText(len + "/" + maxMsgLen);
            // With maxLen 5, pasting "abcdefgh" with the cursor at 8 leaves "abcde" with the
            // cursor moved back to 5; the nested call caused by setText sees exactly 5 characters
            // and cuts nothing.
            if (len > maxLen)
            {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //cut the text down to the limit
                String newStr = str.substring(0,maxLen);
                editText.setText(newStr);
                editable = editText.getText();

                //length of the new text
                int newLen = editable.length();
                //old cursor position is past the end of the text
                if(selEndIndex > newLen)
                {
                    selEndIndex = editable.length();
                }
                //set the new cursor position
                Selection.setSelection(editable, selEndIndex);

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Single range bar whose tick index selects a super chat product.
     */
    private RangeBar seekBar;

    /**
     * Binds the super chat creator and the super chat bar, and wires the range bar, quit, expand
     * and buy-and-send actions.
     */
    private void initCreateSuperChatUI() {
        createSuperChatLayout = (FrameLayout) findViewById(R.id.create_superchat_layout);
        seekBar = (RangeBar)findViewById(R.id.choose_coin_seekbar);
        chatTickerTime = (TextView) findViewById(R.id.chat_ticker_time);
        chatTextLimit = (TextView) findViewById(R.id.chat_text_limit);
        chatUserName = (TextView) findViewById(R.id.create_user_name);
        chatChooseHeaderCoins = (TextView) findViewById(R.id.choose_coins);
        chatChooseCoinsTitle = (TextView) findViewById(R.id.choose_coins_title);
        chatSenderAvatar = (ImageView) findViewById(R.id.sender_avatar);
        chatCreateSuperHeader = (LinearLayout) findViewById(R.id.create_chat_header);

        chatCreateSuperInput = (EditText) findViewById(R.id.create_superchat_input);
        chatBuyAndSend = (TextView) findViewById(R.id.create_buy_and_send);
        chatQuit = (ImageView) findViewById(R.id.quit_create_superchat);
        superChatBar = (LinearLayout) findViewById(R.id.super_chat_bar);
        processCoinContainer = (LinearLayout) findViewById(R.id.process_coin_container);
        superChatShow = (FrameLayout) findViewById(R.id.super_chat_show);
        showLayout = (LinearLayout) findViewById(R.id.show_layout);
        showChatHeader = (LinearLayout) findViewById(R.id.show_chat_header);
        showChatAvatar = (ImageView) findViewById(R.id.show_sender_avatar);
        showChatUserName = (TextView) findViewById(R.id.show_user_name);
        showChatCoins = (TextView) findViewById(R.id.show_choose_coins);
        showChatComment = (TextView) findViewById(R.id.show_comment);

        //no vibration while sliding
        seekBar.setHapticFeedbackEnabled(false);
        seekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {

            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {

            }

            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex, String leftThumbValue, String rightThumbValue) {
                // The right thumb's index is the selected product position.
                setCreateSuperChatProperties(rightThumbIndex);
            }
        });

        // Closing the creator shows the super chat bar again only when super chats are still
        // running.
        chatQuit.setOnClickListener(view -> {
            createSuperChatLayout.setVisibility(View.GONE);
            if (processCoinContainer.getChildCount() > 0) {
                superChatBar.setVisibility(View.VISIBLE);
            }
        });
        // Tapping the expanded super chat hides it.
        superChatShow.setOnClickListener(view ->  superChatShow.setVisibility(View.GONE));
        // Blank or whitespace-only text stops with a toast; otherwise the balance decides between
        // a top-up screen and the order.
        chatBuyAndSend.setOnClickListener(view -> {
            final String url = genPaymentUrl("/api/v1/users/me");
            if(chatCreateSuperInput.getText() == null || TextUtils.isEmpty(chatCreateSuperInput.getText().toString().trim())){
                Toast.makeText(this, "Please say something...", Toast.LENGTH_SHORT).show();
            }else {
                executeRequest(UserOperations.getInstance().api().getMyBalance(url, genUserToken()),
                        new BaseObserverBridge<BalanceResponse>(false, this) {
                            @Override
                            protected void onSuccess(BalanceResponse response) {
                                int myBalance = response.getBalance();
                                Timber.tag(TAG_ONAIR_EVENT).i("comment businessProductId chatCreateSuperInput is %s", coins);
                                Timber.tag(TAG_ONAIR_EVENT).i("comment businessProductId myBalance is %s", myBalance);

                                // coins 50 with balance 30 gives a gap of 20, which opens the
                                // charge screen for 20 coins under request code 9; a gap of 0 or
                                // less orders at once.
                                int gap = coins - myBalance;
                                if (gap > 0) {
                                    Intent intent = LackBalanceChargeActivity.loadMe(OnAirChatVideoActivity.this, gap);
                                    toActivityForResult(intent, 9);
                                } else {
                                    createSuperChatOrder();
                                }
                            }
                        });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                // A missing extra gives -1, so coins 50 would ask for another 51; a new balance of
                // 40 asks for 10.
                int newBalance = intent.getIntExtra("extra_new_balance", -1);
                Timber.tag(TAG_ONAIR_EVENT).i("newBalance is %s", newBalance);
                Timber.tag(TAG_ONAIR_EVENT).i("businessProductId is %s", businessProductId);
                Timber.tag(TAG_ONAIR_EVENT).i("eventId is %s", eventId);
                Timber.tag(TAG_ONAIR_EVENT).i("coins is %s", coins);

                if (coins <= newBalance) {
                    createSuperChatOrder();
                } else {
                    Intent intent1 = LackBalanceChargeActivity.loadMe(OnAirChatVideoActivity.this, coins - newBalance);
                    toActivityForResult(intent1, 9);
                }
            }
        } else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            int newBalance = intent.getIntExtra("extra_new_balance", -1);
            Timber.tag(TAG_ONAIR_EVENT).i("newBalance is %s", newBalance);
            Timber.tag(TAG_ONAIR_EVENT).i("businessProductId is %s", businessProductId);
            Timber.tag(TAG_ONAIR_EVENT).i("eventId is %s", eventId);
            Timber.tag(TAG_ONAIR_EVENT).i("coins is %s", coins);

            // Same check as request 9, but against eventPrice, leading to the fan line order.
            if (eventPrice <= newBalance) {
                createFanLineOrder();
            } else {
                Intent intent1 = LackBalanceChargeActivity.loadMe(OnAirChatVideoActivity.this, eventPrice - newBalance);
                toActivityForResult(intent1, 10);
            }
        }
    }

    /**
     * The fan line order uses the event id as an external product id, so no product lookup is
     * needed; success puts the user in line.
     */
    private void createFanLineOrder() {
        Timber.tag(TAG_ONAIR_EVENT).i("comment load fan line business products successfully!");

        RequestCreateBusinessOrder orderRequest = new RequestCreateBusinessOrder();
        orderRequest.setUse_external_id(true);
        orderRequest.setBusiness_type("event_fanline");
        List<String> ids = new ArrayList<>();
        ids.add(eventId);
        orderRequest.setProduct_ids(ids);
        final String urlOrder = genPaymentUrl("/api/v1/orders");
        executeRequest(
                UserOperations.getInstance().api().createOrder(urlOrder, genUserToken(), orderRequest),
                new BaseObserverBridge<OrderResponse>(false, this) {
                    @Override
                    protected void onSuccess(OrderResponse response) {
                       Timber.tag(TAG_ONAIR_EVENT).i("create order successfully and then get in line!");
                       getInline();
                    }
                });
    }

    /**
     * Two requests in a row: the order, and then a comment whose metadata carries the product id
     * and the order number, tying the super chat to what was paid.
     */
    final void createSuperChatOrder() {
        RequestCreateBusinessOrder orderRequest = new RequestCreateBusinessOrder();
        orderRequest.setUse_external_id(false);
        orderRequest.setBusiness_type("super_chat");
        List<String> ids = new ArrayList<>();
        ids.add(businessProductId);
        orderRequest.setProduct_ids(ids);
        final String urlOrder = genPaymentUrl("/api/v1/orders");
        executeRequest(
                UserOperations.getInstance().api().createOrder(urlOrder, genUserToken(), orderRequest),
                new BaseObserverBridge<OrderResponse>(false, this) {
                    @Override
                    protected void onSuccess(OrderResponse response) {
                        RequestCreateComment requestCreateComment = new RequestCreateComment();
                        // The text is read when the order succeeds, not when the button was
                        // tapped.
                        requestCreateComment.setText(chatCreateSuperInput.getText().toString().trim());
                        requestCreateComment.setChannel_id(eventId);
                        User currentUser = AppSettings.getInstance().currentUser.user;
                        requestCreateComment.setSender(new Sender(currentUser.userId, currentUser.fullName, currentUser.imageUrl));
                        requestCreateComment.setSent_time(System.currentTimeMillis() / 1000);
                        requestCreateComment.setMeta_data(new SimpleMetaData(businessProductId, response.getOrder().getOrder_no()));
                        String url = genCommentsUrl("/api/v1/comments");
                        executeRequest(UserOperations.getInstance().api().createComment(url, genUserToken(), requestCreateComment),
                                new BaseObserverBridge<Comment>(true, OnAirChatVideoActivity.this  ) {
                                    @Override
                                    protected void onSuccess(Comment comment) {

                                        Timber.tag(TAG_ONAIR_EVENT).i("create super chat comment  successfully");
                                        // On success the creator closes, the composer is cleared
                                        // since its text was carried into the creator, and the
                                        // chat and super chat bar refresh.
                                        createSuperChatLayout.setVisibility(View.GONE);
                                        if(messageComposer != null) {
                                            messageComposer.clearText();
                                        }
                                        addMessage(comment);
                                        refershSuperChat();
                                    }
                                });
                    }
                });
    }

    /**
     * CoinCommentsObserver receives the list of super chats for this event.
     */
    private void refershSuperChat(){
        final String url = genCommentsUrl("/api/v1/comments/superchats");
        executeRequest(UserOperations.getInstance().api().getSuperChats(url, genUserToken(), eventId),
                new CoinCommentsObserver(this, false, this));
    }

    /**
     * Plays the live HLS stream (mBroadcastUrl) while one is set, else the archive URL; only runs
     * with a non-empty URL. mHls is set here, and the broadcast status listener uses it to tell
     * whether playback is on.
     */
    private void replayVideo() {
        String url = mBroadcastUrl != null ? mBroadcastUrl : event.archiveUrl;
        if (!TextUtils.isEmpty(url)) {
            DebugUtil.log("replayVideo", url);
            mHls = true;

            eventImageContainer.setVisibility(View.GONE);
            mVideoViewLayout.setVisibility(View.VISIBLE);
            mVideoView.requestFocus();
            // The player is built only on the first call; later calls reuse it and only prepare a
            // new source.
            initPlayerIfNeeded();

            // One extractor source for the URL; playback starts once prepared because
            // initPlayerIfNeeded set playWhenReady.
            ExtractorMediaSource videoSource = new ExtractorMediaSource(Uri.parse(url),
                    mediaDataSourceFactory, new DefaultExtractorsFactory(), null, null);
            player.prepare(videoSource);
            Analytics.startLiveStreaming();
        }
    }

    /**
     * Builds the player once with adaptive track selection fed by the shared bandwidth meter,
     * binds it to the view and sets the view's frame ratio.
     */
    private void initPlayerIfNeeded() {
        if (player != null) {
            return;
        }

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        player.setPlayWhenReady(true);
        player.addListener(new ExoPlayer.EventListener() {
            public void onTimelineChanged(Timeline timeline, Object manifest) {
                // empty
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups,
                                        TrackSelectionArray trackSelections) {
                // empty
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // empty
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The progress bar shows only while buffering and is hidden in every other state.
                if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    mVideoViewProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mVideoViewProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, Object o, int i) {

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
            public void onPlayerError(ExoPlaybackException error) {
                // Any playback error shows the unable-to-play dialog.
                AlertUtil.createAlertDialog(OnAirChatVideoActivity.this,
                        R.string.load_error_title, R.string.unable_to_play_the_video).show();
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {

            }

            @Override
            public void onRepeatModeChanged(int i) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        mVideoView.setPlayer(player);
        setReplayVideoRatio();
    }

    /**
     * contentFrame is a private field of SimpleExoPlayerView, so it is reached by reflection and
     * given an aspect ratio of 10; when the lookup fails the stack trace is printed and the view
     * keeps its own ratio.
     */
    private void setReplayVideoRatio() {
        // Sets the aspect ratio of the player's private content frame via reflection
        try {
            Class<?> superClass = Class.forName("com.google.android.exoplayer2.ui.SimpleExoPlayerView");
            Field field = superClass.getDeclaredField("contentFrame");
            field.setAccessible(true);
            AspectRatioFrameLayout layout = (AspectRatioFrameLayout) field.get(mVideoView);
            layout.setAspectRatio(10);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the event image and video indicator and hides the player area.
     */
    private void resetEventViewLayout() {
        eventImageContainer.setVisibility(View.VISIBLE);
        videoIndicator.setVisibility(View.VISIBLE);
        mVideoViewLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a player; otherwise releases it, drops the track selector and reports
     * the end of streaming with the archive URL and the "replay" label.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            Analytics.endLiveStreaming(event.archiveUrl, "replay");
        }
    }

    /**
     * Waits 15 seconds on the computation scheduler, then on the main thread shows the end image,
     * hides the player and releases it.
     */
    private void endReplayVideo() {
        Observable.empty()
                .delay(15000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .toCompletable()
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        eventImageContainer.setVisibility(View.VISIBLE);
                        eventImage.setImageURI(event.endImage);
                        mVideoViewLayout.setVisibility(View.GONE);
                        releasePlayer();
                    }
                });
    }

    /**
     * Writes this viewer's record under the broadcast's activeFans keyed by the anonymous uid, so
     * auth must have completed; the path is saved in AppSettings, and onDisconnect makes the
     * server remove the record if the client connection drops.
     */
    private void createFanRecord() {
        final String pellevikId = firebaseAuth.getCurrentUser().getUid();
        final String refPath = "activeBroadcasts/"
                + event.adminId + "/" + event.fanUrl + "/activeFans/" + pellevikId;
        activeFanRef = database.getReference(refPath);
        activeFan = new ActiveFan(pellevikId);
        activeFanRef.setValue(activeFan);
        final AppSettings settings = AppSettings.getInstance();
        settings.eventDbRefPath = refPath;
        settings.saveSettings();
        activeFanRef.onDisconnect().removeValue();
    }

    /**
     * When the producer goes inactive while the user is backstage, the user falls back into line:
     * notices and preview hidden, leave-line controls shown, and the fan record reset to not on
     * stage, not backstage, no private call and no video.
     */
    private void monitorProducer() {
        final ValueEventListener producerListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Boolean producerActive = (Boolean) dataSnapshot.getValue();
                if (producerActive != null) {
                    // A true value, or any change while not backstage, is ignored.
                    if (!producerActive && mOnBackstage) {
                        mNotification.hide();
                        fanPublisherView.hidePublisher(mPublisher);
                        hideGoLiveView();
                        enableLeaveLine();

                        activeFan.setOnStage(false);
                        activeFan.setIsBackstage(false);
                        activeFan.setInPrivateCall(false);
                        activeFan.setIsVideoEnabled(false);
                        mOnBackstage = false;
                        mUserIsOnstage = false;
                        activeFanRef.setValue(activeFan);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.log("monitorProducer.onCancelled: " + databaseError.getMessage());
            }
        };

        final String eventRefPath = "activeBroadcasts/" + event.adminId + "/" + event.fanUrl;
        final String refPath = eventRefPath + "/" + "producerActive";
        final DatabaseReference reference = database.getReference(refPath);
        listen(reference, producerListener);
    }

    /**
     * The two layout flags are kept apart: the listener that sets one to true clears the other.
     */
    private boolean enableFullWidthMedia;
    private boolean enableBottomBanner;

    /**
     * Follows the broadcast's bottom banner flag: true widens the banner view to MATCH_PARENT and
     * clears enableFullWidthMedia, false collapses it to zero width.
     */
    private void observeEnabledBottomBanner() {
        final String eventRefPath = "activeBroadcasts/" + event.adminId + "/" + event.fanUrl;
        final ValueEventListener enabledFullWidthForMediaListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Boolean enabledBottomBanner = dataSnapshot.getValue(Boolean.class);
                DebugUtil.log("observeEnabledBottomBanner:" + enabledBottomBanner);
                if (enabledBottomBanner != null) {

                    enableBottomBanner = enabledBottomBanner;

                    ViewGroup.LayoutParams layoutParams =
                            fanSubscriberBottomBannerView.getLayoutParams();
                    if (enableBottomBanner) {
                        enableFullWidthMedia = false;
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.width = 0;
                    }
                    fanSubscriberBottomBannerView.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.log("observeEnabledBottomBanner.onCancelled: " +
                        databaseError.getMessage());
            }
        };

        final String refPath = eventRefPath + "/" + "enabledBottomBanner";
        final DatabaseReference reference = database.getReference(refPath);
        listen(reference, enabledFullWidthForMediaListener);

    }

    /**
     * Follows the broadcast's full width flag for the fan slot: true widens it to MATCH_PARENT and
     * clears enableBottomBanner, false collapses it to zero width.
     */
    private void observeEnabledFullWidthForMedia() {
        final String eventRefPath = "activeBroadcasts/" + event.adminId + "/" + event.fanUrl;
        final ValueEventListener enabledFullWidthForMediaListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Boolean enabledFullWidth = dataSnapshot.getValue(Boolean.class);
                DebugUtil.log("observeEnabledFullWidthForMedia:" + enabledFullWidth);
                if (enabledFullWidth != null) {
                    enableFullWidthMedia = enabledFullWidth;
                    ViewGroup.LayoutParams layoutParams =
                            fanSubscriberView.getLayoutParams();
                    if (enableFullWidthMedia) {
                        enableBottomBanner = false;
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.width = 0;
                    }
                    fanSubscriberView.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                DebugUtil.log("observeEnabledFullWidthForMedia.onCancelled: " +
                        databaseError.getMessage());
            }
        };

        final String refPath = eventRefPath + "/" + "enabledFullWidthForMedia";
        final DatabaseReference reference = database.getReference(refPath);
        listen(reference, enabledFullWidthForMediaListener);
    }

    /**
     * The leave-line item stays hidden until enableLeaveLine shows it; the floating get-in-line
     * button opens the video or audio choice.
     */
    private void initGetInLineMenu() {
        toolbar.inflateMenu(R.menu.get_in_line);
        leaveMenuItem = toolbar.getMenu().findItem(R.id.leave_line);
        leaveMenuItem.setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.leave_line) {
                    Analytics.leaveFanLinePressed();
                    // Clearing the queue flag first makes onDestroy drop this event from the saved
                    // line.
                    isUserInQueue = false;
                    leaveLine();
                    return true;
                }

                return false;
            }
        });

        getInLineView = (ImageView) findViewById(R.id.iv_get_in_line);
        getInLineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.fanLinePressed();
                showGoLiveItemsDialog();
            }
        });

        // Makes the get-in-line button draggable while keeping short taps as clicks.
        setupInlineFloat();
    }

    /**
     * Item 0 chooses video and item 1 audio only; a positive price is shown in the title.
     */
    private void showGoLiveItemsDialog() {
        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog
                .Builder(OnAirChatVideoActivity.this, R.style.FredAlertDialogTheme);
        if (eventPrice > 0) {
            dialogBuilder.setTitle("Go Live On Air" + " for " + eventPrice + " Coins");
        } else {
            dialogBuilder.setTitle("Go Live On Air");
        }
        dialogBuilder.setItems(new String[]{"Video Call-In", "Audio Only"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mUserVideoEnable = true;
                        break;
                    case 1:
                        mUserVideoEnable = false;
                        break;
                }
                getInlineWithCheckPermissions();
                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * From API 23 camera and microphone need a runtime grant first; older versions grant them at
     * install, so the flow goes straight on.
     */
    private void getInlineWithCheckPermissions() {
        if ((Build.VERSION.SDK_INT >= 23)) {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSION_CAM_AUDIO);
        } else {
            checkGetInLine();
        }
    }

    /**
     * A drag moves the button with the finger; on release a touch longer than 250 ms is consumed,
     * so no click follows, while a shorter one returns false and lets the click listener open the
     * dialog.
     */
    private void setupInlineFloat() {
        getInLineView.setOnTouchListener(new View.OnTouchListener() {
            private long startTime = 0;
            private long endTime = 0;
            private int timeLimit = 250;
            float lastX, lastY;
            boolean isClick;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eid = event.getAction();
                switch (eid) {
                    case MotionEvent.ACTION_MOVE:
                        isClick = true;
                        // Event coordinates are relative to the button, which moves along with the
                        // finger, so the offset from the DOWN point is how far it still has to
                        // move.
                        float lastDy = event.getY() - lastY;
                        float lastDx = event.getX() - lastX;

                        float dy = v.getY() + lastDy;
                        float dx = v.getX() + lastDx;
                        v.setX(dx);
                        v.setY(dy);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        isClick = false;
                        startTime = System.currentTimeMillis();
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        endTime = System.currentTimeMillis();
                        // A 120 ms tap returns false and clicks; a 400 ms press or drag returns
                        // true and does not.
                        if ((endTime - startTime) > timeLimit) {
                            return isClick = true;
                        } else {
                            return isClick = false;
                        }

                }

                return isClick;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CAM_AUDIO:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    checkGetInLine();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.unable_to_get_in_line);
                    builder.setMessage(R.string.get_in_line_permissions_denied);
                    builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goToSettings();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
        }
    }

    /**
     * Opens this app's details screen in system settings in a new task.
     */
    private void goToSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows the get-in-line button and hides the leave item and the video icon; used while the
     * event is LIVE.
     */
    private void enableGetInLine() {
        getInLineView.setVisibility(View.VISIBLE);
        leaveMenuItem.setVisible(false);
        iconVideo.setVisibility(View.GONE);
    }

    private void disableGetInLine() {
        getInLineView.setVisibility(View.GONE);
    }

    /**
     * While in line the video icon is selected for a video user, and the leave item replaces the
     * get-in-line button.
     */
    private void enableLeaveLine() {
        iconVideo.setVisibility(View.VISIBLE);
        iconVideo.setSelected(mUserVideoEnable);
        getInLineView.setVisibility(View.GONE);
        leaveMenuItem.setVisible(true);
    }

    /**
     * Hides both the get-in-line button and the leave item.
     */
    private void hideGetInMenu() {
        getInLineView.setVisibility(View.GONE);
        leaveMenuItem.setVisible(false);
    }

    /**
     * Leaves the line at any stage: the fan record goes back to its defaults, the publisher comes
     * off backstage and stage and is destroyed, and the get-in-line button follows the event
     * status again.
     */
    private void leaveLine() {
        // The record is overwritten with defaults, not removed, so it stays under activeFans until
        // the connection's onDisconnect rule removes it.
        if (activeFan != null) {
            activeFan.setDefaults();
            activeFanRef.setValue(activeFan);
        }
        mNotification.hide();
        if (mBackstageSession != null) {
            mBackstageSession.unpublish(mPublisher);
            disconnectBackstageSession();
        }
        if (mPublisher != null) {
            fanSubscriberView.removeView(mPublisher.getView());
            fanPublisherView.detachPublisherView(mPublisher);

            if (mSession != null) {
                mSession.unpublish(mPublisher);
                mPublisher.destroy();
            }
            if (mUserIsOnstage) {
                fanSubscriberView.setVisibility(View.GONE);
                Analytics.endFanLine();
            }
            fanPublisherView.setVisibility(View.GONE);
            checkSubscriberViewsContainer();

            mPublisher = null;
        }
        // With no loaded event or no status the get-in-line button is left as it is.
        if (event != null && event.status != null) {
            if (event.status == OnAirEventStatus.LIVE) {
                enableGetInLine();
            } else {
                disableGetInLine();
            }
        }

        mUserIsOnstage = false;
    }

    /**
     * Takes every video view out of its container but keeps the subscriber and publisher objects;
     * used when a session drops.
     */
    private void cleanViews() {
        if (mPublisher != null) {
            fanPublisherView.detachPublisherView(mPublisher);
            if (mUserIsOnstage) {
                fanSubscriberView.removeView(mPublisher.getView());
            }
        }
        if (mSubscriberFan != null) {
            fanSubscriberView.removeView(mSubscriberFan.getView());
            fanSubscriberBottomBannerView.removeView(mSubscriberFan.getView());
        }
        if (mSubscriberHost != null) {
            hostSubscriberView.removeView(mSubscriberHost.getView());
        }
        if (mSubscriberCelebrity != null) {
            celebritySubscriberView.removeView(mSubscriberCelebrity.getView());
        }
    }

    /**
     * Disconnects and drops the backstage session; calling it again does nothing.
     */
    private void disconnectBackstageSession() {
        if (mBackstageSession != null) {
            Analytics.leavesBackstage();
            mBackstageSession.disconnect();
            mBackstageSession = null;
        }
    }

    /**
     * Same for the stage session.
     */
    private void disconnectStageSession() {
        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
    }

    /**
     * Free events go straight into line; paid events first check for an existing fan line order,
     * then the balance, and then either order or open the top-up screen.
     */
    private void checkGetInLine() {
        Timber.tag(TAG_ONAIR_EVENT).i("event price is getInlineWithCheckPermissions %s", eventPrice);

        if (eventPrice > 0) {
            Timber.tag(TAG_ONAIR_EVENT).i("event price is bigger than zero check if has pay");

            PellevikApi api = UserOperations.getInstance().api();

            final String urlCheckHasOrder = genPaymentUrl("/api/v1/orders/has_order_product");
            executeRequest(
                    api.getHasOrderResult(urlCheckHasOrder, genUserToken(), true, eventId),
                    new BaseObserverBridge<CheckResponse>(true, OnAirChatVideoActivity.this) {
                        @Override
                        protected void onSuccess(CheckResponse response) {
                            Timber.tag(TAG_ONAIR_EVENT).i("check has fan line order is %s", response.isHas_order());

                            if (response.isHas_order()) {
                                getInline();
                            } else {
                                final String url = genPaymentUrl("/api/v1/users/me");
                                executeRequest(api.getMyBalance(url, genUserToken()),
                                        new BaseObserverBridge<BalanceResponse>(false, OnAirChatVideoActivity.this) {
                                            @Override
                                            protected void onSuccess(BalanceResponse response) {
                                                int myBalance = response.getBalance();

                                                Timber.tag(TAG_ONAIR_EVENT).i("event prices and my balance is %s,%s", eventPrice, myBalance);
                                                // Price 100 with balance 60 gives a gap of 40, which
                                                // opens the charge screen under request code 10; a
                                                // gap of 0 or less creates the order.
                                                int gap = eventPrice - myBalance;
                                                if (gap > 0) {
                                                    Intent intent = LackBalanceChargeActivity.loadMe(OnAirChatVideoActivity.this, gap);
                                                    toActivityForResult(intent, 10);
                                                } else {
                                                    createFanLineOrder();
                                                }
                                            }
                                        });
                            }
                        }
                    });
        } else {
            getInline();
        }
    }

    /**
     * The in-line notice and leave controls show at once, but the publisher and backstage
     * connection start only when the backstage session id is known.
     */
    private void getInline() {
        showInLineNotification();
        enableLeaveLine();
        if (mBackstageSessionId != null) {
            isUserInQueue = true;
            // The publisher is created only once, with snapshot saving off until its backstage
            // stream exists.
            if (mPublisher == null) {
                mCustomVideoRenderer = new CustomVideoRenderer(OnAirChatVideoActivity.this);
                mCustomVideoRenderer.setSaveScreenshot(false);
                initPublisher();
                attachPublisherView();
            }
            backstageSessionConnect();
        }
    }

    /**
     * Builds the backstage publisher at high resolution and 30 fps on the custom renderer; errors
     * and stream events are reported to Rollbar.
     */
    private void initPublisher() {
        DebugUtil.log("init publisher");
        final String userName = AppSettings.getInstance().currentUser.user.fullName;
        mPublisher = new Publisher.Builder(this).name(userName + "'s Stream")
                .resolution(Publisher.CameraCaptureResolution.HIGH)
                .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
                .renderer(mCustomVideoRenderer)
                .build();
        mPublisher.setPublishVideo(mUserVideoEnable);
        mPublisher.setPublisherListener(new PublisherKit.PublisherListener() {

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                DebugUtil.log("mPublisher.onError: " + opentokError.getMessage());
                final Map<String, Object> params = buildTokboxRollbarParams(
                        publisherKit.getSession(), null, publisherKit.getStream(), opentokError);
                Rollbar.instance().error("initPublisher.onError", params);
            }

            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                fanPublisherView.hideLoadingSpinner();

                DebugUtil.log("mPublisher.onStreamCreated");
                String backstageId = mPublisher.getSession().getSessionId();

                // Only a stream on the backstage session turns on snapshot capture, which
                // updateFanRecord is waiting for.
                if (backstageId.equals(mBackstageSessionId)) {
                    Subscription subscription = Observable.empty()
                            .delay(5, TimeUnit.MILLISECONDS)
                            .toCompletable()
                            .subscribe(new Action0() {
                                @Override
                                public void call() {
                                    // start taking snapshots once the backstage stream is up
                                    mCustomVideoRenderer.setSaveScreenshot(true);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    DebugUtil.logError(throwable);
                                }
                            });
                    compositeSubscription.add(subscription);
                }

                final Map<String, Object> params = buildTokboxRollbarParams(
                        publisherKit.getSession(), null, stream, null);
                Rollbar.instance().info("initPublisher.onStreamCreated", params);
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                DebugUtil.log("mPublisher.onStreamDestroyed");
                final Map<String, Object> params = buildTokboxRollbarParams(
                        publisherKit.getSession(), null, stream, null);
                Rollbar.instance().info("initPublisher.onStreamDestroyed", params);
            }
        });
    }

    /**
     * Polls every 500 ms until the publisher stream exists and, for video users, the custom
     * renderer has captured a snapshot. Capture is switched on
     * in the publisher's onStreamCreated, and this method switches it off again after the record
     * is written.
     */
    private void updateFanRecord() {
        // Retries every 500 ms while a video user has no snapshot yet or the publisher's stream is
        // missing; an audio-only user only waits for the stream.
        if ((mUserVideoEnable && mCustomVideoRenderer.getSnapshot() == null)
                || (mPublisher != null && mPublisher.getStream() == null)) {
            Subscription subscription = Observable.just(null)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            updateFanRecord();
                        }
                    });
            compositeSubscription.add(subscription);
            return;
        }

        // Without a publisher, for example after leaving the line, the record is not updated.
        if (mPublisher == null) {
            return;
        }

        DebugUtil.log("updateFanRecord");
        final String name = AppSettings.getInstance().currentUser.user.fullName;
        activeFan.setName(name);
        activeFan.setSnapshot(mCustomVideoRenderer.getSnapshot());
        activeFan.setStreamId(mPublisher.getStream().getStreamId());
        activeFan.setIsVideoEnabled(mUserVideoEnable);
        // Publishes name, snapshot, stream id and video state so the producer can pick this fan.
        activeFanRef.setValue(activeFan);

        // The producer sets inPrivateCall on this record: on stage that starts or ends a private
        // call on the stage session, off stage it subscribes or unsubscribes the backstage
        // producer.
        final ValueEventListener fanListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ActiveFan fan = dataSnapshot.getValue(ActiveFan.class);
                if (fan != null) {
                    activeFan = fan;
                    if (activeFan.isInPrivateCall()) {
                        if (mUserIsOnstage) {
                            startPrivateCall();
                        } else {
                            subscribeProducer();
                        }
                    } else {
                        if (mUserIsOnstage) {
                            endPrivateCall();
                        } else {
                            unSubscribeProducer();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        listen(activeFanRef, fanListener);
        // Capture stops once a snapshot has been stored.
        mCustomVideoRenderer.setSaveScreenshot(false);
    }

    /**
     * The view is removed first so addView never gets a view that still has this parent;
     * scale-fill crops the video to fill the slot.
     */
    private void attachSubscriberHostView() {
        hostSubscriberView.removeView(mSubscriberHost.getView());
        mSubscriberHost
                .setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                        BaseVideoRenderer.STYLE_VIDEO_FILL);
        GLSurfaceView view = (GLSurfaceView) mSubscriberHost.getView();
        // Keeps the video surface out of the media overlay layer.
        view.setZOrderMediaOverlay(false);
        hostSubscriberView.addView(mSubscriberHost.getView());
        hostSubscriberView.setVisibility(View.VISIBLE);
        checkSubscriberViewsContainer();
    }

    private void attachSubscriberCelebrityView() {
        celebritySubscriberView.removeView(mSubscriberCelebrity.getView());
        mSubscriberCelebrity
                .setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                        BaseVideoRenderer.STYLE_VIDEO_FILL);
        GLSurfaceView view = (GLSurfaceView) mSubscriberCelebrity.getView();
        view.setZOrderMediaOverlay(false);
        celebritySubscriberView.addView(mSubscriberCelebrity.getView());
        celebritySubscriberView.setVisibility(View.VISIBLE);
        checkSubscriberViewsContainer();
    }

    /**
     * Shows the backstage preview in the publisher view.
     */
    private void attachPublisherView() {
        fanPublisherView.attachPublisherView(mPublisher);
    }

    /**
     * Moves the preview from the backstage publisher view into the fan slot once on stage; the
     * slot stays visible only for a video user.
     */
    private void attachPublisherViewToFanView() {
        fanPublisherView.detachPublisherView(mPublisher);
        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);
        fanSubscriberView.addView(mPublisher.getView());
        fanSubscriberView.setVisibility(mUserVideoEnable ? View.VISIBLE : View.GONE);
        checkSubscriberViewsContainer();
    }

    /**
     * Resizes for the current orientation, then puts the fan video in the bottom banner with fit
     * scaling, so it is not cropped, or in the fan slot with fill scaling, and re-attaches host
     * and celebrity.
     */
    private void attachSubscriberFanView() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyEnableBottomBannerLANDSCAPE();
        } else {
            applyEnableBottomBannerPORTRAIT();
        }

        if (enableBottomBanner) {
            fanSubscriberView.setVisibility(View.GONE);
            fanSubscriberBottomBannerView.removeView(mSubscriberFan.getView());
            // Always true inside this branch, so banner video is fitted.
            boolean dontCrop = enableBottomBanner;
            mSubscriberFan.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    dontCrop ? BaseVideoRenderer.STYLE_VIDEO_FIT : BaseVideoRenderer.STYLE_VIDEO_FILL);
            GLSurfaceView view = (GLSurfaceView) mSubscriberFan.getView();
            view.setZOrderMediaOverlay(false);
            fanSubscriberBottomBannerView.addView(mSubscriberFan.getView());
            fanSubscriberBottomBannerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = subscribeLinearLayout.getLayoutParams();
            params.height = subscriberViews.getHeight() - subscriberViews.getHeight() * 110 / 720;
        } else {
            fanSubscriberBottomBannerView.setVisibility(View.GONE);
            fanSubscriberView.removeView(mSubscriberFan.getView());
            mSubscriberFan.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                    BaseVideoRenderer.STYLE_VIDEO_FILL);
            GLSurfaceView view = (GLSurfaceView) mSubscriberFan.getView();
            view.setZOrderMediaOverlay(false);
            fanSubscriberView.addView(mSubscriberFan.getView());
            fanSubscriberView.setVisibility(View.VISIBLE);
        }

        if (mSubscriberHost != null) {
            attachSubscriberHostView();
        }
        if (mSubscriberCelebrity != null) {
            attachSubscriberCelebrityView();
        }

        checkSubscriberViewsContainer();
    }

    /**
     * Creates and connects the backstage session once; after connecting it publishes the preview
     * and starts updateFanRecord, and a disconnect takes the user out of line.
     */
    private void backstageSessionConnect() {
        if (mBackstageSession == null) {
            mBackstageSession = new Session.Builder(this, mApiKey, mBackstageSessionId)
                    .connectionEventsSuppressed(true)
                    .build();
            mBackstageSession.setSessionListener(new Session.SessionListener() {

                @Override
                public void onConnected(Session session) {
                    mConnectionError = false;
                    DebugUtil.log("Successfully backstage fan connects.");
                    DebugUtil.log("Attempting publishes backstage fan.");

                    if (mBackstageSession != null) {
                        mBackstageSession.publish(mPublisher);
                    }
                    updateFanRecord();

                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, null, null);
                    Rollbar.instance().info("backstageSession.onConnected", params);
                }

                @Override
                public void onDisconnected(Session session) {
                    DebugUtil.log("Disconnected from backstage session.");
                    leaveLine();

                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, null, null);
                    Rollbar.instance().warning("backstageSession.onDisconnected", params);
                }

                @Override
                public void onStreamDropped(Session session, Stream stream) {
                    String streamData = stream.getConnection().getData();
                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, stream, null);
                    Rollbar.instance().warning("backstageSession.onStreamDropped", params);

                    // Streams without connection data cannot be given a role and are skipped.
                    if (streamData == null) {
                        return;
                    }
                    EventStreamData stream_data =
                            gson.fromJson(streamData, EventStreamData.class);
                    String stream_connection_id = stream.getConnection().getConnectionId();
                    if (stream_data != null && stream_data.userType != null) {
                        switch (stream_data.userType) {
                            case PRODUCER:
                                // Only the producer stream that was stored is cleared, matched by
                                // connection id, and its private call subscription is dropped.
                                if (mProducerStream != null && mProducerStream.getConnection().
                                        getConnectionId().equals(stream_connection_id)) {
                                    unSubscribeProducer();
                                    mProducerStream = null;
                                    mProducerConnection = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                }

                @Override
                public void onStreamReceived(Session session, Stream stream) {
                    String streamData = stream.getConnection().getData();
                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, stream, null);
                    Rollbar.instance().info("backstageSession.onStreamReceived", params);

                    if (streamData == null) {
                        return;
                    }
                    EventStreamData stream_data =
                            gson.fromJson(streamData, EventStreamData.class);
                    if (stream_data != null && stream_data.userType != null) {
                        switch (stream_data.userType) {
                            case PRODUCER:
                                // The first producer stream is kept; later ones are ignored until
                                // it drops.
                                if (mProducerStream == null) {
                                    mProducerStream = stream;
                                    mProducerConnection = mProducerStream.getConnection();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onError(Session session, OpentokError opentokError) {
                    ErrorCode code = opentokError.getErrorCode();

                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, null, opentokError);
                    Rollbar.instance().error("backstageSession.onError", params);

                    // Only dropped or failed connections tear the sessions down; other errors are
                    // only reported.
                    if (code == ErrorCode.ConnectionDropped ||
                            code == ErrorCode.ConnectionFailed) {
                        cleanViews();
                        // The connection-lost notice shows once until a session connects again.
                        if (!mConnectionError) {
                            mNotification.show(R.string.connection_lost);
                        }
                        disableGetInLine();
                        eventImage.setVisibility(View.VISIBLE);
                        mConnectionError = true;
                        // The warning goes out before restartOpentokObjects because it needs the
                        // backstage session and the producer connection, which the restart nulls.
                        sendWarningSignal();
                        restartOpentokObjects();
                    }
                }
            });
            mBackstageSession.setSignalListener(this);
            mBackstageSession.setReconnectionListener(this);
            mBackstageSession.connect(mBackstageToken);
        }
    }

    /**
     * Tells the producer this fan lost connection, sending its own stream's connection id, or an
     * empty string without a stream, with connected and subscribing set to false; it is sent only
     * when both the backstage session and the producer connection are known.
     */
    private void sendWarningSignal() {
        if (mBackstageSession != null && mProducerConnection != null) {
            String data = "{\"connectionId\":\"" +
                    (mPublisher != null && mPublisher.getStream() != null ? mPublisher.getStream().
                            getConnection().getConnectionId() : "") + "\", \"connected\":\"false\", \"subscribing\":\"false\"}";
            mBackstageSession.sendSignal("warning", data);
            DebugUtil.log("sendWarningSignal sent =>" + data);
        }
    }

    /**
     * Skipped while the activity is finishing, and while a dialog already exists.
     */
    private void showReconnectingDialog() {
        if (isFinishing()) {
            return;
        }

        if (mReconnectionsDialog == null) {
            mReconnectionsDialog = new ProgressDialog(OnAirChatVideoActivity.this);
            mReconnectionsDialog
                    .setTitle(getString(R.string.session_reconnecting_title));
            mReconnectionsDialog.setMessage(getString(R.string.session_reconnecting));
            mReconnectionsDialog.show();
        }
    }

    /**
     * Setting the field to null lets the next reconnect build a new dialog.
     */
    private void dismissReconnectingDialog() {
        if (mReconnectionsDialog != null && mReconnectionsDialog.isShowing()) {
            mReconnectionsDialog.dismiss();
            mReconnectionsDialog = null;
        }
    }

    /**
     * First step of the token chain: it exchanges the fan path and admin id for an access token; a
     * null response or token throws inside the filter and ends in the error handler, which only
     * logs.
     */
    private void createToken(String fanPath) {
        DebugUtil.log("createToken...");
        final String cToken =
                "https://opentokapi-prod.pellevik.com/api/auth/token-fan";
        final CreateAuthTokenBody body = new CreateAuthTokenBody(fanPath, event.adminId);
        final PellevikApi api = UserOperations.getInstance().api();
        Subscription subscription = api.createEventToken(cToken, body)
                .filter(response -> {
                    if (response == null || response.token() == null) {
                        throw new RuntimeException("error response");
                    }
                    return true;
                })
                .map(response -> response.token())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accessToken -> {
                    // The same body is reused for the fan token request.
                    authToken = "Bearer " + accessToken;
                    createFanToken(body);
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Second step: with the bearer token it fetches the API key and both session ids and tokens,
     * then signs in; auth must run after these fields are set, because connectToPresence and
     * getInline read them.
     */
    private void createFanToken(CreateAuthTokenBody body) {
        final String cToken =
                "https://opentokapi-prod.pellevik.com/api/event/create-token-fan";
        final PellevikApi api = UserOperations.getInstance().api();
        Subscription subscription = api.createEventFanToken(cToken, authToken, body)
                .filter(new Func1<EventCreateTokenResponse, Boolean>() {
                    @Override
                    public Boolean call(EventCreateTokenResponse response) {
                        if (response == null) {
                            throw new RuntimeException("error response");
                        }
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<EventCreateTokenResponse>() {
                    @Override
                    public void call(EventCreateTokenResponse response) {
                        mApiKey = response.apiKey();
                        mToken = response.stageToken();
                        mSessionId = response.stageSessionId();
                        mBackstageToken = response.backstageToken();
                        mBackstageSessionId = response.backstageSessionId();
                        auth();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Creates and connects the stage session once; on connect it starts the status listener and,
     * for a user saved as in line, offers to join again.
     */
    private void sessionConnect() {
        if (mSession == null) {

            mSession = new Session.Builder(this, mApiKey, mSessionId)
                    .connectionEventsSuppressed(true)
                    .build();
            mSession.setSessionListener(new Session.SessionListener() {

                @Override
                public void onConnected(Session session) {
                    mConnectionError = false;
                    DebugUtil.log("Connected to session");
                    checkEventStatus();
                    if (isUserInQueue) {
                        showJoinAgainAlert();
                    }

                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, null, null);
                    Rollbar.instance().info("session.onConnected", params);
                }

                @Override
                public void onDisconnected(Session session) {
                    DebugUtil.log("Disconnected from the session.");
                    // Views are cleared and the user is no longer on stage; the session objects
                    // stay until restartOpentokObjects.
                    cleanViews();
                    mUserIsOnstage = false;

                    dismissReconnectingDialog();

                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, null, null);
                    Rollbar.instance().warning("session.onDisconnected", params);
                }

                @Override
                public void onStreamDropped(Session session, Stream stream) {
                    String streamData = stream.getConnection().getData();
                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, stream, null);
                    Rollbar.instance().warning("session.onStreamDropped", params);

                    // The connection id is read before the data check so each role can match its
                    // stored stream.
                    String stream_connection_id = stream.getConnection().getConnectionId();
                    boolean mine = session.getSessionId().equals(mSessionId);
                    if (streamData == null) {
                        return;
                    }
                    EventStreamData stream_data =
                            gson.fromJson(streamData, EventStreamData.class);
                    if (stream_data != null && stream_data.userType != null) {
                        switch (stream_data.userType) {
                            case HOST:
                                if (mHostStream != null && mHostStream
                                        .getConnection().getConnectionId()
                                        .equals(stream_connection_id)) {
                                    mHostStream = null;
                                    unsubscribeHostFromStream(stream);
                                }
                                break;
                            case CELEBRITY:
                                if (mCelebrityStream != null && mCelebrityStream
                                        .getConnection().getConnectionId()
                                        .equals(stream_connection_id)) {
                                    mCelebrityStream = null;
                                    unsubscribeCelebrityFromStream(stream);
                                }
                                break;
                            case FAN:
                                // A dropped fan stream counts only on the stage session, which
                                // mine checks against mSessionId.
                                if (mFanStream != null && mine && mFanStream
                                        .getConnection().getConnectionId()
                                        .equals(stream_connection_id)) {
                                    mFanStream = null;
                                    unsubscribeFanFromStream(stream);
                                }
                                break;
                            case PRODUCER:
                                if (mProducerStreamOnstage != null && mProducerStreamOnstage.
                                        getConnection().getConnectionId().equals(stream_connection_id)) {
                                    // When the stage producer stream drops, a private call with it
                                    // ends.
                                    endPrivateCall();
                                    mProducerStreamOnstage = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onStreamReceived(Session session, Stream stream) {
                    String streamData = stream.getConnection().getData();
                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, stream, null);
                    Rollbar.instance().info("session.onStreamReceived", params);

                    if (streamData == null) {
                        return;
                    }
                    EventStreamData stream_data =
                            gson.fromJson(streamData, EventStreamData.class);
                    if (stream_data != null && stream_data.userType != null) {
                        switch (stream_data.userType) {
                            case HOST:
                                // Each role keeps its first stream and subscribes to it; the
                                // subscribe methods return early while the event is not LIVE,
                                // leaving the stream stored for publishOnStage to retry.
                                if (mHostStream == null) {
                                    mHostStream = stream;
                                    subscribeHostToStream(mHostStream);
                                }
                                break;
                            case CELEBRITY:
                                if (mCelebrityStream == null) {
                                    mCelebrityStream = stream;
                                    subscribeCelebrityToStream(mCelebrityStream);
                                }
                                break;
                            case FAN:
                                if (mFanStream == null) {
                                    mFanStream = stream;
                                    subscribeFanToStream(mFanStream);
                                }
                                break;
                            case PRODUCER:
                                // The stage producer is stored but subscribed only in
                                // startPrivateCall.
                                if (mProducerStreamOnstage == null) {
                                    mProducerStreamOnstage = stream;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onError(Session session, OpentokError opentokError) {
                    final Map<String, Object> params = buildTokboxRollbarParams(
                            session, null, null, opentokError);
                    Rollbar.instance().error("session.onError", params);

                    ErrorCode code = opentokError.getErrorCode();
                    if (code == ErrorCode.ConnectionDropped ||
                            code == ErrorCode.ConnectionFailed) {
                        cleanViews();
                        if (!mConnectionError) {
                            mNotification.show(R.string.connection_lost);
                        }
                        disableGetInLine();
                        eventImage.setVisibility(View.VISIBLE);
                        mConnectionError = true;
                        sendWarningSignal();
                        restartOpentokObjects();
                    }
                }
            });
            mSession.setSignalListener(this);
            mSession.setReconnectionListener(this);
            mSession.connect(mToken);
        }
    }

    /**
     * Matches connectionId against each role's current stream, using an empty id when the role has
     * none, and swaps video for avatar or back; for the fan it also moves an audio-only fan from
     * the banner into the fan slot and records mAudioOnlyFan.
     */
    private void enableAudioOnlyView(String connectionId, boolean enable) {
        String host_connection_id = "";
        String celebrity_connection_id = "";
        String fan_connection_id = "";
        if (mHostStream != null) {
            host_connection_id = mHostStream.getConnection().getConnectionId();
        }
        if (mCelebrityStream != null) {
            celebrity_connection_id = mCelebrityStream.getConnection().getConnectionId();
        }
        if (mFanStream != null) {
            fan_connection_id = mFanStream.getConnection().getConnectionId();
        }
        if (connectionId.equals(host_connection_id)) {
            if (enable) {
                mSubscriberHost.getView().setVisibility(View.GONE);
                hostSubscriberView.displayAvatar(true);
            } else {
                mSubscriberHost.getView().setVisibility(View.VISIBLE);
                hostSubscriberView.displayAvatar(false);
            }
        }
        if (connectionId.equals(celebrity_connection_id)) {
            if (enable) {
                mSubscriberCelebrity.getView().setVisibility(View.GONE);
                celebritySubscriberView.displayAvatar(true);
            } else {
                mSubscriberCelebrity.getView().setVisibility(View.VISIBLE);
                celebritySubscriberView.displayAvatar(false);
            }
        }
        if (connectionId.equals(fan_connection_id)) {
            if (enable) {
                // An audio-only fan always shows in the fan slot, since the banner has no room for
                // an avatar.
                fanSubscriberBottomBannerView.setVisibility(View.GONE);
                fanSubscriberView.setVisibility(View.VISIBLE);
                mSubscriberFan.getView().setVisibility(View.GONE);
                fanSubscriberView.displayAvatar(true);
                mAudioOnlyFan = true;
            } else {
                mSubscriberFan.getView().setVisibility(View.VISIBLE);
                fanSubscriberView.displayAvatar(false);
                mAudioOnlyFan = false;
            }
        }
    }

    /**
     * Subscribes to the host only while the event is LIVE; listener callbacks toggle avatar and
     * spinner as the host's video turns off and on.
     */
    private void subscribeHostToStream(Stream stream) {
        if (event.status != OnAirEventStatus.LIVE) {
            DebugUtil.log("attempt to subscribe host stream but the event was not in live.");
            return;
        }
        mSubscriberHost = new Subscriber.Builder(this, stream).build();
        hostSubscriberView.setVisibility(View.VISIBLE);
        mSubscriberHost.setVideoListener(new SubscriberKit.VideoListener() {

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
                DebugUtil.log("The host video is disabled, reason: " + reason);
                if (mSubscriberHost != null) {
                    mSubscriberHost.getView().setVisibility(View.GONE);
                }
                if (hostSubscriberView !=null) {
                    hostSubscriberView.displayAvatar(true);
                    hostSubscriberView.displaySpinner(false);
                }
                enableAudioOnlyView(stream.getConnection()
                        .getConnectionId(), true);

            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
                DebugUtil.log("The host video is enabled, reason: " + reason);
                mSubscriberHost.getView().setVisibility(View.VISIBLE);
                hostSubscriberView.displayAvatar(false);
                hostSubscriberView.displaySpinner(true);
                enableAudioOnlyView(stream.getConnection()
                        .getConnectionId(), false);
            }

            // Attaches the host view once video data comes in.
            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                hostSubscriberView.displaySpinner(false);
                attachSubscriberHostView();
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                // empty
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                // empty
            }
        });
        // Applies a running private call's mute to the new subscriber right after subscribing.
        mSession.subscribe(mSubscriberHost);
        if (mOnstageMuted) {
            mSubscriberHost.setSubscribeToAudio(false);
        }
        // A stream without video goes straight to the avatar view.
        if (stream.hasVideo()) {
            hostSubscriberView.displaySpinner(true);
        } else {
            enableAudioOnlyView(mSubscriberHost.getStream().getConnection()
                    .getConnectionId(), true);
        }
        hostSubscriberView.setVisibility(View.VISIBLE);
        checkSubscriberViewsContainer();

    }

    /**
     * Same flow as the host, for the celebrity slot.
     */
    private void subscribeCelebrityToStream(final Stream stream) {
        if (event.status != OnAirEventStatus.LIVE) {
            DebugUtil.log("attempt to subscribe celebrity stream but the event was not in live.");
            return;
        }
        mSubscriberCelebrity = new Subscriber.Builder(this, stream).build();
        mSubscriberCelebrity.setVideoListener(new SubscriberKit.VideoListener() {

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
                DebugUtil.log("The celebrity video is disabled, reason: " + reason);
                if (mSubscriberCelebrity != null) {
                    mSubscriberCelebrity.getView().setVisibility(View.GONE);
                }
                if (celebritySubscriberView != null) {
                    celebritySubscriberView.displayAvatar(true);
                    celebritySubscriberView.displaySpinner(false);
                }
                enableAudioOnlyView(stream.getConnection()
                        .getConnectionId(), true);
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
                DebugUtil.log("The celebrity video is enabled, reason: " + reason);
                mSubscriberCelebrity.getView().setVisibility(View.VISIBLE);
                celebritySubscriberView.displayAvatar(false);
                celebritySubscriberView.displaySpinner(true);
                enableAudioOnlyView(stream.getConnection()
                        .getConnectionId(), false);
            }

            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                celebritySubscriberView.displaySpinner(false);
                attachSubscriberCelebrityView();
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                DebugUtil.log("mSubscriberCelebrity.onVideoDisableWarning");
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                DebugUtil.log("mSubscriberCelebrity.onVideoDisableWarningLifted");
            }
        });
        mSession.subscribe(mSubscriberCelebrity);
        if (mOnstageMuted) {
            mSubscriberCelebrity.setSubscribeToAudio(false);
        }
        if (stream.hasVideo()) {
            celebritySubscriberView.displaySpinner(true);
        } else {
            enableAudioOnlyView(mSubscriberCelebrity.getStream().getConnection()
                    .getConnectionId(), true);
        }
        celebritySubscriberView.setVisibility(View.VISIBLE);
        checkSubscriberViewsContainer();
    }

    /**
     * The fan goes to the bottom banner or the fan slot depending on enableBottomBanner at
     * subscribe time, and the video listener is set only when the stream has video.
     */
    private void subscribeFanToStream(final Stream stream) {
        if (event.status != OnAirEventStatus.LIVE) {
            DebugUtil.log("attempt to subscribe fan stream but the event was not in live.");
            return;
        }
        mSubscriberFan = new Subscriber.Builder(this, stream).build();
        if (stream.hasVideo()) {
            if (enableBottomBanner) {
                fanSubscriberBottomBannerView.setVisibility(View.VISIBLE);
                mSubscriberFan.setVideoListener(new SubscriberKit.VideoListener() {

                    @Override
                    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
                        if (mSubscriberFan != null) {
                            mSubscriberFan.getView().setVisibility(View.GONE);
                        }
                        if (fanSubscriberBottomBannerView != null) {
                            fanSubscriberBottomBannerView.displayAvatar(true);
                            fanSubscriberBottomBannerView.displaySpinner(false);
                        }
                        enableAudioOnlyView(stream.getConnection()
                                .getConnectionId(), true);
                    }

                    @Override
                    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
                        mSubscriberFan.getView().setVisibility(View.VISIBLE);
                        fanSubscriberBottomBannerView.displayAvatar(false);
                        fanSubscriberBottomBannerView.displaySpinner(true);
                        enableAudioOnlyView(stream.getConnection()
                                .getConnectionId(), false);
                    }

                    @Override
                    public void onVideoDataReceived(SubscriberKit subscriberKit) {
                        fanSubscriberBottomBannerView.displayAvatar(false);
                        attachSubscriberFanView();
                    }

                    @Override
                    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                        // empty
                    }

                    @Override
                    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                        // empty
                    }
                });
            } else {
                fanSubscriberView.setVisibility(View.VISIBLE);
                mSubscriberFan.setVideoListener(new SubscriberKit.VideoListener() {

                    @Override
                    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
                        if (mSubscriberFan != null) {
                            mSubscriberFan.getView().setVisibility(View.GONE);
                        }
                        if (fanSubscriberView != null) {
                            fanSubscriberView.displayAvatar(true);
                            fanSubscriberView.displaySpinner(false);
                        }
                        enableAudioOnlyView(stream.getConnection()
                                .getConnectionId(), true);
                    }

                    @Override
                    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
                        if (mSubscriberFan != null) {
                            mSubscriberFan.getView().setVisibility(View.VISIBLE);
                        }
                        if (fanSubscriberView != null) {
                            fanSubscriberView.displayAvatar(false);
                            fanSubscriberView.displaySpinner(true);
                        }
                        enableAudioOnlyView(stream.getConnection()
                                .getConnectionId(), false);
                    }

                    @Override
                    public void onVideoDataReceived(SubscriberKit subscriberKit) {
                        if (fanSubscriberView != null) {
                            fanSubscriberView.displayAvatar(false);
                        }
                        attachSubscriberFanView();
                    }

                    @Override
                    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                        // empty
                    }

                    @Override
                    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                        // empty
                    }
                });
            }
        }
        mSession.subscribe(mSubscriberFan);
        if (mOnstageMuted) {
            mSubscriberFan.setSubscribeToAudio(false);
        }
        if (stream.hasVideo()) {
            if (enableBottomBanner) {
                fanSubscriberBottomBannerView.displaySpinner(true);
                fanSubscriberBottomBannerView.setVisibility(View.VISIBLE);
            } else {
                fanSubscriberView.displaySpinner(true);
                fanSubscriberView.setVisibility(View.VISIBLE);
            }
            // Adds an event log entry naming the user, with the video-enabled wording.
            CreateEventLogBody body = new CreateEventLogBody(eventId, System.currentTimeMillis(), 1,
                    getResources().getString(R.string.comments_get_in_line,
                            AppSettings.getInstance().currentUser.user.fullName, "enabled"));

            UserOperations.getInstance().api().logUserComments("https://comments.pellevik.com/api/v1/event_logs", body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> DebugUtil.log("send user get in line log with enable video >>> "
                            + response.toString()), e -> DebugUtil.logError(e));

        } else {
            // The audio-only path logs the same entry with the disabled wording.
            enableAudioOnlyView(mSubscriberFan.getStream().getConnection()
                    .getConnectionId(), true);
            UserOperations.getInstance().api()
                    .logUserComments("https://comments.pellevik.com/api/v1/event_logs",
                            new CreateEventLogBody(eventId, System.currentTimeMillis(), 1,
                                    getResources().getString(R.string.comments_get_in_line,
                                            AppSettings.getInstance().currentUser.user.fullName, "disabled")))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ApiResponse>() {
                        @Override
                        public void call(ApiResponse response) {
                            DebugUtil.log("send user get in line log with disable video >>> " + response.toString());
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            DebugUtil.logError(throwable);
                        }
                    });
        }
        checkSubscriberViewsContainer();
    }

    /**
     * The subscriber is dropped only when it belongs to the dropped stream, but the slot is hidden
     * either way.
     */
    private void unsubscribeHostFromStream(Stream stream) {
        if ((mSubscriberHost != null)
                && mSubscriberHost.getStream().equals(stream)) {
            hostSubscriberView.removeView(mSubscriberHost.getView());
            mSubscriberHost = null;
            hostSubscriberView.displaySpinner(false);
        }
        hostSubscriberView.setVisibility(View.GONE);
        checkSubscriberViewsContainer();
    }

    private void unsubscribeCelebrityFromStream(Stream stream) {
        if ((mSubscriberCelebrity != null)
                && mSubscriberCelebrity.getStream().equals(stream)) {
            celebritySubscriberView.removeView(mSubscriberCelebrity.getView());
            mSubscriberCelebrity = null;
            celebritySubscriberView.displaySpinner(false);
        }
        celebritySubscriberView.setVisibility(View.GONE);
        checkSubscriberViewsContainer();
    }

    /**
     * Resizes for the current orientation, removes the fan view from whichever container holds it,
     * restores the full row height after the banner, and re-attaches host and celebrity.
     */
    private void unsubscribeFanFromStream(Stream stream) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyEnableBottomBannerLANDSCAPE();
        } else {
            applyEnableBottomBannerPORTRAIT();
        }

        if ((mSubscriberFan != null)
                && mSubscriberFan.getStream().equals(stream)) {
            if (!enableBottomBanner) {
                fanSubscriberView.removeView(mSubscriberFan.getView());
                mSubscriberFan = null;
                fanSubscriberView.displaySpinner(false);
            }
            if (enableBottomBanner) {
                fanSubscriberBottomBannerView.removeView(mSubscriberFan.getView());
                mSubscriberFan = null;
                fanSubscriberBottomBannerView.displaySpinner(false);
                ViewGroup.LayoutParams params = subscribeLinearLayout.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                subscribeLinearLayout.setLayoutParams(params);
            }
        }
        fanSubscriberView.setVisibility(View.GONE);
        fanSubscriberBottomBannerView.setVisibility(View.GONE);
        if (mSubscriberHost != null) {
            attachSubscriberHostView();
        }

        if (mSubscriberCelebrity != null) {
            attachSubscriberCelebrityView();
        }
        checkSubscriberViewsContainer();
    }

    /**
     * Shows the event image only when all five video views are gone; any visible one shows the
     * subscriber area instead.
     */
    private void checkSubscriberViewsContainer() {
        if ((celebritySubscriberView.getVisibility() == View.GONE)
                && hostSubscriberView.getVisibility() == View.GONE
                && fanSubscriberView.getVisibility() == View.GONE
                && fanSubscriberBottomBannerView.getVisibility() == View.GONE
                && fanPublisherView.getVisibility() == View.GONE) {
            subscriberViews.setVisibility(View.GONE);
            eventImageContainer.setVisibility(View.VISIBLE);
        } else {
            subscriberViews.setVisibility(View.VISIBLE);
            eventImageContainer.setVisibility(View.GONE);
        }

        checkViewVisible();

    }

    /**
     * Returns half of the rounded pixel size: 10 dp at density 3 gives (int) 30.5 = 30, then 30 /
     * 2 = 15.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f) / 2;
    }

    /**
     * In portrait with two or more visible slots, both containers are set to screen width divided
     * by the count, capped at three: a 1080 px width gives 540 px for two slots and 360 px for
     * three or four.
     */
    private void checkViewVisible() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        int multipleView = 0;
        if (hostSubscriberView.getVisibility() != View.GONE) {
            multipleView += 1;
        }
        if (fanSubscriberView.getVisibility() != View.GONE) {
            multipleView += 1;
        }
        if (celebritySubscriberView.getVisibility() != View.GONE) {
            multipleView += 1;
        }
        if (fanPublisherView.getVisibility() != View.GONE) {
            multipleView += 1;
        }


        multipleView = (multipleView <= 3) ? multipleView : 3;

        if (multipleView > 1) {
            // The casts assume subscribeLinearLayout sits in a FrameLayout and subscriberViews in
            // a LinearLayout.
            final FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) subscribeLinearLayout.getLayoutParams();
            final LinearLayout.LayoutParams params1 =
                    (LinearLayout.LayoutParams) subscriberViews.getLayoutParams();

            WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            int viewHeight = wm.getDefaultDisplay().getWidth()/multipleView;

            params1.height = params.height = viewHeight ;

            subscribeLinearLayout.setLayoutParams(params);
            subscriberViews.setLayoutParams(params1);
        }

    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        if (type == null) {
            return;
        }
        DebugUtil.log("onSignalReceived:\ntype: " + type + "\ndata: " + data);

        EventStreamData stream_data = null;
        String conn_data = connection.getData();
        if (conn_data != null) {
            stream_data = gson.fromJson(conn_data, EventStreamData.class);
            if (stream_data.userType != EventUserType.PRODUCER
                    && stream_data.userType != EventUserType.FAN
                    && stream_data.userType != EventUserType.CELEBRITY
                    && stream_data.userType != EventUserType.HOST
                    && stream_data.userType != EventUserType.BACKSTAGE_FAN) {
                DebugUtil.log("Got a signal from an unexpected origin. Ignoring");
                return;
            }
        }


        Map<String, Object> params = buildTokboxRollbarParams(
                session, connection, null, null);
        params.put("type", type);
        params.put("data", data);
        Rollbar.instance().info("onSignalReceived", params);

        switch (type) {
            case "joinBackstage":
                Analytics.goesBackstage();
                joinBackstage();
                break;
            case "disconnectBackstage":
                Analytics.removedFromBackstage();
                disconnectBackstage();
                break;
            case "joinHost":
                connectWithOnstage();
                break;
            case "joinHostNow":
                Analytics.startFanLine();
                joinHostNow();
                break;
            case "finishEvent":
                finishEvent();
                break;
            case "disconnect":
                // A disconnect from a celebrity or host is ignored; from anyone else, the producer
                // included, it takes this fan off stage.
                if (stream_data != null
                        && (stream_data.userType == EventUserType.CELEBRITY
                        || stream_data.userType == EventUserType.HOST)) {
                    break;
                } else {
                    Analytics.removedFromFanLine();
                    disconnectFromOnstage();
                }
                break;
            case "videoOnOff":
                videoOnOff(data);
                break;
            case "muteAudio":
                muteAudio(data);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the "video" field: "on" turns publishing video on, and any other value, missing data
     * included, turns it off; the views follow for the stage slot or for the backstage preview
     * while it is visible.
     */
    private void videoOnOff(String data) {
        EventSignalData signal_data = null;
        String video = "";
        if (data != null) {
            signal_data = gson.fromJson(data, EventSignalData.class);
            video = signal_data.video;
        }
        boolean value = video.equals("on");
        mPublisher.setPublishVideo(value);
        if (mUserIsOnstage) {
            if (video.equals("on")) {
                mPublisher.getView().setVisibility(View.VISIBLE);
                fanSubscriberView.displayAvatar(false);
                mAudioOnlyFan = false;
            } else {
                mPublisher.getView().setVisibility(View.GONE);
                fanSubscriberView.displayAvatar(true);
                mAudioOnlyFan = true;
            }
        } else {
            if (fanPublisherView.getVisibility() == View.VISIBLE) {
                if (video.equals("on")) {
                    mPublisher.getView().setVisibility(View.VISIBLE);
                    fanPublisherView.showAvatar();
                } else {
                    mPublisher.getView().setVisibility(View.GONE);
                    fanPublisherView.hideAvatar();
                }
            }
        }
    }

    /**
     * "on" mutes the publisher's audio; any other value, missing data included, unmutes it.
     */
    private void muteAudio(String data) {
        EventSignalData signal_data = null;
        String mute = "";
        if (data != null) {
            signal_data = gson.fromJson(data, EventSignalData.class);
            mute = signal_data.mute;
        }
        boolean value = mute.equals("on");
        mPublisher.setPublishAudio(!value);
    }

    /**
     * Takes the fan off stage: unpublishes from the stage session, hides the fan slot, leaves
     * backstage, destroys the publisher and thanks the user.
     */
    private void disconnectFromOnstage() {
        Analytics.endFanLine();
        mUserIsOnstage = false;
        fanSubscriberView.displayAvatar(false);
        mSession.unpublish(mPublisher);
        fanPublisherView.detachPublisherView(mPublisher);
        fanSubscriberView.setVisibility(View.GONE);
        checkSubscriberViewsContainer();
        disconnectBackstageSession();
        if (mPublisher != null) {
            mPublisher.destroy();
        }
        updateViewsWidth();
        hideGoLiveView();
        mNotification.show(R.string.thanks_for_participating);
    }

    /**
     * Marks the event closed; an on-stage fan leaves through disconnectFromOnstage, anyone else
     * drops both sessions, and the closed layout follows.
     */
    private void finishEvent() {
        event.status = OnAirEventStatus.CLOSED;
        if (mUserIsOnstage) {
            disconnectFromOnstage();
        } else {
            disconnectBackstageSession();
            disconnectStageSession();
        }
        initClosedEventUI();
    }

    /**
     * Shows the end image, or the start image when there is none, and makes it tap to replay the
     * archive or show that no replay exists; all video slots are hidden.
     */
    private void initClosedEventUI() {
        subscriberViews.setVisibility(View.GONE);
        String eventImageUrl = event.endImage;
        if ((eventImageUrl == null || eventImageUrl.isEmpty())) {
            eventImage.setImageURI(event.startImage);
        } else {
            eventImage.setImageURI(eventImageUrl);
        }

        videoIndicator.setVisibility(View.VISIBLE);
        hideGetInMenu();

        eventImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event.archiveUrl == null ||
                        event.archiveUrl.isEmpty()) {
                    mNotification.show(R.string.live_replay_unavailable);
                } else {
                    replayVideo();
                }
            }
        });

        celebritySubscriberView.setVisibility(View.GONE);
        fanSubscriberView.setVisibility(View.GONE);
        hostSubscriberView.setVisibility(View.GONE);

        hostSubscriberView.displayAvatar(false);
        celebritySubscriberView.displayAvatar(false);
        fanSubscriberView.displayAvatar(false);
        fanPublisherView.hidePublisher(mPublisher);
        fanPublisherView.setVisibility(View.GONE);
        checkSubscriberViewsContainer();
    }

    /**
     * The producer pulled the fan backstage: the preview shows, and the notice names video or
     * audio only.
     */
    private void joinBackstage() {
        mOnBackstage = true;
        mPublisher.setPublishVideo(mUserVideoEnable);
        fanPublisherView.showPublisher(mPublisher);
        mNotification.showNotification((mUserVideoEnable ?
                Notification.TYPE.BACKSTAGE :
                Notification.TYPE.BACKSTAGE_AUDIO_ONLY));
    }

    /**
     * Back in line from backstage: preview and notice hidden.
     */
    private void disconnectBackstage() {
        mOnBackstage = false;
        fanPublisherView.hidePublisher(mPublisher);
        mNotification.hide();
    }

    /**
     * The joinHost signal: the preview leaves the backstage session, which stays connected, and
     * the go-live dialog appears; a paid event's order is fulfilled at this point.
     */
    private void connectWithOnstage() {
        fanPublisherView.hidePublisher(mPublisher);
        disableGetInLine();

        if (mBackstageSession != null) {
            mBackstageSession.unpublish(mPublisher);
        }
        showGoLiveView();
        mNotification.hide();

        if (eventPrice > 0) {
            final String orderFulfillUrl = genPaymentUrl("/api/v1/orders/fulfill_product_order");
            executeRequest(
                    UserOperations.getInstance().api().fulfillOrder(orderFulfillUrl, genUserToken(), new RequestFulfillOrder(true, eventId)),
                    new BaseObserverBridge<Void>(false, OnAirChatVideoActivity.this) {
                        @Override
                        protected void onSuccess(Void response) {
                            Timber.tag(TAG_ONAIR_EVENT).i("fulfill order");
                        }
                    });
        }

    }

    /**
     * The joinHostNow signal: the backstage publisher is destroyed and replaced by a plain
     * publisher for the stage, whose stream creation marks the record as on stage with the new
     * stream id.
     */
    private void joinHostNow() {
        hideGoLiveView();
        mOnBackstage = false;
        fanPublisherView.hidePublisher(mPublisher);
        mBackstageSession.unpublish(mPublisher);
        fanPublisherView.detachPublisherView(mPublisher);
        mPublisher.destroy();
        final String userName = AppSettings.getInstance().currentUser.user.fullName;
        mPublisher = new Publisher.Builder(this).name(userName + "'s Stream")
                .build();
        mPublisher.setPublishVideo(mUserVideoEnable);
        mPublisher.setPublisherListener(new PublisherKit.PublisherListener() {

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                final Map<String, Object> params = buildTokboxRollbarParams(
                        null, null, null, opentokError);
                Rollbar.instance().error("joinHostNow, onError", params);
            }

            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                activeFan.setOnStage(true);
                updateStreamId();

                final Map<String, Object> params = buildTokboxRollbarParams(
                        null, null, stream, null);
                Rollbar.instance().info("joinHostNow, onStreamCreated", params);
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                final Map<String, Object> params = buildTokboxRollbarParams(
                        null, null, stream, null);
                Rollbar.instance().info("joinHostNow, onStreamDestroyed", params);
            }
        });
        mNotification.showNotification((mUserVideoEnable ?
                Notification.TYPE.LIVEONAIR_VIDEO :
                Notification.TYPE.LIVEONAIR_AUDIO));
        publishOnStage();
    }

    /**
     * Private call while backstage: the stage audio is muted and the producer's backstage stream
     * is subscribed; without a producer stream nothing happens.
     */
    private void subscribeProducer() {
        if (mBackstageSession == null) {
            return;
        }
        DebugUtil.log("subscribeProducer");
        if (mProducerStream != null) {
            muteOnstage(true);
            mSubscriberProducer = new Subscriber.Builder(this, mProducerStream).build();
            mBackstageSession.subscribe(mSubscriberProducer);
            mNotification.showNotification(Notification.TYPE.PRIVATE_CALL);
        }
    }

    /**
     * Ends the backstage private call, unmutes the stage and restores the backstage notice, or
     * hides it when the user is no longer backstage.
     */
    private void unSubscribeProducer() {
        DebugUtil.log("unSubscribeProducer");
        if (mProducerStream != null && mSubscriberProducer != null && mBackstageSession != null) {
            muteOnstage(false);
            mBackstageSession.unsubscribe(mSubscriberProducer);
            mSubscriberProducer = null;
            if (mOnBackstage) {
                mNotification.showNotification((mUserVideoEnable ?
                        Notification.TYPE.BACKSTAGE :
                        Notification.TYPE.BACKSTAGE_AUDIO_ONLY));
            } else {
                mNotification.hide();
            }
        }
    }

    /**
     * On-stage private call with the stage producer; it needs both the producer stream and a
     * publisher.
     */
    private void startPrivateCall() {
        DebugUtil.log("startPrivateCall");
        if (mProducerStreamOnstage != null && mPublisher != null) {
            mSubscriberProducerOnstage =
                    new Subscriber.Builder(this, mProducerStreamOnstage).build();
            mSession.subscribe(mSubscriberProducerOnstage);
            mNotification.showNotification(Notification.TYPE.PRIVATE_CALL);
            muteOnstage(true);
        }
    }

    /**
     * The stage is unmuted first, so audio returns even when no producer subscription exists.
     */
    private void endPrivateCall() {
        DebugUtil.log("endPrivateCall");
        muteOnstage(false);
        if (mUserIsOnstage) {
            mNotification.hide();
        }
        if (mProducerStreamOnstage != null && mSubscriberProducerOnstage != null) {
            mSession.unsubscribe(mSubscriberProducerOnstage);
            mSubscriberProducerOnstage = null;
            mNotification.hide();
        }
    }

    /**
     * Applies to the current subscribers now and, through mOnstageMuted, to any created later.
     */
    private void muteOnstage(boolean mute) {
        mOnstageMuted = mute;
        if (mSubscriberHost != null) {
            mSubscriberHost.setSubscribeToAudio(!mute);
        }
        if (mSubscriberFan != null) {
            mSubscriberFan.setSubscribeToAudio(!mute);
        }
        if (mSubscriberCelebrity != null) {
            mSubscriberCelebrity.setSubscribeToAudio(!mute);
        }
    }

    /**
     * Writes the stage stream id into the fan record.
     */
    private void updateStreamId() {
        activeFan.setStreamId(mPublisher.getStream().getStreamId());
        activeFanRef.setValue(activeFan);
    }

    /**
     * Reuses the same dialog instance across shows.
     */
    private void showGoLiveView() {
        if (goLiveDialog == null) {
            goLiveDialog = new AlertDialog.Builder(this)
                    .setView(R.layout.go_live_dialog).create();
        }
        goLiveDialog.show();
    }

    private void hideGoLiveView() {
        if (goLiveDialog != null && goLiveDialog.isShowing()) {
            goLiveDialog.dismiss();
        }
    }

    /**
     * Publishes on stage and, two seconds later, marks the user on stage, moves the preview into
     * the fan slot and subscribes to host and celebrity streams that were stored but not yet
     * subscribed.
     */
    private void publishOnStage() {
        // Without a session or publisher the go-live dialog is closed and nothing is published.
        if (mSession == null || mPublisher == null) {
            hideGoLiveView();
            return;
        }
        mSession.publish(mPublisher);
        Subscription subscription = Observable.empty()
                .delay(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .toCompletable()
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        DebugUtil.log("mUserIsOnstage: true");
                        mUserIsOnstage = true;
                        attachPublisherViewToFanView();
                        if (mHostStream != null && mSubscriberHost == null) {
                            subscribeHostToStream(mHostStream);
                        }
                        if (mCelebrityStream != null && mSubscriberCelebrity == null) {
                            subscribeCelebrityToStream(mCelebrityStream);
                        }
                        updateViewsWidth();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onReconnecting(Session session) {
        final Map<String, Object> params = buildTokboxRollbarParams(
                session, null, null, null);
        Rollbar.instance().warning("reconnecting", params);

        showReconnectingDialog();
        UserOperations.getInstance().api()
                .logUserComments("https://comments.pellevik.com/api/v1/event_logs",
                        new CreateEventLogBody(eventId, System.currentTimeMillis(), 1,
                                getResources().getString(R.string.comments_session_reconnecting,
                                        AppSettings.getInstance().currentUser.user.fullName)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse>() {
                    @Override
                    public void call(ApiResponse response) {
                        DebugUtil.log("user session reconnecting >>> " + response.toString());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });

    }

    @Override
    public void onReconnected(Session session) {
        final Map<String, Object> params = buildTokboxRollbarParams(
                session, null, null, null);
        Rollbar.instance().warning("reconnected", params);

        dismissReconnectingDialog();
        UserOperations.getInstance().api()
                .logUserComments("https://comments.pellevik.com/api/v1/event_logs",
                        new CreateEventLogBody(eventId, System.currentTimeMillis(), 1,
                                getResources().getString(R.string.comments_session_reconnected,
                                        AppSettings.getInstance().currentUser.user.fullName)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse>() {
                    @Override
                    public void call(ApiResponse response) {
                        DebugUtil.log("user session reconnected >>> " + response.toString());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });

    }

    private void reSendMessage(int position, Comment comment) {

    }

    /**
     * Offers a retry for a failed message; Yes passes its position and comment to reSendMessage,
     * No cancels.
     */
    protected void messageErrorTapped(final int position, final Comment comment) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.af_message_failed_send_title))
                .setMessage(getString(R.string.af_message_failed_send_prompt))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> reSendMessage(position, comment))
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void stopRefreshingAnimation() {
    }

    /**
     * Sets the ad view's aspect ratio to the image's width over height: a 1200 x 300 image gives
     * 4.0.
     */
    private void updateTopImageViewSize(ImageInfo imageInfo) {
        int heightImage = imageInfo.getHeight();
        int heightView = topAdImage.getLayoutParams().height;
        float aspectRatio = (float) imageInfo.getWidth() / heightImage;
        topAdImage.setAspectRatio(aspectRatio);
    }

    /**
     * Any showing dialog held in tips is closed first; the second button also saves the opt-out,
     * and hasShownTips is set once the dialog is shown.
     */
    private void showTutorialsDialog() {
        if (tips != null && tips.isShowing()) {
            tips.dismiss();
        }
        tips = AlertUtil.createAlertDialog(this, R.string.on_air_tips_title,
                R.string.event_tips_message, R.string.alert_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.on_air_tips_dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppSettings settings = AppSettings.getInstance();
                        settings.dontShowEventTips = true;
                        settings.saveSettings();
                    }
                });
        tips.show();
        hasShownTips = true;
    }

    /**
     * Tells the user they are now in line.
     */
    private void showInLineNotification() {
        mNotification.show(R.string.event_tips_clicked_in_line);
    }

    /**
     * The saved queue entry is cleared before asking, so declining leaves the user out of line;
     * joining reopens the video or audio choice.
     */
    private void showJoinAgainAlert() {
        if (tips != null && tips.isShowing()) {
            tips.dismiss();
        }
        final AppSettings settings = AppSettings.getInstance();
        final Set<String> inlineEvents = settings.inlineEvents;
        isUserInQueue = false;
        if (inlineEvents.contains(eventId)) {
            inlineEvents.remove(eventId);
            settings.saveSettings();
        }
        tips = AlertUtil.createAlertDialog(this, R.string.event_tips_join_again_title,
                R.string.event_tips_join_again_message, R.string.event_tips_button_join_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showGoLiveItemsDialog();
                    }
                }, R.string.event_tips_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        tips.show();
    }

    /**
     * Tears down both sessions and the publisher and forgets every stream and subscriber, so the
     * next sessionConnect or backstageSessionConnect builds fresh ones.
     */
    private void restartOpentokObjects() {
        disconnectStageSession();
        disconnectBackstageSession();
        mUserIsOnstage = false;
        if (mPublisher != null) {
            mPublisher.destroy();
        }
        mPublisher = null;
        mSubscriberHost = null;
        mSubscriberCelebrity = null;
        mSubscriberFan = null;
        mSubscriberProducer = null;
        mSubscriberProducerOnstage = null;
        mCelebrityStream = null;
        mFanStream = null;
        mHostStream = null;
        mProducerStream = null;
        mProducerStreamOnstage = null;
        mProducerConnection = null;
        mAudioOnlyFan = false;
    }

    /**
     * Collects what is known about a session, connection, stream and error for a Rollbar report;
     * when no connection is passed, the stream's own connection supplies connId and connData.
     */
    private Map<String, Object> buildTokboxRollbarParams(
            Session session, Connection connection, Stream stream, OpentokError opentokError) {
        final Map<String, Object> params = new HashMap<>();
        if (session != null) {
            params.put("sessionId", session.getSessionId());
        }
        if (stream != null) {
            params.put("videoType", stream.getStreamVideoType());
            params.put("videoWidth", stream.getVideoWidth());
            params.put("videoHeight", stream.getVideoHeight());
            params.put("streamName", stream.getName());

            if (connection == null) {
                connection = stream.getConnection();
            }
        }
        if (connection != null) {
            params.put("connId", connection.getConnectionId());
            params.put("connData", connection.getData());
        }
        if (opentokError != null) {
            final ErrorCode code = opentokError.getErrorCode();
            params.put("errCode", code);
            params.put("errDomain", opentokError.getErrorDomain());
            params.put("errMsg", opentokError.getMessage());
        }

        return params;
    }
}
