package com.pellevik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shown while maintenance is on (MainApplication starts it, clearing the task). While the screen
 * is started it fetches the same maintenance JSON as MainApplication, waiting the response's
 * polling interval (seconds) between fetches; once the flag is anything but "1" it starts
 * MainActivity and finishes. A failed fetch is logged and retried after the last interval.
 */
public class MaintainActivity extends Activity {

    private static final String MAINTAIN_URL = "https://s3.us-west-2.amazonaws.com/config.example/platform.json";

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Seconds until the next fetch; starts at 3, as in MainApplication, and then follows the
     * server's polling interval.
     */
    private long pollingInterval = 3;

    private Subscription subscription;

    private final Runnable checkRunnable = this::checkMaintenance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintain);
    }

    @Override
    protected void onStart() {
        super.onStart();
        scheduleCheck();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(checkRunnable);
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        super.onStop();
    }

    private void scheduleCheck() {
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, pollingInterval * 1000);
    }

    private void checkMaintenance() {
        subscription = UserOperations.getInstance().api().maintain(MAINTAIN_URL, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            pollingInterval = data.getPollingInterval();
                            if ("1".equals(data.getMaintenance().getOn())) {
                                scheduleCheck();
                            } else {
                                startActivity(new Intent(this, MainActivity.class));
                                finish();
                            }
                        },
                        e -> {
                            DebugUtil.logError(e);
                            scheduleCheck();
                        });
    }
}
