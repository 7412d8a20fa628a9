/*
 * The same paging list adapter as the framework-fragment version, built on the AndroidX
 * ListFragment and without the toast, progress dialog and request helpers. onScroll requests page
 * currentPage + 1 through onLoadMore once the list nears its end and blocks further requests
 * through loading until the subclass calls loadMoreFinished, which advances the page and tells
 * registered observers to refresh.
 */
package com.pellevik.android.common;

import android.database.DataSetObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import java.util.HashSet;

public abstract class InfiniteListSupportFragment extends ListFragment implements ListAdapter, AbsListView.OnScrollListener {

    // =====================================
    // Components
    // =====================================
    protected int visibleThreshold = 2;
    private HashSet<DataSetObserver> observers;

    // =====================================
    // Properties
    // =====================================
    private int currentPage = 0;
    protected int lastVisiblePosition = 0;
    /**
     * Initially true, so scroll-driven loading stays off until the first loadMoreFinished call.
     */
    protected boolean loading = true;

    // =====================================
    // Abstract Methods
    // =====================================
    public abstract void onLoadMore(int page, int totalItemCount);

    // =====================================
    // Overrides
    // =====================================
    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when at most visibleThreshold rows remain past the visible window, e.g. 30 rows,
        // 10 visible, first visible 18: 30 - 10 = 20 <= 18 + 2.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    public void loadMoreFinished(){
        loading = false;
        currentPage++;
        notifyObservers();
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Saves the last visible row only when scrolling stops and the view exists.
        if (scrollState == SCROLL_STATE_IDLE && this.getView() != null) {
            lastVisiblePosition = this.getListView().getLastVisiblePosition();
        }
    }


    public void notifyObservers() {
        if (observers != null) {
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    @Override public void registerDataSetObserver(DataSetObserver observer) {
        // Created lazily; a duplicate registration collapses into one entry.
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
