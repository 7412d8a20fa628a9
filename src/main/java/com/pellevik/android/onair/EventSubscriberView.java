package com.pellevik.android.onair;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pellevik.android.R;

/**
 * Holds one on-air subscriber's video: OnAirChatVideoActivity adds the subscriber's (or the
 * fan's own publisher's) video view to it with addView and takes it out with removeView. Under
 * the video sit an avatar, shown while the stream is audio-only, and a spinner, shown while
 * video is awaited; both start hidden.
 */
public class EventSubscriberView extends RelativeLayout {

    private View avatarView;
    private View loadingSpinner;

    public EventSubscriberView(Context context) {
        super(context);
        init();
    }

    public EventSubscriberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventSubscriberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.event_subscriber_view, this);
        avatarView = findViewById(R.id.subscriber_avatar);
        loadingSpinner = findViewById(R.id.subscriber_loading_spinner);
    }

    /**
     * Shows the avatar (audio-only stream) or hides it.
     */
    public void displayAvatar(boolean display) {
        avatarView.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the loading spinner (video enabled, no frame yet) or hides it.
     */
    public void displaySpinner(boolean display) {
        loadingSpinner.setVisibility(display ? View.VISIBLE : View.GONE);
    }
}
