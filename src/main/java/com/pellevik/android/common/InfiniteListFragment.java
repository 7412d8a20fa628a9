/*
 * A base list fragment that acts as its own list adapter and scroll listener, fetching more rows
 * as the user nears the end, and also serves as a view bridge that shows toasts, a shared progress
 * dialog and runs Rx requests. Scrolling reaches onScroll, which asks the subclass for the next
 * page through onLoadMore and sets loading. The subclass calls loadMoreFinished once that page
 * arrives, which clears loading, advances currentPage and tells registered observers to refresh.
 * Request subscriptions are gathered in compositeSubscription, created in onCreate and
 * unsubscribed in onDestroy.
 */
package com.pellevik.android.common;

import android.app.ListFragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.pellevik.android.AppSettings;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.bridge.IViewBridge;
import com.pellevik.android.utils.SecurityUtil;
import com.pellevik.android.view.ProgressDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class InfiniteListFragment extends ListFragment implements ListAdapter,
        AbsListView.OnScrollListener, IViewBridge {

    /**
     * Number of rows from the end at which the next page is requested; a larger value fetches
     * earlier.
     */
    protected int visibleThreshold = 2;
    private HashSet<DataSetObserver> observers;
    private int currentPage = 0;
    protected int lastVisiblePosition = 0;
    /**
     * Starts true, so scrolling requests no page until the subclass first calls loadMoreFinished.
     */
    protected boolean loading = true;
    /**
     * Created in onCreate and unsubscribed in onDestroy; addToCompositeDisposable drops anything
     * added while it is still null.
     */
    private volatile CompositeSubscription compositeSubscription;
    protected ProgressDialog progressDialog;
    protected Context mContext;

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        // Stored for toasts and the progress dialog, so those calls need onAttach to have run
        // first.
        this.mContext = mContext;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compositeSubscription = new CompositeSubscription();
        Log.w("InfiniteListFragment", this.getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(Throwable throwable) {
        Toast.makeText(mContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // The shared instance is fetched on every call; when it is null nothing is shown and
        // hideLoading has nothing to hide.
        progressDialog = ProgressDialog.getInstance();
        if (progressDialog != null) {
            progressDialog.showProgress(mContext);
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
    }

    @Override
    public void addToCompositeDisposable(CompositeSubscription tCompositeSubscription) {
        if (compositeSubscription != null) {
            compositeSubscription.add(tCompositeSubscription);
        }
    }

    /**
     * Subscription and unsubscription run on the IO scheduler while results are delivered on the
     * main thread, so the bridge may update views.
     */
    protected <T> void executeRequest(Observable<T> observable, BaseObserverBridge<T> baseObserverBridge) {
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseObserverBridge);
    }

    protected String genUserToken() {
        Map<String, Object> params = new HashMap<>();
        // The map's single entry holds the current user's access token under the key "token"
        // before it is passed to the token generator.
        params.put("token", AppSettings.getInstance().currentUser.accessToken);
        return SecurityUtil.generateAuthToken(params);
    }

    /**
     * The fixed base has no trailing slash, so path should begin with one.
     */
    protected String genCommentsUrl(String path) {
        return "https://commenting-api.example" + path;
    }

    public abstract void onLoadMore(int page, int totalItemCount);

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows, 8 visible and visibleThreshold 2, a page is requested once
        // firstVisibleItem reaches 10, since 20 - 8 = 12 <= 10 + 2; setting loading afterwards
        // blocks repeat requests until loadMoreFinished.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    public void loadMoreFinished(){
        loading = false;
        // currentPage counts finished loads, so the next onScroll asks for currentPage + 1.
        currentPage++;
        notifyObservers();
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getListView needs the fragment's view to exist, hence the getView check; the position is
        // saved only once scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && this.getView() != null) {
            lastVisiblePosition = this.getListView().getLastVisiblePosition();
        }
    }


    /**
     * Calls onChanged on every registered observer so an attached list re-reads this adapter.
     */
    public void notifyObservers() {
        if (observers != null) {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    @Override public void registerDataSetObserver(DataSetObserver observer) {
        // Created on first registration; as a HashSet, registering the same observer twice keeps
        // one entry and notifies it once.
        if (observers == null) {
            observers = new HashSet<>(1);
        }
        observers.add(observer);
    }

    @Override public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /**
     * Every row is enabled and there is one view type; subclasses still supply the remaining
     * adapter methods.
     */
    @Override public boolean areAllItemsEnabled() {
        return true;
    }

    @Override public boolean isEnabled(int position) {
        return true;
    }

    @Override public int getViewTypeCount() {
        return 1;
    }
}
