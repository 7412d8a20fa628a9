package com.pellevik.android.bridge;

import com.pellevik.android.webservice.core.ApiException;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Subscriber for one request started by an {@link IViewBridge} owner. On subscribe it hands itself
 * to the owner's container (so the owner cancels it when it is destroyed) and, when needDialog is
 * true, shows the owner's loading indicator, which is hidden again when the request completes or
 * fails. Each item goes to {@link #onSuccess}. An error goes to the owner's onException; an
 * {@link ApiException} (a failed status in the server's envelope) also shows the server's user_msg
 * through the owner's showMessage.
 *
 * @param <T> the type the request emits
 */
public abstract class BaseObserverBridge<T> extends Subscriber<T> {

    private final boolean needDialog;
    private final IViewBridge owner;

    public BaseObserverBridge(boolean needDialog, IViewBridge owner) {
        this.needDialog = needDialog;
        this.owner = owner;
    }

    /**
     * Runs on the thread that subscribes, before any work starts.
     */
    @Override
    public void onStart() {
        owner.addToCompositeDisposable(new CompositeSubscription(this));
        if (needDialog) {
            owner.showLoading();
        }
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onCompleted() {
        if (needDialog) {
            owner.hideLoading();
        }
    }

    @Override
    public void onError(Throwable e) {
        if (needDialog) {
            owner.hideLoading();
        }
        owner.onException(e);
        // The message of an ApiException is the server's user_msg; a failure without one shows
        // nothing here.
        if (e instanceof ApiException && e.getMessage() != null) {
            owner.showMessage(e.getMessage());
        }
    }

    /**
     * Called with each item the request emits, on the thread the owner observes on.
     */
    protected abstract void onSuccess(T data);
}
