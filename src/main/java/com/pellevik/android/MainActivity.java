/*
 * Hosts the app's single fragment container, a slide-out menu and a navigation bar, and routes
 * startup, login state and back navigation through them. onCreate sets the static instance, then
 * load runs WebService.init off the main thread, and loadFinished shows the start screen that fits
 * the login and onboarding state before processing any deep link. showFragment pushes each screen
 * onto the fragment back stack under a tag, and onBackStackChanged hands the top tagged fragment
 * to the navbar. Rx subscriptions share one CompositeSubscription, which showHome clears and
 * refills and onDestroy unsubscribes. Static accessors expose the live instance and a fallback
 * context to other classes.
 */
package com.pellevik.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.DeepLink;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.ArticleWebViewFragment;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.login.CoverScreenFragment;
import com.pellevik.android.main.Appirater;
import com.pellevik.android.main.LoadingFragment;
import com.pellevik.android.main.NavigationBar;
import com.pellevik.android.main.SlideMenu;
import com.pellevik.android.notifications.NotificationManager;
import com.pellevik.android.onair.OnAirEventsManager;
import com.pellevik.android.onboarding.OnboardingTeamFragment;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.pchat.model.ChatUDID;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.WebService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Fallback context for getContext when no activity exists; setContext fills it only while it
     * is still null, but onCreate always overwrites it with the application context.
     */
    private static Context context;
    /**
     * Most recently created activity; onCreate hands it back to the previous one when it finishes
     * itself at once.
     */
    private static MainActivity instance;
    /**
     * Set in onStart and cleared in onDestroy; read through isAlive.
     */
    private boolean isAppAlive;
    /**
     * True between onStart and onStop; popAll and pop do nothing while it is false.
     */
    private boolean isInForeground;
    private SlideMenu menu;
    private NavigationBar navbar;
    /**
     * Holds every Rx subscription the activity starts: clear() in showHome cancels earlier ones,
     * and unsubscribe() in onDestroy cancels all of them and makes any later add unsubscribe at
     * once.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * True while the feed or the cover screen is current; showFragment resets it, and
     * onBackPressed uses it to choose between returning home and leaving for the launcher.
     */
    private boolean showingHome;
    /**
     * Static and volatile so it outlives a single activity instance: once the chat user has been
     * set up, later onResume calls skip initPubNub.
     */
    private static volatile boolean initPubNub;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Prefers the live activity and falls back to the stored context, which is still null if
     * neither onCreate nor setContext has run.
     */
    public static Context getContext() {
        if (instance != null) {
            return instance;
        }
        return context;
    }

    /**
     * Keeps only the first non-null context; later calls are ignored.
     */
    public static void setContext(Context context) {
        if (MainActivity.context == null) {
            if (context != null) {
                MainActivity.context = context;
            }
        }
    }

    /**
     * Returns false before any activity has been created.
     */
    public static boolean isAlive() {
        if (instance != null) {
            return instance.isAppAlive;
        }
        return false;
    }

    /**
     * Returns false before any activity has been created.
     */
    public static boolean isForeground() {
        if (instance != null) {
            return instance.isInForeground;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept so that an instance which finishes right away can give the static reference back.
        final MainActivity previous = instance;
        instance = this;
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both chat extras must be present; such an intent opens a private chat after setup, even
        // when the activity was brought to front.
        String userName = intent.getStringExtra("chatUserName");
        String userId = intent.getStringExtra("chatUserId");
        // A relaunch flagged as brought to front without chat extras finishes this new instance at
        // once and restores the previous static instance, so callers keep talking to the running
        // activity.
        if (userName != null && userId != null) {
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            if (previous != null) {
                instance = previous;
            }
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        navbar = (NavigationBar) findViewById(R.id.navbar);
        menu = new SlideMenu(this);

        // Registered before any fragment is shown, so the navbar is told of every back stack
        // change, including the first start screen.
        getFragmentManager().addOnBackStackChangedListener(this);
        // Setup is asynchronous; the chat activity below is started without waiting for it.
        load();
        if (userName != null && userId != null) {
            // Avatar and pubnub ID go as empty strings, so the chat screen gets only the user ID
            // and name from here.
            Intent chatIntent = new Intent(this, PrivateChatActivity.class);
            // pass some argument via intent
            chatIntent.putExtra("userId", userId);
            chatIntent.putExtra("userName", userName);
            chatIntent.putExtra("userAvatar", "");
            chatIntent.putExtra("pubnubID", "");
            chatIntent.putExtra("fromMain", "1");
            // CLEAR_TOP finishes any activities above an existing chat activity in the task
            // instead of stacking a second one.
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chatIntent);
        }
    }


    /**
     * Disables the menu, shows the loading screen, runs WebService.init on the computation
     * scheduler and handles the outcome on the main thread. loadFinished runs after both
     * completion and error: if init throws, onError logs it and then continues exactly as a
     * success would, so the user still reaches a start screen.
     */
    private void load() {
        menu.setEnabled(false);
        LoadingFragment.show();
        // just(null) emits one item, so doOnNext runs init once before onCompleted.
        Subscription subscription = Observable.just(null)
                .doOnNext(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        WebService.init();
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        loadFinished();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugUtil.logError(e);
                        loadFinished();
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Runs on the main thread after load: the navbar and start screen come first, so a deep link
     * in the launch intent opens on top of them; the launch is then passed to Appirater.
     */
    private void loadFinished() {
        navbar.setVisibility(View.VISIBLE);
        showHome();
        DeepLink.checkForDeepLink(getIntent());
        Appirater.appLaunched(getInstance());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("stone","onNewIntent");
        super.onNewIntent(intent);
        DeepLink.checkForDeepLink(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook share dialogs are started from this activity, so their results come back here.
        SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        isAppAlive = true;
        isInForeground = true;

        final AppSettings appSettings = AppSettings.getInstance();

        if (appSettings.loginState == AppSettings.LoginState.LOGGED_IN) {
            appSettings.refreshFeaturedMessage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        isInForeground = false;
    }

    @Override
    public void onDestroy() {
        isAppAlive = false;
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("ICE_CREAM_SANDWICH_BUG", true);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Fetches the current user's chat UUID, initialises the PubNub service with it and subscribes
     * to that user's own channel. The flag is set only in onSuccess, so a failed request lets the
     * next onResume try again.
     */
    private void initPubNub() {
        if (!initPubNub) {
            String path = genCommentsUrl("/api/v1/users/me");
            executeRequest(
                    UserOperations.getInstance().api().getMyUUID(path, genUserToken())
                    , new BaseObserverBridge<ChatUDID>(false, this) {
                        @Override
                        protected void onSuccess(ChatUDID data) {
                            final String pubnubID = data.getPubnub_uuid();
                            final PNService pNService = PNService.getInstance();
                            pNService.initPubnub(pubnubID);

                            //订阅全局频道来接受私聊：
                            Log.d("pubnub", "subscribe chat user for global");
                            pNService.setMuUUID(pubnubID);
                            // Channel name is the prefix plus the UUID, the same string that
                            // MainApplication subscribes and unsubscribes as the app enters and
                            // leaves the foreground.
                            pNService.subscribe("chat_user_" + pubnubID);
                            // Once the service is marked initialised, MainApplication's lifecycle
                            // callbacks take over this channel.
                            pNService.setInit(true);
                            MainActivity.initPubNub = true;
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        if (AppSettings.getInstance().loginState == AppSettings.LoginState.LOGGED_IN) {
            initPubNub();
        }
        super.onResume();
    }

    /**
     * Picks the start screen from login state: logged-out users get the cover screen, users who
     * have not onboarded get team onboarding, and others get the news feed. For logged-in users it
     * also starts the on-air status stream and background refreshes of the vanity slug, teams and
     * tags. Nothing happens when the layout has no fragment container.
     */
    public void showHome() {
        // Cancels subscriptions from an earlier call so repeated showHome calls do not stack
        // duplicate observers.
        compositeSubscription.clear();

        if (findViewById(R.id.fragment_container) != null) {
            final AppSettings appSettings = AppSettings.getInstance();
            if (appSettings.loginState == AppSettings.LoginState.LOGGED_IN) {
                Profile profile = appSettings.currentUser;
                UserOperations.getInstance().onLoggedIn(profile);

                OnAirEventsManager manager = OnAirEventsManager.getInstance(getApplicationContext());
                // Each status integer goes to both the menu and the navbar; on error both are set
                // to 0.
                Subscription onAirStatusSubscription = manager.observeEventsStatus()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                menu.onEventsStatusChanged(integer);
                                navbar.onEventsStatusChanged(integer);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                menu.onEventsStatusChanged(0);
                                navbar.onEventsStatusChanged(0);
                            }
                        });
                compositeSubscription.add(onAirStatusSubscription);
                String dbRefPath = AppSettings.getInstance().eventDbRefPath;
                if (dbRefPath != null) {
                    manager.removePreviousLeftEventRecord(dbRefPath);
                }

                // The emitted slug is ignored here; only failures are logged.
                Subscription refreshVanityUrlSubscription = appSettings.refreshVanitySlug()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String s) {
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logError("refreshVanitySlug", throwable);
                            }
                        });
                compositeSubscription.add(refreshVanityUrlSubscription);

                Subscription refreshTeamsSubscription = appSettings.refreshTeams()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action0() {
                            @Override
                            public void call() {
                                DebugUtil.log("teams refreshed.");
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logw("appSettings.refreshTeams()");
                                DebugUtil.logError("refreshTeams", throwable);
                            }
                        });
                compositeSubscription.add(refreshTeamsSubscription);

                Subscription refreshTagsSubscription = appSettings.refreshTags()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action0() {
                            @Override
                            public void call() {
                                DebugUtil.log("tags refreshed.");
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logw("appSettings.refreshTags()");
                                DebugUtil.logError("refreshTags", throwable);
                            }
                        });
                compositeSubscription.add(refreshTagsSubscription);

                // On the onboarding path the menu stays disabled; emptying the back stack first
                // makes onboarding the bottom entry.
                if (profile.hasntOnboarded) {
                    popAll();
                    OnboardingTeamFragment.show();
                } else {
                    menu.setEnabled(true);
                    menu.updateProfile();
                    // Emptying the stack before pushing makes the feed, tagged "home", the only
                    // entry, so hasBack is false and back from the feed reaches the later branches
                    // of onBackPressed.
                    popAll();

                    showFragment(new NewsFeedFragment(), true, "home", true);

                    // A deep link stored in settings is handled after the feed is pushed, so its
                    // screen lands on top of home.
                    if (appSettings.deepLink != null) {
                        DeepLink.handleDeepLink(appSettings.deepLink);
                    }

                    // Set after showFragment, which resets the flag to false.
                    showingHome = true;
                    NotificationManager.getInstance().init(this);
                }
            } else {
                menu.setEnabled(false);
                CoverScreenFragment.show();
                // The cover screen counts as home, so back from it goes to the launcher.
                showingHome = true;
            }
        }
    }

    /**
     * Unlike the onboarding path in showHome, this also makes the navbar visible and does not
     * touch any subscriptions.
     */
    public void showOnboarding() {
        if (findViewById(R.id.fragment_container) != null) {
            navbar.setVisibility(View.VISIBLE);
            menu.setEnabled(false);
            popAll();
            OnboardingTeamFragment.show();
        }
    }

    /*
     Fragment showable?
    *
    * 1) activity isn't destroyed yet.
    * 2) fragment manager can't be destroyed either.
    * */
    public void showFragment(Fragment fragment) {
        showFragment(fragment, true, null, true);
    }

    /**
     * The first fragment is added and later ones replace the current one; each goes onto the back
     * stack under its tag, so goBack and onBackPressed can pop it. Committing with state loss
     * allowed keeps a transaction made after onSaveInstanceState instead of throwing. Returns
     * without effect once the activity or its fragment manager is going away.
     */
    public void showFragment(Fragment fragment, boolean hideBar, String tag, boolean animated) {
        if (getFragmentManager().isDestroyed() || isDestroyed() || isFinishing()) {
            return;
        }

        showingHome = false;

        if (tag == null) {
            // The back stack name equals the tag, so onBackStackChanged can still find the
            // fragment by name when the caller gives no tag.
            tag = "" + System.currentTimeMillis();
        }

        // With an empty stack the fragment is added without animation; the animated flag applies
        // only from the second entry on.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (animated) {
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            }
            ft.replace(R.id.fragment_container, fragment, tag);
            ft.addToBackStack(tag);
            ft.commitAllowingStateLoss();
        } else {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        }

        DebugUtil.logw(fragment.getClass().getSimpleName());
    }

    /**
     * One entry means only the bottom screen is left, which goBack does not pop.
     */
    public boolean hasBack() {
        return getFragmentManager().getBackStackEntryCount() > 1;
    }

    public int getBackStackSize() {
        return getFragmentManager().getBackStackEntryCount();
    }

    /**
     * Pops one entry while more than one remains; otherwise it hands over to the superclass back
     * handling. Any exception, such as getBackStackEntryAt(0) on an empty stack, is logged and
     * nothing more happens.
     */
    public void goBack() {
        FragmentManager manager = getFragmentManager();

        try {
            DebugUtil.log("BACK PRESSED: " + manager.getBackStackEntryCount());
            DebugUtil.log("bottom entry: " + manager.getBackStackEntryAt(0).toString());

            if (manager.getBackStackEntryCount() > 1) {
                manager.popBackStack();
            } else {
                super.onBackPressed();
            }

        } catch (Exception e) {
            DebugUtil.logError(e);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();

        int index = fm.getBackStackEntryCount() - 1;
        if (index >= 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(index);
            // Back from onboarding empties the stack and finishes the activity instead of showing
            // a home screen.
            if ("onboarding-team".equals(entry.getName())) {
                popAll();
                finish();
                return;
            }
        }

        if (menu != null && menu.isOpened()) {
            menu.close();
        } else if (navbar.isSearching) {
            navbar.hideContent();
        } else if (hasBack()) {
            goBack();
        } else if (!showingHome) {
            showHome();
        } else {
            // Already at home: send the app to the launcher
            final Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * Pops synchronously so the caller can push a new bottom entry right after. It is skipped
     * while the activity is not in the foreground, because popping immediately after state has
     * been saved throws.
     */
    public void popAll() {
        if (isInForeground) {
            try {
                /* Clears all back stack */
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                DebugUtil.logError(e);
            }
        }
    }

    /**
     * Asynchronous, unlike popAll, and the named entry goes too: with a stack of home, a, b,
     * pop("a") leaves only home.
     */
    public void pop(String tag) {
        if (isInForeground) {
            try {
                /* Pops back stack up to and including the given tag */
                getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                DebugUtil.logError(e);
            }
        }
    }

    public void showMenu() {
        if (menu != null)
            menu.open();
    }

    public void hideMenu() {
        if (menu != null)
            menu.close();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (menu != null)
            return menu.dispatchTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(final View view) {
        DebugUtil.log("SHOW KEYBOARD");

        if (view == null) {
            return;
        }

        // Posting puts focus and showSoftInput on the view's message queue, after the work already
        // queued on the UI thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();

        DebugUtil.log("back stack size onbackstackchanged: " + getFragmentManager().getBackStackEntryCount());

        int size = getFragmentManager().getBackStackEntryCount();

        if (size > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(size - 1);
            String name = entry.getName();

            Fragment fragment = fm.findFragmentByTag(name);

            DebugUtil.log("get fragment for: " + name + " - " + (fragment != null));

            navbar.onFragmentChange(fragment);
        } else {
            DebugUtil.log("bottom of stack!");
        }
    }

    public NavigationBar getNavBar() {
        return navbar;
    }

    public void showNavBar() {
        showNavBar(false);
    }

    /**
     * The container's top margin follows the bar: ScreenUtil.dotsToPixels(44) leaves room below
     * it, and 0 lets content start at the top edge.
     */
    public void showNavBar(boolean isAlineTop) {
        navbar.setVisibility(View.VISIBLE);
        if (isAlineTop) {
            ((RelativeLayout.LayoutParams) findViewById(R.id.fragment_container).getLayoutParams()).topMargin = 0;
        } else {
            ((RelativeLayout.LayoutParams) findViewById(R.id.fragment_container).getLayoutParams()).topMargin = ScreenUtil.dotsToPixels(44);
        }
    }

    /**
     * Zero margin lets content take the space the bar used.
     */
    public void hideNavBar() {
        navbar.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) findViewById(R.id.fragment_container).getLayoutParams()).topMargin = 0;
    }

    /**
     * The view goes into the menu's ignored views; removeHorizontalScrollView with the same view
     * undoes it.
     */
    public void addHorizontalScrollView(View horizontalScrollView) {
        if (menu != null) {
            menu.addIgnoredView(horizontalScrollView);
        }
    }

    public void removeHorizontalScrollView(View horizontalScrollView) {
        if (menu != null) {
            menu.removeIgnoredView(horizontalScrollView);
        }
    }


    @Override
    public void startActivity(Intent intent) {
        boolean shouldStartActivity;
        shouldStartActivity = shouldStartActivityFromIntent(intent);
        if (shouldStartActivity) {
            shouldStartActivity = shouldStartActivityWithoutPackage(intent);
        }
        if (shouldStartActivity) {
            super.startActivity(intent);
        }
    }

    /**
     * 检查 intent 是否应交给系统启动。
     * @return 链接来自本应用、已在应用内打开文章时返回false；
     *         其他情况返回true。
     */
    private boolean shouldStartActivityFromIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String app = intent.getStringExtra(Browser.EXTRA_APPLICATION_ID);
            if (app != null) {
                if (app.equals(getContext().getPackageName())) {
                    ArticleWebViewFragment.show(intent.getDataString());
                    return false;
                }
            }
        }
        return true;
    }

    private boolean shouldStartActivityWithoutPackage(Intent intent) {
        return (intent.resolveActivity(getPackageManager()) != null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing until onCreate has built the menu.
     */
    public void profileUpdated() {
        if (menu != null)
            menu.updateProfile();
    }
}
