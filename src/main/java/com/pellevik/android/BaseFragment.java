package com.pellevik.android;

import android.app.Fragment;
import android.content.Context;
import android.widget.Toast;

import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.bridge.IViewBridge;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.view.ProgressDialog;
import com.pellevik.android.webservice.core.ApiException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the framework fragments that call the comments and payment services, the fragment
 * counterpart of {@link BaseActivity}: it hosts their {@link BaseObserverBridge} requests and
 * cancels the ones still running in onDestroy.
 */
public class BaseFragment extends Fragment implements IViewBridge {

    /**
     * The context the fragment was attached to (its activity). Kept after detach.
     */
    protected Context mContext;

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroy() {
        compositeSubscription.clear();
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the error. The message of an ApiException is shown by the bridge itself, so only other
     * errors are shown here.
     */
    @Override
    public void onException(Throwable throwable) {
        DebugUtil.logError(throwable);
        if (!(throwable instanceof ApiException)) {
            Toast.makeText(mContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showLoading() {
        ProgressDialog.getInstance().showProgress(mContext);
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
     * Same value as {@link BaseActivity#genUserToken()}. Requires a logged-in currentUser.
     */
    protected String genUserToken() {
        return BaseActivity.genUserTokenFor(AppSettings.getInstance().currentUser.accessToken);
    }

    protected String genCommentsUrl(String path) {
        return BaseActivity.COMMENTS_URL + path;
    }

    protected String genPaymentUrl(String path) {
        return BaseActivity.PAYMENT_URL + path;
    }

    protected void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
