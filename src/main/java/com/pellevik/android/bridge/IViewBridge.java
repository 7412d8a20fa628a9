package com.pellevik.android.bridge;

import rx.subscriptions.CompositeSubscription;

/**
 * What a screen offers to the {@link BaseObserverBridge} requests it starts: a place to show the
 * server's messages and errors, a loading indicator, and the container that keeps the running
 * requests so the screen can cancel them when it goes away.
 */
public interface IViewBridge {

    /**
     * Shows a message meant for the user, such as the user_msg of a failed server call.
     */
    void showMessage(String message);

    /**
     * Receives every error a request ends with.
     */
    void onException(Throwable throwable);

    void showLoading();

    void hideLoading();

    /**
     * Keeps a request's subscription until the screen clears its own container.
     */
    void addToCompositeDisposable(CompositeSubscription disposable);
}
