/*
 * Shows the news feed as an endlessly loading list and serves as that list's adapter. Above the
 * list it shows a paged banner of on-air events and a composer bar. Foreground entry,
 * pull-to-refresh, a new post, a deleted post or a published upload leads to refresh, which
 * replaces the feed's pages and then reloads the banner. While resumed, a Timer polls once a
 * minute for posts newer than the first page and for banners. Newer posts wait in postsToPrepend
 * until the user taps a fading "New posts" strip. The banner's current page and its list of event
 * ids are kept in SharedPreferences, so the banner reopens on the same event while the set of
 * banners stays the same.
 */
package com.pellevik.android.feed;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.badge.model.BadgeInfo;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.channelchat.activity.ChannelChatActivity;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.AnimationUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.InfiniteListFragment;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.cells.PostView;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.LiveArchivePost;
import com.pellevik.android.live.LiveArchivePreviewActivity;
import com.pellevik.android.live.LivePublisherActivity;
import com.pellevik.android.live.LiveStreamingPost;
import com.pellevik.android.live.LiveSubscriberActivity;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.onair.OnAirChatVideoActivity;
import com.pellevik.android.onair.OnAirEventStatus;
import com.pellevik.android.onair.OnAirEventsManager;
import com.pellevik.android.onair.model.OnAirEventBanner;
import com.pellevik.android.posting.ComposeFragment;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.FeaturedMessage;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.NewsFeedPostPhotoType;
import com.pellevik.android.webservice.PaginatedFeed;
import com.pellevik.android.webservice.Upload;
import com.pellevik.android.webservice.WebService;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.ms.banner.Banner;
import com.ms.banner.holder.BannerViewHolder;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Silences the stream-conversion inspection for the explicit loops below. Besides the feed list,
 * the class answers the composer, upload progress, pull-to-refresh, row actions and PubNub events
 * through the interfaces it implements.
 */
@SuppressWarnings("Convert2streamapi")
public class NewsFeedFragment extends InfiniteListFragment implements NavigationBarInfo.Provider,
        View.OnClickListener, ComposeFragment.OnPostListener, Upload.UploadListener, SwipeRefreshLayout.OnRefreshListener,
        PostView.PostViewListener, PNService.OnPubnubListener {

    /**
     * Minimum age in milliseconds of the last refresh before checkRefresh reloads again; also the
     * shortest delay before the first poll after resuming.
     */
    private final static long REFRESH_TIME = 3 * 1000;
    /**
     * Period in milliseconds of the poll that checks for newer posts and reloads banners.
     */
    private final static long POLL_TIME = 60 * 1000;

    /**
     * Both keys live in a preferences file named after the runtime class, so each subclass keeps
     * its own banner state.
     */
    private static final String KEY_CURRENT_BANNER_EVENT_ID = "current_banner_event_id";
    private static final String KEY_ALL_BANNER_EVENT_IDS = "all_banner_event_id";

    /**
     * When true, the next checkRefresh reloads whatever the age of the last refresh and then
     * clears it; being static, one flag is shared by every instance.
     */
    public static boolean needRefreshAfterEdited = false;

    /**
     * Kept if already assigned before onCreate; otherwise onCreate installs the default feed.
     */
    public Feed feedModel;
    protected View composer;

    /**
     * At most one progress view exists at a time; checkPendingUploads only creates one while this
     * is null.
     */
    public UploadProgressView uploadProgressView;

    protected View chatButton;
    private TextView unreadBubbleText;
    private SimpleDraweeView avatarImage;

    /**
     * Milliseconds timestamp, stamped when a refresh starts and again when its result is applied.
     */
    private long lastRefresh;
    /**
     * Created in onResume and cancelled and nulled in onPause, so polling only runs while the
     * fragment is resumed; its task runs on the Timer's own thread.
     */
    private Timer pollTimer;
    /**
     * Subclasses may turn this off, leaving onResume to refresh without any timer polling.
     */
    protected boolean shouldPollForNewPosts = true;
    /**
     * True between onResume and onPause; read from the timer and network threads to drop poll
     * results that arrive while paused.
     */
    private boolean inForeground;

    /**
     * Item count of the last full reload; onResume uses it to decide whether the user is still
     * within the first page.
     */
    private int originalPageSize;

    /**
     * Newer posts found by polling and not yet shown; overwritten by each non-empty poll result
     * and cleared by refresh or when prepended.
     */
    private PaginatedFeed postsToPrepend;

    protected SwipeRefreshLayout swipeRefresh;

    /**
     * Holds the avatar and banner subscriptions of the current view so onDestroyView can cancel
     * them together.
     */
    private CompositeSubscription compositeSubscription;

    private Banner eventBanner;
    /**
     * Guard that blocks a new banner show/hide for 300 ms after one, so the layout change from one
     * toggle cannot trigger the opposite toggle at once; volatile because it is cleared from a
     * posted runnable.
     */
    private volatile boolean isAnimation;

    /**
     * Index of the banner page the user most recently selected.
     */
    private int lastPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A feed set by a caller or subclass before creation is left in place.
        if (feedModel == null) {
            feedModel = Feed.defaultFeed();
        }
        // The fragment itself supplies rows through the adapter methods further down.
        setListAdapter(this);

        // Registered for the whole fragment lifetime, not just the view's, and removed in
        // onDestroy.
        PNService.getInstance().addPNServiceListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Hides the banner as soon as the first row has scrolled out of view.
        if (eventBanner.getVisibility() == View.VISIBLE && firstVisibleItem >= 1 && !isAnimation) {
            isAnimation = true;
            eventBanner.setVisibility(View.GONE);
            // The Handler posts to the main thread, which delivers scroll callbacks, so the guard
            // is cleared there after 300 ms.
            new Handler().postDelayed(() -> isAnimation = false, 300);
        }

        // Shows the banner again only when the list is fully back at the top: row 0 is first and
        // its top edge is at 0. For example, row 0 with top -40 keeps the banner hidden until the
        // user scrolls the rest of the way up.
        if (eventBanner.getVisibility() == View.GONE && firstVisibleItem == 0 && !isAnimation) {
            final View firstChild = view.getChildAt(0);
            int top = (firstChild == null) ? 0 : firstChild.getTop();
            if (top == 0) {
                isAnimation = true;
                eventBanner.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> isAnimation = false, 300);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is not used; this fragment's own layout is inflated and returned
        // instead.
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View rootView = layoutInflater.inflate(R.layout.feed_news_feed, container, false);
        eventBanner = rootView.findViewById(R.id.banner);

        // A 150 ms fade with no start delay animates the banner's children when they appear or
        // disappear.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(LayoutTransition.APPEARING, 150);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setDuration(LayoutTransition.DISAPPEARING, 150);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        eventBanner.setLayoutTransition(transition);

        composer = rootView.findViewById(R.id.composer);

        chatButton = rootView.findViewById(R.id.chat_button);
        chatButton.setOnClickListener(this);
        unreadBubbleText = rootView.findViewById(R.id.chat_unread_bubble);

        TextView composerText = rootView.findViewById(R.id.what_is_on_your_mind);
        composerText.setOnClickListener(this);

        avatarImage = rootView.findViewById(R.id.composer_avatar);
        avatarImage.setOnClickListener(this);

        rootView.findViewById(R.id.open_media).setOnClickListener(this);
        rootView.findViewById(R.id.open_live).setOnClickListener(this);
        rootView.findViewById(R.id.open_check_in).setOnClickListener(this);

        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);
        // Colour cycle for the pull-to-refresh spinner.
        swipeRefresh.setColorSchemeResources(R.color.grey_2, R.color.grey_1, R.color.grey_8, R.color.grey_17);

        ListView listView = rootView.findViewById(android.R.id.list);
        // Routes scroll events to onScroll above, which also forwards them to the base class's
        // infinite-loading handling.
        listView.setOnScrollListener(this);

        MainActivity.getInstance().addHorizontalScrollView(eventBanner);

        return rootView;
    }

    /**
     * Fetches the unread count for the chat bubble: a count above zero is shown as text, zero or
     * less hides the bubble, and a null reply leaves it unchanged. Runs on resume and on every
     * PubNub event.
     */
    private void checkBadgeCount() {
        String refreshUrl = genCommentsUrl("/api/v1/users/badge");
        executeRequest(UserOperations.getInstance().api().getBadges(refreshUrl, genUserToken()),
                new BaseObserverBridge<BadgeInfo>(false, this) {
            @Override
            protected void onSuccess(BadgeInfo badgeInfo) {
                if (badgeInfo != null) {
                    int count = badgeInfo.getBadge();
                    if (count > 0) {
                        unreadBubbleText.setVisibility(View.VISIBLE);
                        unreadBubbleText.setText(String.valueOf(count));
                    } else {
                        unreadBubbleText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh composite per view, because an unsubscribed CompositeSubscription immediately
        // cancels anything added to it later.
        compositeSubscription = new CompositeSubscription();

        // analytics
        if (getClass() == NewsFeedFragment.class) {
            Analytics.viewsHomeFeed();
        }

        // Updates the composer avatar on the main thread each time the current user's avatar URL
        // is emitted, until the view is destroyed.
        Subscription currentUserAvatarSubscription = AppSettings.getInstance()
                .getCurrentUserAvatar()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String avatarUrl) {
                        avatarImage.setImageURI(avatarUrl);
                    }
                });
        compositeSubscription.add(currentUserAvatarSubscription);
    }

    // load banner data
    private void fetchEventBanners(boolean isManual) {
        // Manual loads show the spinner until the banner result or error arrives; polling passes
        // false and leaves the spinner alone.
        if (isManual) {
            if (this.swipeRefresh != null) {
                this.swipeRefresh.setRefreshing(true);
            }
        }
        // The banner list is fetched on an I/O thread and handled on the main thread.
        Subscription subscription = OnAirEventsManager.getInstance(getActivity().getApplicationContext())
                .getEventBanners()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<OnAirEventBanner>>() {
                    @Override
                    public void call(List<OnAirEventBanner> banner) {
                        // A null or empty reply keeps the pages already shown; otherwise only
                        // banners marked for the scrolling banner are passed on, which can leave
                        // an empty list.
                        if (banner != null && banner.size() > 0) {
                            initBanner(banner.stream().
                                    filter(onAirEventBanner -> onAirEventBanner.isShowOnScrollBanner()).
                                    collect(Collectors.toList()));
                        }
                        // Stops the spinner after any successful reply, including one with no
                        // banners.
                        swipeRefresh.setRefreshing(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error the spinner is stopped on the UI thread and the banner keeps
                        // its previous pages.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (swipeRefresh != null) {
                                    swipeRefresh.setRefreshing(false);
                                }
                            }
                        });
                        DebugUtil.logError(throwable);
                    }
                });

        // Tracked so that an unfinished load is cancelled in onDestroyView.
        compositeSubscription.add(subscription);
    }

    private void initBanner(final List<OnAirEventBanner> data) {
        // Find the position of the last shown banner; -1 if it is no longer in the list.
        boolean isNoNewBanner = false;
        // Stays -1 when no page was saved or the saved event is no longer among the banners.
        int showWhichBanner = -1;
        if (getCurrentBannerEventId() != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getId().equals(getCurrentBannerEventId())) {
                    showWhichBanner = i;
                    break;
                }
            }
        }
        // Forgets a saved event id that no longer matches any banner.
        if (showWhichBanner == -1) {
            setCurrentBannerEventId(null);
        }

        // If the set of banners changed since it was last saved, start from the first page.
        if (showWhichBanner != -1) {
            // Both values are comma-joined id lists in banner order: the list saved on the last
            // page change and the list just received.
            String existEventIds = getAllBannerEventIds().trim();
            String newDataEventIds = transDataToEventIds(data).trim();
            // isNoNewBanner becomes true when the saved list exists, the new list is non-empty and
            // the two differ. For example, saved "a,b" with new "a,b,c" reopens at page 0, while
            // identical lists reopen at the saved page.
            if (!(existEventIds == null || newDataEventIds.equals("") || newDataEventIds.equals(existEventIds))) {
                isNoNewBanner = true;
            }
        }

        // Pages are changed only by the user; the start page is the saved one unless that id was
        // not found or the id list changed.
        eventBanner
                .setAutoPlay(false)
                .setPages(data, new CustomBannerViewHolder())
                .setBannerStyle(0)
                .setCurrentPage(showWhichBanner == -1 || isNoNewBanner ? 0 : showWhichBanner)
                .start();

        // Every page the user selects is saved together with the full id list, which is what the
        // next initBanner compares against.
        eventBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                setCurrentBannerEventIdAndAllExistIds(data.get(i).getId(), transDataToEventIds(data));
                lastPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Builds one banner page for an event: image, name, channel, likes, viewers, a status label
     * and a play icon. Tapping the image opens the on-air video screen for that event.
     */
    public class CustomBannerViewHolder implements BannerViewHolder<OnAirEventBanner> {

        @Override
        public View createView(final Context context, int i, final OnAirEventBanner data) {
            // Inflated without a parent; the banner library attaches the page itself.
            View rootView = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
            SimpleDraweeView imageView = rootView.findViewById(R.id.banner_image);
            ImageView pictureId = rootView.findViewById(R.id.banner_play);
            // The play icon stays hidden unless the status below is live or closed.
            pictureId.setVisibility(View.INVISIBLE);

            final TextView status = rootView.findViewById(R.id.banner_status);

            final TextView name = rootView.findViewById(R.id.banner_name);
            final TextView channelName = rootView.findViewById(R.id.banner_channel_name);
            final TextView voteUp = rootView.findViewById(R.id.banner_vote_up);
            final TextView viewers = rootView.findViewById(R.id.banner_viewers);

            String strName = data.getName();
            String strChannelName = data.getChannelName();
            // Empty names keep the layout's text; long ones are cut by briefStr to 36 and 23
            // characters.
            if (!TextUtils.isEmpty(strName)) {
                name.setText(briefStr(strName, 36));
            }

            if (!TextUtils.isEmpty(strChannelName)) {
                channelName.setText(briefStr(strChannelName, 23));
            }

            voteUp.setText(String.valueOf(data.getLikes()));
            viewers.setText(String.valueOf(data.getViewers()));

            // The image is loaded only when a start image with a non-empty URL exists.
            if (data.getStartImage() != null && !TextUtils.isEmpty(data.getStartImage().getUrl())) {
                imageView.setImageURI(data.getStartImage().getUrl());
            }
            String strStatus = data.getStatus();
            if (strStatus != null) {
                // The status is lowercased and trimmed before each comparison with an
                // OnAirEventStatus string; an unmatched status leaves the label as the layout
                // defines it.
                if (strStatus.toLowerCase().trim().equals(OnAirEventStatus.LIVE.toString()) ||
                        strStatus.toLowerCase().trim().equals(OnAirEventStatus.CLOSED.toString())) {
                    pictureId.setVisibility(View.VISIBLE);
                }
                if (strStatus.toLowerCase().trim().equals(OnAirEventStatus.LIVE.toString())) {
                    status.setVisibility(View.VISIBLE);
                    status.setBackground(getActivity().getDrawable(R.drawable.shape_red_bg));
                    status.setText(getActivity().getString(R.string.status_live));
                }
                if (strStatus.toLowerCase().trim().equals(OnAirEventStatus.CLOSED.toString())) {
                    status.setVisibility(View.VISIBLE);
                    status.setBackground(getActivity().getDrawable(R.drawable.shape_grey_bg1));
                    status.setText(getActivity().getString(R.string.status_closed));
                }
                if (strStatus.toLowerCase().trim().equals(OnAirEventStatus.PRESHOW.toString())) {
                    status.setVisibility(View.VISIBLE);
                    status.setBackground(getActivity().getDrawable(R.drawable.shape_green_bg));
                    status.setText(getActivity().getString(R.string.status_preview));
                }
            }
            // The closed flag passed on is worked out the same way as the label above, so a closed
            // event is opened in its closed state.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.liveBroadcastSelected(data.getName());
                    Intent onAirIntent = OnAirChatVideoActivity.actionView(getActivity(),
                            data.getId(), data.getName(),
                            data.getStatus() != null && data.getStatus().toLowerCase().trim().equals(OnAirEventStatus.CLOSED.toString()),
                            data.getChannelId(), data.isSupportSuperChat(), data.getPremiumEventPrice());
                    getActivity().startActivity(onAirIntent);
                }
            });
            return rootView;
        }
    }

    /**
     * Caps a string at size characters including the ellipsis. For size 23, a 30-character name
     * becomes its first 20 characters plus "...", 23 in all; a name of exactly 23 characters is
     * unchanged.
     */
    private String briefStr(String name, int size) {
        if (name.length() > size) {
            name = name.substring(0, size - 3) + "...";
        }

        return name;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the avatar and banner streams so their callbacks no longer touch views that are
        // gone.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        // Ends the registration made in onCreate.
        PNService.getInstance().removePNServiceListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the banner toggle guard in case a pending reset did not run before the fragment
        // left the screen.
        isAnimation = false;
        inForeground = true;
        // A featured message is shown only once, and the badge count is updated each time the feed
        // returns to the foreground.
        checkFeaturedMessage();
        checkBadgeCount();

        // Refreshes at once only if nothing has loaded yet or the user is still inside the first
        // page; checkRefresh can still decline if the last refresh is under 3 s old.
        boolean shouldRefreshImmediately = originalPageSize == 0 || lastVisiblePosition < originalPageSize;
        if (shouldRefreshImmediately) {
            shouldRefreshImmediately = checkRefresh();
        }
        if (shouldPollForNewPosts) {
            try {
                // When no refresh was started, the first poll is timed from the last one. For
                // example, 20 s ago gives 40 s, 59 s ago gives max(1 s, 3 s) = 3 s, and 90 s ago
                // gives 3 s. After a fresh refresh the first poll waits the full minute.
                long firstFireTime = POLL_TIME;
                if (!shouldRefreshImmediately) {
                    // time the first poll relative to the last refresh
                    long dt = System.currentTimeMillis() - lastRefresh;
                    firstFireTime = dt <= POLL_TIME ? Math.max(POLL_TIME - dt, REFRESH_TIME) : REFRESH_TIME;
                }
                // onPause cancels and nulls the timer, so each resume normally builds a new one; a
                // cancelled Timer refuses new tasks.
                if (pollTimer == null) {
                    pollTimer = new Timer();
                }
                // Runs on the Timer thread; both calls do their UI work by posting to the main
                // thread or observing on it.
                pollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkForNewPosts();
                        fetchEventBanners(false);
                    }
                }, firstFireTime, POLL_TIME);
            } catch (Exception ex) {
                // A scheduling failure, such as on a cancelled timer, only skips polling for this
                // resume.
                DebugUtil.logError(ex);
            }
        }
        // re-check for any pending uploads that could have finished, failed, etc while this View was in the background
        checkPendingUploads();
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
        // Cancelling stops all future polls; nulling it lets the next onResume create a new timer.
        if (pollTimer != null) {
            try {
                pollTimer.cancel();
                pollTimer = null;
            } catch (Exception ignore) {
                pollTimer = null;
            }
        }
        // Mirrors checkPendingUploads so that background uploads stop calling into a paused
        // fragment.
        stopCheckingPendingUploads();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects the Firebase Realtime Database client in case it was taken offline.
        FirebaseDatabase.getInstance().goOnline();
    }

    private void resetFeed(PaginatedFeed feed) {
        // Records the page size that onResume compares against, replaces the feed's pages and
        // tells the list to redraw.
        originalPageSize = feed.allItems.size();
        feedModel.refreshPaginatedList(feed);
        notifyObservers();
    }

    /**
     * Returns whether a refresh was started. A pull made within 3 s of the last refresh, with no
     * pending edit flag, only stops the spinner.
     */
    private boolean checkRefresh() {
        if (needRefreshAfterEdited ||
                System.currentTimeMillis() - lastRefresh > REFRESH_TIME) {
            refresh();
            needRefreshAfterEdited = false;
            return true;
        }
        swipeRefresh.setRefreshing(false);
        return false;
    }

    protected void refresh() {
        // Stamped at the start so that a repeated call within REFRESH_TIME is turned away by
        // checkRefresh while this request is still running.
        lastRefresh = System.currentTimeMillis();
        // Unshown newer posts are dropped because the full reload will include them.
        postsToPrepend = null;
        swipeRefresh.setRefreshing(true);
        // Marks the list as loading in the base class; it is cleared again on success or failure.
        loading = true;
        WebService.requestPaginatedFeed(feedModel.getRefreshURL(), new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject json) {
                // Parsing happens on the response thread; only applying the result is posted to
                // the UI thread.
                final PaginatedFeed paginatedFeed;
                if (json != null) {
                    paginatedFeed = new PaginatedFeed();
                    paginatedFeed.fromJSON(json);
                } else {
                    paginatedFeed = null;
                }
                // If the view is already gone, the parsed page is not applied.
                if (getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            // Stamped again when the data lands, so the 3 s window counts from the
                            // displayed result.
                            lastRefresh = System.currentTimeMillis();
                            loading = false;
                            if (paginatedFeed != null) {
                                resetFeed(paginatedFeed);
                            }
                            swipeRefresh.setRefreshing(false);
                            // The banner reloads after each successful feed refresh and shows the
                            // spinner again until it arrives.
                            fetchEventBanners(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, final JSONObject response) {
                loading = false;
                DebugUtil.logError("requestPaginatedFeed", e);
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            // Shows the server's "status" object as the error, when the failure
                            // carries a body.
                            WebService.showDefaultError(response.optJSONObject("status"));
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }

            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }
        });

    }

    private void checkForNewPosts() {
        // Called from the Timer thread; does nothing before the first page has loaded or while
        // paused.
        if (feedModel == null || feedModel.posts == null || !inForeground) {
            return;
        }
        // Asks for the set of items that comes before the first loaded page, meaning posts newer
        // than the top of the list.
        WebService.requestPreviousSetOfPaginatedData(feedModel.posts, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                if (json != null) {
                    PaginatedFeed paginatedFeed = new PaginatedFeed();
                    paginatedFeed.fromJSON(json);
                    // Only a non-empty result is kept, and it replaces any earlier one the user
                    // has not shown yet.
                    if (paginatedFeed.allItems.size() > 0) {
                        postsToPrepend = paginatedFeed;
                        // Checked again because the reply can arrive after onPause; the posts are
                        // stored anyway but the strip is not shown.
                        if (inForeground) {
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    showNewPostsView();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // nothing to do here
            }

            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }
        });
    }

    private void showNewPostsView() {
        if (!inForeground) {
            return;
        }
        final TextView newPostView = new TextView(getActivity());
        newPostView.setBackgroundColor(0xD9FFFFFF);
        newPostView.setText("New posts");
        newPostView.setTextAppearance(getActivity(), R.style.FeedAlertNewPostsText);
        CalligraphyUtils.applyFontToTextView(getActivity(), newPostView, "fonts/Forza-BlackItalic.otf");
        newPostView.setGravity(Gravity.CENTER);
        // The strip spans the width, is 34 units tall after ScreenUtil conversion and is pinned to
        // the top-left, so the fragment's root view must be a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dotsToPixels(34));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        newPostView.setLayoutParams(params);
        ((RelativeLayout) getView()).addView(newPostView);
        // Sequence: fade in over 500 ms, stay for 5 s, fade out over 500 ms, then be removed from
        // the root.
        final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
        animationOut.setDuration(500);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted so it runs after the animation callback has returned.
                newPostView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((RelativeLayout) getView()).removeView(newPostView);
                        } catch (Exception ex) {
                            DebugUtil.logError(ex);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
        animationIn.setDuration(500);
        animationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // setAnimation with a start offset holds the fade-out for 5 s after the fade-in
                // ends.
                animationOut.setStartOffset(5000);
                newPostView.setAnimation(animationOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        newPostView.startAnimation(animationIn);
        newPostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap cancels the wait, fades the strip out at once and puts the waiting posts
                // on top of the list.
                newPostView.clearAnimation();
                animationOut.setStartOffset(0);
                newPostView.startAnimation(animationOut);
                showNewPosts();
            }
        });
    }

    private void showNewPosts() {
        // The stored posts are prepended once and then cleared, so a second tap adds nothing.
        if (postsToPrepend != null) {
            feedModel.prependPaginatedList(postsToPrepend);
            postsToPrepend = null;
            notifyObservers();
        }
        // Posted so the scroll runs after the list has taken in the new rows; a one-pixel nudge
        // comes before the smooth scroll to position 0.
        getListView().post(new Runnable() {
            @Override
            public void run() {
                ListView listView = getListView();
                if (listView.getFirstVisiblePosition() >= 0) {
                    listView.smoothScrollBy(-1, 1);
                    listView.smoothScrollToPosition(0);
                } else if (listView.getLastVisiblePosition() <= 0) {
                    listView.smoothScrollBy(1, 1);
                    listView.smoothScrollToPosition(0);
                }
            }
        });
    }

    private void checkFeaturedMessage() {
        // The message object is kept in app settings, so its displayed flag stays set across
        // resumes.
        if (AppSettings.getInstance().featuredMessage != null) {
            showAlert(AppSettings.getInstance().featuredMessage);
        }
    }

    private void showAlert(final FeaturedMessage featuredMessage) {
        // Marked as displayed before the dialog opens, and its id is recorded as seen, so later
        // resumes never show it again.
        if (!featuredMessage.displayed) {
            featuredMessage.displayed = true;
            // Messages with an action get an action button and a dismiss button; the rest get only
            // a dismiss button.
            if (featuredMessage.actionType != FeaturedMessage.ActionType.NONE) {
                AlertUtil.show(featuredMessage.title, featuredMessage.message, featuredMessage.actionText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performAction(featuredMessage);
                        dialog.dismiss();
                    }
                }, featuredMessage.dismissText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                AlertUtil.show(featuredMessage.title, featuredMessage.message, featuredMessage.dismissText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
            AppSettings.getInstance().featuredMessageSeenWithId(featuredMessage.messageId);
        }
    }

    private void performAction(FeaturedMessage actionData) {
        // Each action type opens a profile, a post, a team feed or a share; any other type does
        // nothing.
        switch (actionData.actionType) {
            case VIEW_USER: {
                ProfileFragment.show(actionData.actionId);
                break;
            }
            case VIEW_POST: {
                NewsFeedDetailFragment.show(actionData.actionId);
                break;
            }
            case VIEW_FEED: {
                // actionId must be a decimal team id here; Integer.parseInt throws otherwise.
                TeamFeedFragment.show(AppSettings.getInstance().getTeamTagDb().getTeamById(Integer.parseInt(actionData.actionId)));
                break;
            }
            case FACEBOOK_POST: {
                SocialManager.shareOnFacebook(actionData.actionUrl);
                break;
            }
            case TWITTER_POST: {
                // The Twitter share posts fixed text and does not use actionUrl, unlike the
                // Facebook share.
                SocialManager.shareOnTwitter(getActivity(), "@ExampleSportsApp");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked position is used directly as an index into the loaded posts.
        NewsFeedPost post = getNewsFeedPost(position);
        if (post.photoType == NewsFeedPostPhotoType.LIVE) {
            Intent intent = null;
            // A live post with no positive duration is treated as still streaming and opens the
            // viewer; a positive duration, such as 125 s, opens the archive preview.
            if (post.liveStreamingDurationInSec <= 0) {
                LiveStreamingPost liveStreamingPost = new LiveStreamingPost(post.serverId, post.posterName,
                        post.posterId, post.posterImageUrl, post.posterScore, post.message,
                        post.liveStreamingLikesCount, post.liveStreamingDislikesCount,
                        post.liveStreamingSessionId, post.publicUrl);
                intent = LiveSubscriberActivity.actionView(getActivity(), liveStreamingPost);
            } else {
                LiveArchivePost liveArchivePost = new LiveArchivePost(post.serverId, post.message,
                        post.liveArchiveUrl, post.publicUrl, post.liveSubscriberCount,
                        post.liveStreamingDurationInSec, post.liveStreamingLikesCount,
                        post.liveStreamingDislikesCount);
                intent = LiveArchivePreviewActivity.actionView(getActivity(), liveArchivePost);
            }
            startActivity(intent);
        } else {
            // Every other post type opens the post detail screen.
            NewsFeedDetailFragment.show(post);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Adapter functions

    @Override
    public int getCount() {
        // Zero until the first page has loaded.
        if (feedModel.posts != null && feedModel.posts.allItems != null) {
            return feedModel.posts.allItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null before any page has loaded; otherwise the position must be inside the
        // loaded items.
        if (feedModel == null || feedModel.posts == null) {
            return null;
        }
        return feedModel.posts.allItems.get(position);
    }

    private NewsFeedPost getNewsFeedPost(int position) {
        if (feedModel == null || feedModel.posts == null) {
            return null;
        }
        return feedModel.posts.allItems.get(position);
    }

    @Override   // might consider moving this elsewhere (like parsing) if performance problems arise
    public long getItemId(int position) {
        NewsFeedPost newsFeedPost = getNewsFeedPost(position);
        // serverId must be a decimal number; it is parsed on each call, and these are the stable
        // ids promised below.
        return Long.parseLong(newsFeedPost.serverId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows are inflated as PostView and get this fragment as listener once; recycled rows
        // only get the new post.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.feed_post_summary, parent, false);
            ((PostView) convertView).setListener(this);
        }
        ((PostView) convertView).setPost(getNewsFeedPost(position));
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share a single view type, so any row can be recycled for any position.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids depend on serverId being unique across the loaded posts.
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Always false, so the list never switches to an empty view, even with zero posts.
        return false;
    }


    //--------------------------------------------------------------------------------------------

    @Override
    public void onLoadMore(final int page, int pageSize) {

        // The next page is found from feedModel.posts itself.
        if (feedModel != null && feedModel.posts != null) {
            WebService.requestNextSetOfPaginatedData(feedModel.posts, new FCJsonResponseHandler() {
                @Override   // might want to move parsing to a background thread
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    if (json != null) {
                        final PaginatedFeed paginatedFeed = new PaginatedFeed();
                        paginatedFeed.fromJSON(json);
                        if (getView() == null) {
                            // the view is gone; nothing to append to
                            return;
                        }
                        getView().post(new Runnable() { // ensure callback execution on the UI thread
                            @Override
                            public void run() {
                                // Appended on the UI thread; loadMoreFinished then lets the base
                                // class ask for further pages.
                                feedModel.addPaginatedList(paginatedFeed);
                                loadMoreFinished();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    // A failure only logs the status code.
                    DebugUtil.log("status code: " + statusCode);
                }

                @Override
                public boolean getUseSynchronousMode() {
                    return true;
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // The text field and the avatar open a plain post, media opens mode 1, check-in opens mode
        // 2, and live skips the composer and opens the publisher.
        switch (view.getId()) {

            case R.id.chat_button:
                jumpToChannelActivity();
                break;
            case R.id.what_is_on_your_mind:
            case R.id.composer_avatar: {
                composePost(0);
                break;
            }
            case R.id.open_media: {
                composePost(1);
                break;
            }
            case R.id.open_live: {
                startActivity(new Intent(getActivity(), LivePublisherActivity.class));
                break;
            }
            case R.id.open_check_in: {
                composePost(2);
                break;
            }
        }
    }

    private void jumpToChannelActivity() {
        Intent intent = new Intent(getActivity(), ChannelChatActivity.class);
        startActivity(intent);
    }


    /**
     * This fragment is passed as the post listener, so onPost is called when the composer
     * publishes; subclasses may override it.
     */
    protected void composePost(int quickMode) {
        ComposeFragment.show(this, null, null, quickMode);
    }

    private void checkPendingUploads() {
        // Listens to every pending post upload, finished ones included, and shows progress only
        // for the first upload that is neither failed nor completed while no progress view exists.
        if (AppSettings.getInstance().currentUser.hasPendingUploads()) {
            for (Upload upload : AppSettings.getInstance().currentUser.pendingUploads) {
                if (upload.type == Upload.Type.POST) {
                    upload.addListener(this);
                    if (upload.state != Upload.State.FAILED && upload.state != Upload.State.COMPLETED && uploadProgressView == null) {
                        uploadProgressView = new UploadProgressView();
                        uploadProgressView.displayOnFeed(this, upload);
                    }
                }
            }
        }
    }

    /**
     * Removes the listeners that checkPendingUploads added to post uploads.
     */
    private void stopCheckingPendingUploads() {
        if (AppSettings.getInstance().currentUser.hasPendingUploads()) {
            for (Upload upload : AppSettings.getInstance().currentUser.pendingUploads) {
                if (upload.type == Upload.Type.POST) {
                    upload.removeListener(this);
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // ComposeFragment.OnPostListener interface
    //--------------------------------------------------------------------------------------------

    @Override
    public void onPost(final NewsFeedPost newPost) {

        // The new post is inserted after 1200 ms on the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                insertNewPost(newPost);
            }
        }, 1200);
    }

    private void insertNewPost(NewsFeedPost newPost) {
        // Ignored before any page has loaded. The post is shown at the top at once, and the full
        // refresh that follows replaces the list with the server's version.
        if (newPost != null && feedModel.posts != null) {
            feedModel.prependPost(newPost);
            refresh();
            notifyObservers();
        }
    }

    //--------------------------------------------------------------------------------------------
    // UploadListener callbacks
    //--------------------------------------------------------------------------------------------

    @Override
    public void onUploadStateUpdated(Upload upload) {
        // Only the upload shown in the progress view drives it; the check is by identity.
        if (uploadProgressView != null && uploadProgressView.upload == upload) {
            uploadProgressView.uploadStateUpdated();
        }
        // Once an upload has its published post, listening stops, so that post is inserted only
        // once.
        if (upload.published != null) {
            upload.removeListener(this);
            insertNewPost(upload.published);
        }
    }

    @Override
    public void onUploadProgress(Upload upload, float progress) {
        if (uploadProgressView != null && uploadProgressView.upload == upload) {
            uploadProgressView.updateProgress(progress);
        }
    }

    //--------------------------------------------------------------------------------------------
    // NavigationBarInfo.Provider interface
    //--------------------------------------------------------------------------------------------

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // A new object on each call; the right button opens the current user's profile, and
        // "Search" is the search text.
        return new NavigationBarInfo() {
            @Override
            public boolean handleRightClick() {
                ProfileFragment.show(AppSettings.getInstance().currentUser);
                return true;
            }

            @Override
            public int getRightButtonImage() {
                return R.drawable.icon_navigator_profile;
            }

            @Override
            public String getSearch() {
                return "Search";
            }
        };
    }

    //--------------------------------------------------------------------------------------------
    // PostView.PostViewListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onPostDelete() {
        // Waits 1 s after a delete before reloading the whole feed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 1000);
    }

    @Override
    public void showLikeAnimation(String serverId, boolean like, Rect rect) {
        // rect comes in relative to the post's row. The loop walks the visible positions, with
        // index counting children from the first visible one; for example, position 7 with first
        // visible 5 is child 2. The loop adds that row's top, or leaves rect unchanged if the post
        // is not on screen.
        ListView listView = getListView();
        if (listView != null) {
            int drawableId = like ? R.drawable.upvote_animation : R.drawable.downvote_animation;
            int index = 0;
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                Object item = listView.getAdapter().getItem(i);
                if (item != null && item instanceof NewsFeedPost) {
                    NewsFeedPost newsFeedPost = (NewsFeedPost) item;
                    if (newsFeedPost.serverId.equals(serverId)) {
                        View itemView = listView.getChildAt(index);
                        if (itemView != null) {
                            rect.top += itemView.getTop();
                            break;
                        }
                    }
                }
                ++index;
            }
            // The overlay is drawn in the root RelativeLayout, which is why the row offset was
            // added.
            RelativeLayout layout = (RelativeLayout) getView();
            AnimationUtil.animateOverlayImage(drawableId, layout, rect);
        }
    }

    @Override
    public void onRefresh() {
        // A pull goes through checkRefresh, so a pull within 3 s of the last refresh just stops
        // the spinner.
        checkRefresh();
    }

    //--------------------------------------------------------------------------------------------
    // OnPubnubListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onEventUpdate(JsonElement eventJson) {
        // Every PubNub event causes a fresh unread-count request, whatever the event contains.
        checkBadgeCount();
    }

    //--------------------------------------------------------------------------------------------
    //Sharedpreferences save
    //--------------------------------------------------------------------------------------------

    public void setCurrentBannerEventIdAndAllExistIds(final String currentBannerEventId, final String allBannerEventId) {
        // Writes both values together; commit writes to storage before returning.
        SharedPreferences settings = MainApplication.getAppComponent().context().
                getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_CURRENT_BANNER_EVENT_ID, currentBannerEventId);
        editor.putString(KEY_ALL_BANNER_EVENT_IDS, allBannerEventId);
        editor.commit();
    }

    /**
     * Storing null removes the key, so getCurrentBannerEventId then returns null.
     */
    public void setCurrentBannerEventId(final String currentBannerEventId) {
        SharedPreferences settings = MainApplication.getAppComponent().context().
                getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_CURRENT_BANNER_EVENT_ID, currentBannerEventId);
        editor.commit();
    }

    /**
     * Returns null when no page has been saved yet.
     */
    public String getCurrentBannerEventId() {
        SharedPreferences settings = MainApplication.getAppComponent().context().
                getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        String currentBannerEventId = settings.getString(KEY_CURRENT_BANNER_EVENT_ID, null);
        return currentBannerEventId;
    }

    /**
     * Returns null when no page has been saved yet.
     */
    public String getAllBannerEventIds() {
        SharedPreferences settings = MainApplication.getAppComponent().context().
                getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        String allBannerEventIds = settings.getString(KEY_ALL_BANNER_EVENT_IDS, null);
        return allBannerEventIds;
    }

    /**
     * Joins the event ids in list order with commas, for example ids 7 and 9 give "7,9"; a null or
     * empty list gives "".
     */
    public String transDataToEventIds(List<OnAirEventBanner> onAirEventBannerList) {
        List<String> eventIds = new ArrayList<>();
        if (onAirEventBannerList != null && onAirEventBannerList.size() > 0) {
            for (int i = 0; i < onAirEventBannerList.size(); i++) {
                eventIds.add(onAirEventBannerList.get(i).getId());
            }
        }
        return eventIds.size() > 0 ? join(",", eventIds) : "";
    }

    /**
     * Puts delim only between items, never after the last; ["a","b","c"] gives "a,b,c", and a null
     * or empty list gives "".
     */
    private String join(String delim, List<String> strs) {
        if (strs != null && strs.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < strs.size(); i++) {
                builder.append(strs.get(i));
                if (i != strs.size() - 1)
                    builder.append(delim);
            }
            return builder.toString();
        }
        return "";
    }
}
