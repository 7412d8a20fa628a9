/*
 * Turns the activity's window into a slide-out menu. On construction it removes the decor view's
 * first child, wraps it in a TouchDisableView inside this FrameLayout, and puts itself back at
 * decor index 0 behind the inflated menu layout. The menu opens and closes by scaling the wrapped
 * content and fading the menu layout. This happens either through open() and close() or through a
 * horizontal drag tracked in dispatchTouchEvent with the shared fields isOpen, pressedState,
 * lastRawX and scaleDirection. Menu clicks open screens through MainActivity and then close the
 * menu; the profile row and notification badge update from an avatar stream and
 * NotificationManager callbacks.
 */
package com.pellevik.android.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.asn.AllSportsNewsFragment;
import com.pellevik.android.common.FontFitTextView;
import com.pellevik.android.common.TouchDisableView;
import com.pellevik.android.notifications.NotificationManager;
import com.pellevik.android.notifications.NotificationsFragment;
import com.pellevik.android.onair.MyCoinsFragment;
import com.pellevik.android.onair.OnAirChannelFragment;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.scorereport.BumpMeterView;
import com.pellevik.android.settings.SettingsFragment;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Registers itself as a NotificationManager listener in the constructor, and also handles clicks
 * on its own menu items.
 */
public class SlideMenu extends FrameLayout implements View.OnClickListener, NotificationManager.NotificationCountListener {

    /**
     * DIRECTION_RIGHT is picked when the finger moves leftward while the content is unscaled, and
     * isInDisableDirection treats it as a direction in which dragging does nothing.
     */
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private List<View> ignoredViews;
    private GestureDetector gestureDetector;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private Activity activity;
    private LinearLayout layoutMenu;
    private TouchDisableView viewActivity;
    private ImageView imageViewBackground;
    private boolean isInIgnoreView = false;
    private int scaleDirection = DIRECTION_LEFT;
    /**
     * lastRawX holds the previous event's screen x for per-move scale deltas; the action-down
     * coordinates are the origin for the 25 px vertical and 50 px horizontal slop tests.
     */
    private float lastRawX, lastActionDownX, lastActionDownY;
    private boolean isOpen;
    /**
     * Gesture state machine: DOWN becomes MOVE_VERTICAL or MOVE_HORIZANTAL once a slop is crossed,
     * and a horizontal drag ends in DONE on ACTION_UP.
     */
    private int pressedState = PRESSED_DOWN;
    private static final int PRESSED_MOVE_HORIZANTAL = 2;
    private static final int PRESSED_DOWN = 3;
    private static final int PRESSED_DONE = 4;
    private static final int PRESSED_MOVE_VERTICAL = 5;
    private ViewGroup viewDecor;
    /**
     * Scale of the content while the menu is open; 1.0 means closed.
     */
    private float mScaleValue = 0.7f;
    private Button onAirButton;
    private CompositeSubscription compositeSubscription;
    /**
     * Prevents a second profile request while one is still pending; it is reset in both callbacks.
     */
    private boolean refreshingProfile;

    public SlideMenu(Activity activity) {

        super(activity);

        // initViews must run first, because setBackground and onNotificationCountChange look up
        // views it inflates.
        initViews(activity);
        setBackground(R.drawable.menu_bg);
        attachToActivity(activity);

        NotificationManager.getInstance().addChangeListener(this);
        onNotificationCountChange();
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Built anew on every attach, because the previous one was unsubscribed on detach and an
        // unsubscribed CompositeSubscription cancels anything added to it.
        compositeSubscription = new CompositeSubscription();
        // Delivered on the main thread because updateProfile writes to views.
        Subscription s = AppSettings.getInstance().getCurrentUserAvatar()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {

                    @Override
                    public void call(String imageUrl) {

                        updateProfile(imageUrl);
                    }
                });
        compositeSubscription.add(s);
    }
    
    /**
     * Any positive count shows the live icon; zero or a negative count shows the no-live icon.
     */
    public void onEventsStatusChanged(int eventCount) {
    	if (eventCount > 0) {
    		onAirButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_on_air, 0, 0, 0);
    	} else {
    		onAirButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_icon_on_air_no_live, 0, 0, 0);
    	}
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Guards a detach that happens without a preceding attach, when the field is still null.
        if (compositeSubscription != null) {

            compositeSubscription.unsubscribe();
        }
    }

    private void initViews(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root adds the menu layout's views directly to this
        // FrameLayout.
        inflater.inflate(R.layout.slide_menu, this);
        layoutMenu = (LinearLayout) findViewById(R.id.layout_left_menu);
        layoutMenu.findViewById(R.id.menu_all_sports_news).setOnClickListener(this);
        layoutMenu.findViewById(R.id.menu_home).setOnClickListener(this);
        onAirButton = (Button) layoutMenu.findViewById(R.id.menu_on_air);
        onAirButton.setOnClickListener(this);
        layoutMenu.findViewById(R.id.menu_notifications).setOnClickListener(this);
        layoutMenu.findViewById(R.id.menu_settings).setOnClickListener(this);
        layoutMenu.findViewById(R.id.menu_my_coins).setOnClickListener(this);
        layoutMenu.findViewById(R.id.profile_link).setOnClickListener(this);
        layoutMenu.findViewById(R.id.profile_name).setOnClickListener(this);
        layoutMenu.findViewById(R.id.bump_meter).setOnClickListener(this);

        imageViewBackground = (ImageView) findViewById(R.id.iv_background);
    }

    /**
     * Installed on the content view only while the menu is open, so a tap on the shrunken content
     * closes it.
     */
    private OnClickListener viewActivityOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (isOpened())
                close();
        }
    };

    /**
     * Order matters: initValue moves the content into viewActivity before this view takes its old
     * index 0 slot in the decor, and the padding is copied afterwards.
     */
    public void attachToActivity(Activity activity) {

        initValue(activity);
        viewDecor.addView(this, 0);
        setViewPadding();
    }

    private void initValue(Activity activity) {

        this.activity = activity;

        ignoredViews = new ArrayList<View>();

        viewDecor = (ViewGroup) this.activity.getWindow().getDecorView();
        viewActivity = new TouchDisableView(this.activity);
        View mContent = viewDecor.getChildAt(0);
        // The content must leave the decor before it is re-parented, because an Android view with
        // a parent cannot be added to another.
        viewDecor.removeViewAt(0);
        viewActivity.setContent(mContent);
        addView(viewActivity);
    }

    public void setBackground(int resource) {

        imageViewBackground.setImageResource(resource);
    }

    private void setViewPadding() {

        setPadding(viewActivity.getPaddingLeft(), viewActivity.getPaddingTop(), viewActivity.getPaddingRight(),
                   viewActivity.getPaddingBottom());
    }

    public void open() {

        // The pivot is set before animating so that the scale moves the content to the right.
        setScaleDirection(DIRECTION_LEFT);
        this.isOpen = true;

        AnimatorSet activityAnimatorSet =
                buildScaleDownAnimation(this.viewActivity, this.mScaleValue, this.mScaleValue);

        AnimatorSet menuAnimatorSet = buildMenuAnimation(this.layoutMenu, 1.0f);
        menuAnimatorSet.addListener(animationListener);

        // The menu fade is added to the content's scale set, so both 250 ms animations start
        // together and the listener fires on the menu set's events.
        activityAnimatorSet.playTogether(menuAnimatorSet);
        activityAnimatorSet.start();

        MainActivity.getInstance().hideKeyboard();

        // The request's result is not read here; the callbacks only clear the flag, so the next
        // open can request again.
        if (!refreshingProfile) {

            refreshingProfile = true;
            WebService.requestUserProfile(AppSettings.getInstance().currentUser, new CoreObjectHandler() {

                @Override
                public void onSuccess(CoreObject result) {

                    refreshingProfile = false;
                }

                @Override
                public void onFail(CoreObject result, boolean isCanceled) {

                    refreshingProfile = false;
                }
            });
        }
    }

    public void close() {

        this.isOpen = false;

        // Scales back to 1.0 while the menu fades to 0; here the listener sits on the outer set.
        AnimatorSet mainAnimatorSet = buildScaleUpAnimation(this.viewActivity, 1.0f, 1.0f);

        AnimatorSet menuAnimatorSet = buildMenuAnimation(this.layoutMenu, 0.0f);
        mainAnimatorSet.addListener(animationListener);

        mainAnimatorSet.playTogether(menuAnimatorSet);
        mainAnimatorSet.start();
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        // Disabling always runs close(), even when the menu is already closed.
        if (!enabled)
            close();
    }

    private boolean isInDisableDirection(int direction) {

        // Drag is blocked when the view is disabled or when the drag direction is RIGHT.
        boolean isDisable = !this.isEnabled() || direction == DIRECTION_RIGHT;
        return isDisable;
    }

    /**
     * The pivot is the same whatever the direction: x = 3 × width, y = half height. With width
     * 1000 and scale 0.7, the left edge moves from 0 to 3000 − 3000 × 0.7 = 900 and the right edge
     * to 1600, which leaves 900 px of menu exposed.
     */
    private void setScaleDirection(int direction) {

        float pivotX;
        float pivotY;

        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        pivotX = screenWidth * 3.0f;
        pivotY = screenHeight * 0.5f;

        ViewHelper.setPivotX(viewActivity, pivotX);
        ViewHelper.setPivotY(viewActivity, pivotY);

        scaleDirection = direction;
    }

    public boolean isOpened() {

        return this.isOpen;
    }

    /**
     * Reads isOpen when each callback fires rather than capturing it, so the most recent open() or
     * close() decides what happens at the end.
     */
    private Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

            if (isOpened()) {

                layoutMenu.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

            // Empty.
        }

        @Override
        public void onAnimationEnd(Animator animation) {

            if (isOpened()) {

                // While open, touches to the content are disabled, and a click on it is routed to
                // viewActivityOnClickListener.
                viewActivity.setTouchDisable(true);
                viewActivity.setOnClickListener(viewActivityOnClickListener);
                layoutMenu.setVisibility(View.VISIBLE);
                // Resets the alpha to full, which a drag may have left partial.
                layoutMenu.setAlpha(1f);

                BumpMeterView bumpMeterView = (BumpMeterView) layoutMenu.findViewById(R.id.bump_meter);
                bumpMeterView.refreshView();
            } else {

                viewActivity.setTouchDisable(false);
                viewActivity.setOnClickListener(null);
                layoutMenu.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

            // Empty.
        }
    };

    private AnimatorSet buildScaleDownAnimation(View target, float scaleX, float scaleY) {

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(ObjectAnimator.ofFloat(target, "scaleX", scaleX),
                               ObjectAnimator.ofFloat(target, "scaleY", scaleY));
        // Only the scale-down uses a decelerate interpolator; the scale-up and the fade keep the
        // default.
        scaleDown.setInterpolator(AnimationUtils
                                          .loadInterpolator(this.activity,
                                                            android.R.anim.decelerate_interpolator));
        scaleDown.setDuration(250);
        return scaleDown;
    }

    private AnimatorSet buildScaleUpAnimation(View target, float scaleX, float scaleY) {

        AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.playTogether(ObjectAnimator.ofFloat(target, "scaleX", scaleX),
                             ObjectAnimator.ofFloat(target, "scaleY", scaleY));

        scaleUp.setDuration(250);
        return scaleUp;
    }

    private AnimatorSet buildMenuAnimation(View target, float alpha) {

        AnimatorSet alphaAnimation = new AnimatorSet();
        alphaAnimation.playTogether(ObjectAnimator.ofFloat(target, "alpha", alpha));

        alphaAnimation.setDuration(250);
        return alphaAnimation;
    }

    public void addIgnoredView(View v) {

        this.ignoredViews.add(v);
    }

    public void removeIgnoredView(View v) {

        this.ignoredViews.remove(v);
    }

    public void clearIgnoredViewList() {

        this.ignoredViews.clear();
    }

    /**
     * Returns true if any ignored view's global visible rect contains the event point; an empty
     * list gives false.
     */
    private boolean isInIgnoredView(MotionEvent ev) {

        Rect rect = new Rect();
        for (View v : this.ignoredViews) {
            v.getGlobalVisibleRect(rect);
            if (rect.contains((int) ev.getX(), (int) ev.getY()))
                return true;
        }
        return false;
    }

    /**
     * A finger moving left of the previous x selects RIGHT; no movement or a rightward move
     * selects LEFT.
     */
    private void setScaleDirectionByRawX(float currentRawX) {

        if (currentRawX < lastRawX)
            setScaleDirection(DIRECTION_RIGHT);
        else
            setScaleDirection(DIRECTION_LEFT);
    }

    /**
     * Turns the x movement since the last event into a new scale. For example, with width 1000 and
     * a 100 px move right, 0.1 × 0.75 = 0.075, so scale 1.0 becomes 0.925. The result is clamped
     * to the range 0.5 to 1.0.
     */
    private float getTargetScale(float currentRawX) {

        float scaleFactorTemp = (currentRawX - lastRawX) / getScreenWidth();
        scaleFactorTemp = scaleFactorTemp * 0.75f;

        if (scaleDirection == DIRECTION_RIGHT) {
            scaleFactorTemp = -scaleFactorTemp;
        }

        float targetScale = ViewHelper.getScaleX(viewActivity) - scaleFactorTemp;
        targetScale = targetScale > 1.0f ? 1.0f : targetScale;
        targetScale = targetScale < 0.5f ? 0.5f : targetScale;
        return targetScale;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Read before this event changes anything; the ACTION_UP thresholds below compare against
        // this value.
        float currentActivityScaleX = ViewHelper.getScaleX(viewActivity);
        // The direction is chosen only while the content is exactly unscaled, so it stays fixed
        // for the rest of a drag.
        if (currentActivityScaleX == 1) {
            setScaleDirectionByRawX(ev.getRawX());
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastActionDownX = ev.getX();
                lastActionDownY = ev.getY();
                // Ignored views block gestures only while the menu is closed.
                isInIgnoreView = isInIgnoredView(ev) && !isOpened();
                pressedState = PRESSED_DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isInIgnoreView && !isInDisableDirection(this.scaleDirection)) {
                    // After a vertical or finished gesture, later moves pass to the children
                    // unchanged.
                    if (pressedState != PRESSED_DOWN && pressedState != PRESSED_MOVE_HORIZANTAL)
                        break;

                    int xOffset = (int) (ev.getX() - lastActionDownX);
                    int yOffset = (int) (ev.getY() - lastActionDownY);

                    if (pressedState == PRESSED_DOWN) {
                        // The vertical test runs first, so a diagonal move beyond 25 px in y
                        // counts as vertical even if x is also past 50 px.
                        if (yOffset > 25 || yOffset < -25) {
                            pressedState = PRESSED_MOVE_VERTICAL;
                            break;
                        }
                        if (xOffset < -50 || xOffset > 50) {
                            pressedState = PRESSED_MOVE_HORIZANTAL;
                            // Rewriting the move as ACTION_CANCEL makes the children drop their
                            // press when the menu takes over the gesture.
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                            break;
                        }
                        break;
                    } else if (pressedState == PRESSED_MOVE_HORIZANTAL) {
                        // Shows the menu once the content drops below 0.95 of its size.
                        if (currentActivityScaleX < 0.95) {
                            layoutMenu.setVisibility(View.VISIBLE);
                        }

                        float targetScale = getTargetScale(ev.getRawX());

                        ViewHelper.setScaleX(viewActivity, targetScale);
                        ViewHelper.setScaleY(viewActivity, targetScale);

                        // Menu alpha grows as the content shrinks: scale 0.7 gives 0.6, and 0.5
                        // gives 1.0.
                        ViewHelper.setAlpha(layoutMenu, (1 - targetScale) * 2.0f);

                        lastRawX = ev.getRawX();
                        // Consumes the move without calling super, so children do not see drag
                        // moves; lastRawX is updated here because the end-of-method update is
                        // skipped.
                        return true;
                    }
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isInIgnoreView && pressedState == PRESSED_MOVE_HORIZANTAL) {
                    pressedState = PRESSED_DONE;

                    // If open, releasing above 0.56 closes: for example, 0.6 closes and 0.55
                    // reopens to 0.7. If closed, releasing below 0.94 opens: for example, 0.9
                    // opens and 0.96 springs back.
                    if (isOpened()) {
                        if (currentActivityScaleX > 0.56f) {
                            close();
                        } else {
                            open();
                        }
                    } else {
                        if (currentActivityScaleX < 0.94f) {
                            open();
                        } else {
                            close();
                        }
                    }
                }
                break;
        }

        // Every event that reaches this point records its x, so the next move measures from it.
        lastRawX = ev.getRawX();
        return super.dispatchTouchEvent(ev);
    }

    public int getScreenHeight() {

        // Refills the shared displayMetrics on each call, so the values reflect the current
        // display.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public int getScreenWidth() {

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    @Override
    public void onClick(View view) {

        // When not logged in, every menu item only closes the menu.
        if (AppSettings.getInstance().loginState != AppSettings.LoginState.LOGGED_IN) {

            close();
            return;
        }

        MainActivity activity = MainActivity.getInstance();

        if (view.getId() == R.id.menu_home) {

            Analytics.homePressed();
            activity.showHome();
        } else if (view.getId() == R.id.menu_all_sports_news) {

            Analytics.asnPressed();
            // Each branch except home clears the back stack with popAll before showing its screen.
            activity.popAll();
            activity.showFragment(AllSportsNewsFragment.newInstance(), true, AllSportsNewsFragment.TAG, true);
        } else if (view.getId() == R.id.menu_on_air) {

        	AppSettings.getInstance().isOnAirPressed = true;
            Analytics.onAirPressed();
            activity.popAll();

            OnAirChannelFragment.show();
        } else if (view.getId() == R.id.menu_notifications) {

            Analytics.notificationPressed();
            activity.popAll();

            NotificationsFragment.show();
        } else if (view.getId() == R.id.menu_my_coins) {

            activity.popAll();
            MyCoinsFragment.show();
        } else if (view.getId() == R.id.menu_settings) {

            activity.popAll();
            SettingsFragment.show();
        } else if (view.getId() == R.id.profile_name || view.getId() == R.id.profile_link ||
                   view.getId() == R.id.bump_meter) {

            activity.popAll();
            ProfileFragment.show(AppSettings.getInstance().currentUser);
        }

        // Runs after any click that gets past the login check, including ids that match no branch.
        close();
    }

    /**
     * Uses the image URL stored on the current user, while the private overload below takes the
     * URL from the avatar stream.
     */
    public void updateProfile() {

        User user = AppSettings.getInstance().currentUser.user;

        TextView textMyName = (TextView) layoutMenu.findViewById(R.id.profile_name);
        textMyName.setText(user.fullName);

        BumpMeterView bumpMeterView = (BumpMeterView) layoutMenu.findViewById(R.id.bump_meter);
        bumpMeterView.setUser(user.userId, user.imageUrl);
    }

    /**
     * Called from the avatar subscription with each URL it emits; the name still comes from the
     * current user.
     */
    private void updateProfile(String imageUrl) {

        User user = AppSettings.getInstance().currentUser.user;

        TextView textMyName = (TextView) layoutMenu.findViewById(R.id.profile_name);
        textMyName.setText(user.fullName);

        BumpMeterView bumpMeterView = (BumpMeterView) layoutMenu.findViewById(R.id.bump_meter);
        bumpMeterView.setUser(user.userId, imageUrl);
    }

    /**
     * Also called from the constructor, so the badge is correct before the first change is
     * reported.
     */
    @Override
    public void onNotificationCountChange() {

        FontFitTextView textView = (FontFitTextView) layoutMenu.findViewById(R.id.notification_count);
        NotificationManager manager = NotificationManager.getInstance();
        if (manager.getCount() > 0) {
            textView.setVisibility(View.VISIBLE);
            // Counts above 99 are shown as "99+".
            textView.setText(manager.getCount() > 99 ? "99+" : "" + manager.getCount());
        } else {
            textView.setVisibility(View.GONE);
        }
    }

}
