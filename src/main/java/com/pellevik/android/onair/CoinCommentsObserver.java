/*
 * Rebuilds the strip of paid comments on the live chat screen from a fetched list. Each comment
 * that has not yet expired becomes a ButtonFrameLayout styled from its metadata, and its progress
 * length is the share of the ticker period still left. Tapping a button fills the activity's
 * enlarged super chat panel with that comment and makes the panel visible. When at least one
 * button was added, the bar is shown and the activity's runnable is posted on its handler after
 * two seconds.
 */
package com.pellevik.android.onair;

import android.graphics.Color;
import android.view.View;

import com.bumptech.glide.Glide;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.bridge.IViewBridge;
import com.pellevik.android.superchat.comment.Comment;
import com.pellevik.android.superchat.comment.MetaData4Comment;
import com.pellevik.android.view.ButtonFrameLayout;

import java.util.List;

import timber.log.Timber;

class CoinCommentsObserver extends BaseObserverBridge<List<Comment>> {

    final OnAirChatVideoActivity chatActivity;

    CoinCommentsObserver(OnAirChatVideoActivity activity, boolean needDialog, IViewBridge viewBridge) {
        super(needDialog, viewBridge);
        this.chatActivity = activity;
    }

    @Override
    protected void onSuccess(List<Comment> comments) {
        // Cleared first so each result replaces the previous buttons instead of adding to them. A
        // null or empty list leaves the container empty.
        chatActivity.processCoinContainer.removeAllViews();
        if (comments != null && comments.size() > 0) {
            for ( int i = 0; i<comments.size(); i++) {
                final Comment comment = comments.get(i);
                MetaData4Comment md = comment.getMeta_data();
                // Expiry times are compared in seconds, so milliseconds are divided by 1000.0,
                // keeping the fraction.
                double curSecond = System.currentTimeMillis()/1000.0;
                double leftSecond =  md.getExpired_time() - curSecond;
                // Comments whose expiry time has passed get no button.
                if(leftSecond <= 0){
                    continue;
                }
                ButtonFrameLayout buttonFrameLayout = new ButtonFrameLayout(chatActivity, null);
                buttonFrameLayout.setComment(comment);
                buttonFrameLayout.setBackgroundColor(md.getContent_bg_color());
                buttonFrameLayout.setProcessColor(md.getHeader_bg_color());
                buttonFrameLayout.setProcessCoinText(md.getCoins(),Color.parseColor(md.getHeader_text_color()));
                buttonFrameLayout.setProcessAvatar(comment.getSender().getAvatar());
                // Fraction of the ticker window still left: 30 seconds left of a 60-second ticker
                // gives 0.5.
                double rate =  leftSecond/md.getTicker_seconds();
                Timber.tag("fan activity with rx1").i("rate result is %s",rate);
                buttonFrameLayout.setProcessLength(rate);
                buttonFrameLayout.setOnClickListener(v -> {
                    // The comment is read back from the button it was stored on, so the listener
                    // shows the data bound to the tapped button.
                    Comment showComment =  buttonFrameLayout.getComment();
                    chatActivity.setDrawableColor(chatActivity.showChatHeader.getBackground(), showComment.getMeta_data().getHeader_bg_color());
                    chatActivity.showChatCoins.setTextColor(Color.parseColor(showComment.getMeta_data().getHeader_text_color()));
                    chatActivity.showChatCoins.setText(showComment.getMeta_data().getCoins() + " COINS");
                    chatActivity.setDrawableColor(chatActivity.showChatComment.getBackground(), showComment.getMeta_data().getContent_bg_color());
                    chatActivity.showChatComment.setTextColor(Color.parseColor(showComment.getMeta_data().getText_color()));
                    chatActivity.showChatComment.setText(showComment.getText());
                    // Loads the sender avatar as a bitmap so ChatAvatarTarget can make it circular
                    // before display.
                    Glide.with(chatActivity).load(showComment.getSender().getAvatar()).asBitmap().
                            centerCrop().placeholder(R.drawable.af_ic_group_avatar).into(new ChatAvatarTarget(this, chatActivity.showChatAvatar));
                    chatActivity.showChatUserName.setTextColor(Color.parseColor(showComment.getMeta_data().getName_text_color()));
                    chatActivity.showChatUserName.setText(showComment.getSender().getName());
                    chatActivity.superChatShow.setVisibility(View.VISIBLE);
                });
                chatActivity.processCoinContainer.addView(buttonFrameLayout);
                chatActivity.processCoinContainer.invalidate();
            }
        }
        // Counts only the buttons actually added. A list made up only of expired comments
        // therefore leaves the bar's visibility unchanged and schedules nothing.
        if(chatActivity.processCoinContainer.getChildCount() >0){
            chatActivity.superChatBar.setVisibility(View.VISIBLE);
            chatActivity.handler.postDelayed(chatActivity.runnable, 2000);
        }
    }

}
