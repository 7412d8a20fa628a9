/*
 * Static helpers that show or hide the child view with id loading inside a given view, doing
 * nothing when the given view is null.
 */
package com.pellevik.android.common;

import android.view.View;

import com.pellevik.android.R;

public class LoadingUtil {

    public static void hideLoading(View view) {

        if (view != null) {
            View loadingView = view.findViewById(R.id.loading);
            loadingView.setVisibility(View.GONE);
        }
    }

    public static void showLoading(View view){

        if (view != null) {
            View loadingView = view.findViewById(R.id.loading);
            loadingView.setVisibility(View.VISIBLE);
        }
    }
}
