package com.pellevik.android;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.bridge.IViewBridge;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.utils.SecurityUtil;
import com.pellevik.android.view.ProgressDialog;
import com.pellevik.android.webservice.core.ApiException;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the activities that call the comments and payment services. As an IViewBridge it hosts
 * their {@link BaseObserverBridge} requests: each request's subscription is kept until onDestroy
 * cancels whatever is still running.
 */
public class BaseActivity extends AppCompatActivity implements IViewBridge {

    /**
     * Host of the comments and private chat service.
     */
    static final String COMMENTS_URL = "https://commenting-api.example";
    /**
     * Host of the payment service (balance, charge products, orders). It is served by the same
     * host as the comments.
     */
    static final String PAYMENT_URL = COMMENTS_URL;

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onDestroy() {
        compositeSubscription.clear();
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the error. The message of an ApiException is shown by the bridge itself, so only other
     * errors are shown here.
     */
    @Override
    public void onException(Throwable throwable) {
        DebugUtil.logError(throwable);
        if (!(throwable instanceof ApiException)) {
            Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showLoading() {
        ProgressDialog.getInstance().showProgress(this);
    }

    @Override
    public void hideLoading() {
        ProgressDialog.getInstance().hideProgress();
    }

    @Override
    public void addToCompositeDisposable(CompositeSubscription disposable) {
        compositeSubscription.add(disposable);
    }

    /**
     * The work is subscribed and unsubscribed on the IO scheduler; results arrive on the main
     * thread, so the observer can touch views.
     */
    protected <T> void executeRequest(Observable<T> observable, BaseObserverBridge<T> observer) {
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The Authorization value of the comments and payment services: the current user's access
     * token as the only "token" entry. Requires a logged-in currentUser.
     */
    protected String genUserToken() {
        return genUserTokenFor(AppSettings.getInstance().currentUser.accessToken);
    }

    static String genUserTokenFor(String accessToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("token", accessToken);
        return SecurityUtil.generateAuthToken(params);
    }

    /**
     * Prepends the comments host to a path such as "/api/v1/comments".
     */
    protected String genCommentsUrl(String path) {
        return COMMENTS_URL + path;
    }

    /**
     * Prepends the payment host to a path such as "/api/v1/charge_products".
     */
    protected String genPaymentUrl(String path) {
        return PAYMENT_URL + path;
    }

    /**
     * Public so that the observers beside an activity can open a screen for its result.
     */
    public void toActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
