/*
 * Holds a list row whose layout has a progress bar with id loading, looked up once when the holder
 * is built and kept in loadingView.
 */
package com.pellevik.android.common;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.R;

public class LoadingMoreViewHolder extends RecyclerView.ViewHolder {
    private ProgressBar loadingView;

    public LoadingMoreViewHolder(View itemView) {
        super(itemView);
        loadingView = (ProgressBar) itemView.findViewById(R.id.loading);
    }
}
