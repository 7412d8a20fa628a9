/*
 * Stand-in for the Banner library's BannerViewHolder (not served by any registry here). Own code
 * written from the app's calls.
 */
package com.ms.banner.holder;

import android.content.Context;
import android.view.View;

/**
 * Builds the view of one banner page.
 */
public interface BannerViewHolder<T> {

    View createView(Context context, int position, T data);
}
