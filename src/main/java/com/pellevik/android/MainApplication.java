/*
 * Sets up app-wide libraries at process start and counts started activities to detect when the app
 * enters or leaves the foreground. When the first activity starts, unless it is the maintenance
 * screen, it posts a runnable that fetches a remote config and opens MaintainActivity in a fresh
 * task if maintenance is on, and it resubscribes the user's chat channel. When the count drops
 * back to zero the chat channel is unsubscribed. The Dagger AppComponent built in onCreate is
 * reached statically through MainActivity's context.
 */
package com.pellevik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.pellevik.android.common.AppForegroundStateCallback;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.rollbar.Rollbar;
import com.pellevik.android.injection.app.AppComponent;
import com.pellevik.android.injection.app.AppModule;
import com.pellevik.android.injection.app.DaggerAppComponent;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.webservice.Analytics;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainApplication extends MultiDexApplication {
    /**
     * Bound to the main looper, so the posted runnable starts on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped: 1 marks a move to the
     * foreground, 0 a move to the background.
     */
    private int activityShowCounts;

    private AppComponent appComponent;

    /**
     * Overwritten with the polling interval from each successful config fetch.
     */
    long internalTime = 3;

    /**
     * Fetches on the io scheduler and handles the result on the main thread; maintenance counts as
     * on only when its value is the string "1", and a failed fetch is only logged.
     */
    private Runnable mTimeCounterRunnable = () ->
            UserOperations.getInstance().api().maintain("https://s3.us-west-2.amazonaws.com/config.example/platform.json", "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                                internalTime = data.getPollingInterval();
                                if (data.getMaintenance().getOn().equals("1")) {
                                    Intent intent = new Intent(MainApplication.this, MaintainActivity.class);
                                    // NEW_TASK is required to start an activity from the
                                    // application context, and CLEAR_TASK removes the existing
                                    // activities so only the maintenance screen remains.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            },
                            e -> {
                                DebugUtil.logError(e);
                            });

    @Override
    public void onTerminate() {
        // Removes a pending post of the config check.
        if (mTimeCounterRunnable != null && mHandler != null) {
            mHandler.removeCallbacks(mTimeCounterRunnable);
        }
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        // AppSettings is initialised first, and the app component is built before Fresco, which
        // takes its OkHttp client, and before the video processor it supplies.
        super.onCreate();

        AppSettings.init(this);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Forza-Book.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        createAppComponent();
        FacebookSdk.sdkInitialize(this);
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, appComponent.okHttpClient())
                .setDownsampleEnabled(true)
                .build());
        appComponent.videoProcessor().init();
        EmojiCompat.init(new BundledEmojiCompatConfig(this));
        Rollbar.init(this);
        Analytics.init(this);
        registerActivityLifecycleCallbacks(new AppForegroundStateCallback());
        checkApplicationLifeCycle();
    }

    private void checkApplicationLifeCycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityShowCounts++;
                // Only the step from 0 to 1 counts; a second activity started on top raises the
                // count to 2 and triggers nothing. When MaintainActivity is the first to start,
                // neither the config check nor the chat subscription runs, so the maintenance
                // screen does not launch itself again.
                if (activityShowCounts == 1) {
                    if (activity instanceof MaintainActivity) {
                        // do nothing
                    } else {
                        Log.d("lifecycle", "bought to foreground!");
                        mHandler.postDelayed(mTimeCounterRunnable, 0);
                        //订阅指定的私聊channel
                        final PNService pnService = PNService.getInstance();
                        // MainActivity sets isInit only after its own first subscription, so on a
                        // cold start this is skipped and MainActivity subscribes instead.
                        if (pnService.isInit()) {
                            Log.d("lifecycle", "subscribe chat!");
                            pnService.subscribe("chat_user_" + pnService.getMuUUID());
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityShowCounts--;
                // Fires when the last started activity stops, including when MaintainActivity was
                // the only one.
                if (activityShowCounts == 0) {
                    Log.d("lifecycle", "go to background!");
                    //取消指定的私聊channel
                    final PNService pnService = PNService.getInstance();
                    if (pnService.isInit()) {
                        Log.d("lifecycle", "unsubscribe chat!");
                        pnService.unSubscribe("chat_user_" + pnService.getMuUUID());
                    }
                }
            }
        });
    }

    private void createAppComponent() {
        AppComponent appComponent = DaggerAppComponent
                .builder()
                .appModule(new AppModule(this))
                .build();
        setAppComponent(appComponent);
    }

    public void setAppComponent(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    /**
     * Casts the application context of MainActivity.getContext(), so an activity must have been
     * created or setContext called first.
     */
    public static AppComponent getAppComponent() {
        return ((MainApplication) MainActivity.getContext().getApplicationContext()).appComponent;
    }
}
