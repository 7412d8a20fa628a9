/*
 * Glide bitmap target that turns a loaded avatar into a circular drawable. It sets that drawable
 * on the chat activity's showChatAvatar view, reached through the observer that created it.
 */
package com.pellevik.android.onair;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

class ChatAvatarTarget extends BitmapImageViewTarget {

    final CoinCommentsObserver outer;

    ChatAvatarTarget(CoinCommentsObserver outer, ImageView view){
        super(view);
        this.outer = outer;
    }
    @Override
    protected void setResource(Bitmap resource) {
        RoundedBitmapDrawable circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(outer.chatActivity.getResources(), resource);
        // Rounds the drawable to a circle sized by the bitmap's shorter side.
        circularBitmapDrawable.setCircular(true);
        outer.chatActivity.showChatAvatar.setImageDrawable(circularBitmapDrawable);
    }
}
