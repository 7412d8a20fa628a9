/*
 * A callback with no arguments for requesting more items; any page state is left to the
 * implementer.
 */
package com.pellevik.android.common;

public interface OnLoadMoreListener {
    public void onLoadMore();
}
