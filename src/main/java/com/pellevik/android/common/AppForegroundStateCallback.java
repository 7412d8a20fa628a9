package com.pellevik.android.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pellevik.android.webservice.Analytics;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Manages state between background/foreground app states, ends the Analytics session if the app goes background.
 */

public class AppForegroundStateCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * TAG for logging purposes
     */
    public static final String TAG = "AppForeground";

    /**
     * The time allotted before checking for background (milliseconds)
     */
    public static final long CHECK_DELAY = 500;

    /**
     * Rx subscription used to check background state with time delay.
     */
    private Subscription enteredBackgroundSubscription;

    /**
     * Boolean tracking present app foreground/background state
     */
    private boolean isForeground = true;
    /**
     * True from an activity's pause until the next resume. The delayed check only treats the app
     * as backgrounded if this is still set.
     */
    private boolean paused = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !isForeground;
        isForeground = true;

        //Cancel present background check operation if there's one
        if (enteredBackgroundSubscription != null && !enteredBackgroundSubscription.isUnsubscribed()) {
            enteredBackgroundSubscription.unsubscribe();
            // Clearing the field means the next pause starts a fresh timer without touching a
            // finished one.
            enteredBackgroundSubscription = null;
        }

        if (wasBackground) {
            DebugUtil.log(TAG, "went appIsForeground");
        } else {
            DebugUtil.log(TAG, "still appIsForeground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        // Check for background state after a delay to log it and end the analytics session
        if (enteredBackgroundSubscription != null && !enteredBackgroundSubscription.isUnsubscribed()) {
            enteredBackgroundSubscription.unsubscribe();
        }

        enteredBackgroundSubscription = Observable.timer(CHECK_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugUtil.logError(e);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // isForeground flips to false here, so endSession runs once per trip to
                        // background and not on repeated pauses.
                        if (isForeground && paused) {
                            isForeground = false;
                            DebugUtil.log(TAG, "App went background.");
                            Analytics.endSession();

                        } else {
                            DebugUtil.log(TAG, "still appIsForeground");
                        }
                    }
                });
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
