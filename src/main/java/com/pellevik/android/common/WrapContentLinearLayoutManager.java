package com.pellevik.android.common;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical LinearLayoutManager for lists sized wrap_content, as in the crew lists. RecyclerView
 * measures its children itself for a wrap_content size, so this adds nothing to the base class.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
