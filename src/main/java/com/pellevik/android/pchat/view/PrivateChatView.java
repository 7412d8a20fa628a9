/*
 * A vertical RecyclerView that holds a PrivateChatAdapter and keeps the newest messages in view at
 * the bottom. init must run before any message is added, because it creates the layout manager
 * that the auto-scroll checks rely on. Message lists enter in three ways: a full load replaces the
 * adapter's list, added messages go on the end, and older messages are put at the front. The
 * older-message path takes two steps. onAddOlderMessages changes the list without notifying, so
 * onOlderMessagesLoaded must follow it to refresh and scroll. Any touch on the list also hides the
 * soft keyboard.
 */
package com.pellevik.android.pchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.pchat.model.ChatInfo;

import java.util.List;

public class PrivateChatView extends RecyclerView {
    /**
     * The number of rows from the end within which the last visible row still counts as "at the
     * bottom" for auto-scrolling.
     */
    private static final int THRESHOLD_AUTO_SCROLL = 16;

    public PrivateChatAdapter messagesAdapter;
    private LinearLayoutManager layoutManager;

    private long lastReadTimestamp;

    private PrivateChatAdapter.OnMessageErrorTapListener messageErrorTapListener;

    public PrivateChatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivateChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (messagesAdapter == null) {
            messagesAdapter = new PrivateChatAdapter(getContext());
        }
    }


    /**
     * Clears any old messages, then installs a layout manager that stacks from the end, so a short
     * chat sits at the bottom. The layout manager also gives rows full width, since the adapter
     * inflates them without a parent.
     */
    public PrivateChatView init(PrivateChatAdapter.OnMessageErrorTapListener messageErrorTapListener) {
        messagesAdapter.reset();
        this.messageErrorTapListener = messageErrorTapListener;
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        };
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);
        // Wires the listeners before the adapter is attached.
        configureAdapter();
        super.setAdapter(messagesAdapter);
        return this;
    }

    /**
     * The first value that is not zero is kept and later calls are ignored; zero means not yet
     * set.
     */
    public void setLastReadTimestamp(long t) {
        if (lastReadTimestamp != 0) return;
        lastReadTimestamp = t;
    }

    /**
     * Repeats the listener wiring for the new adapter, so it auto-scrolls on append just like the
     * one set up by init.
     */
    public void updateAdapter(PrivateChatAdapter adapter) {
        this.messagesAdapter = adapter;
        configureAdapter();
        super.setAdapter(messagesAdapter);
    }

    private void configureAdapter() {
        messagesAdapter.setOnMessageAppendListener((adapter, message) -> autoScroll())
                .setOnMessageErrorTappedListener(messageErrorTapListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);


        return super.onTouchEvent(e);
    }

    /**
     * Scrolls only when the reader is near the end. With 100 items the last position is 99; a last
     * visible row of 85 is at least 83, so it scrolls, while 80 leaves the reader where they are.
     * With zero or one item it does nothing.
     */
    private void autoScroll() {
        int lastPosition = messagesAdapter.getItemCount() - 1;
        if (lastPosition <= 0) return;
        if (findLastVisibleItemPosition() >= lastPosition - THRESHOLD_AUTO_SCROLL) {
            scrollToPosition(lastPosition);
        }
    }

    /**
     * Widens the window by the size of the new batch. Ten new rows out of 100 lower the threshold
     * to 99 - 16 - 10 = 73, because those rows have just pushed the reader's position that far
     * from the end.
     */
    private void autoScrollWithSize(int size) {
        int lastPosition = messagesAdapter.getItemCount() - 1;
        if (lastPosition <= 0) return;
        if (findLastVisibleItemPosition() >= lastPosition - THRESHOLD_AUTO_SCROLL - size) {
            scrollToPosition(lastPosition);
        }
    }

    private int findLastVisibleItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    public void onMessagesLoaded(List<ChatInfo> messages) {
        messagesAdapter.setChatInfos(messages);
        messagesAdapter.notifyDataSetChanged();
        autoScroll();
    }

    public void onAddMessage(List<ChatInfo> messages) {
        // Takes the old size before adding, so the inserted range starts at the first new row; the
        // adapter's list must be mutable.
        int startPosition = messagesAdapter.getChatInfos().size();
        messagesAdapter.getChatInfos().addAll(messages);
        messagesAdapter.notifyItemRangeInserted(startPosition, messages.size());
        autoScroll();
    }

    /**
     * Synchronized so that two arrivals cannot both pass the duplicate check. A message whose id
     * is already in the list is dropped, which costs a linear scan per message.
     */
    synchronized public void onAddMessage(ChatInfo message) {
        List<ChatInfo> messages = existedChats();
        boolean isSame = false;
        if (messages != null && messages.size() > 0) {
            for (ChatInfo ms : messages) {
                if (ms.getMessage_id() == message.getMessage_id()) {
                    isSame = true;
                    break;
                }
            }
        }

        if (!isSame) {
            int startPosition = messagesAdapter.getChatInfos().size();
            messagesAdapter.getChatInfos().add(message);
            messagesAdapter.notifyItemRangeInserted(startPosition, 1);
            autoScroll();
        }
    }


    public List<ChatInfo> existedChats() {
        return messagesAdapter.getChatInfos();
    }

    /**
     * Changes the list without notifying the adapter; onOlderMessagesLoaded must be called next.
     */
    public void onAddOlderMessages(List<ChatInfo> messages) {
        messagesAdapter.getChatInfos().addAll(0, messages);
    }

    public void onFullMessagesLoaded(List<ChatInfo> messages) {
        messagesAdapter.setChatInfos(messages);
        messagesAdapter.notifyDataSetChanged();
        autoScroll();
    }

    /**
     * After inserting, say, 20 rows at the top, the previously first message sits at position 20.
     * Scrolling to it with a 60-pixel offset keeps the reader's place.
     */
    public void onOlderMessagesLoaded(int size) {
        messagesAdapter.notifyItemRangeInserted(0, size);
        if (size > 0) {
            layoutManager.scrollToPositionWithOffset(size, 60);
        }

    }


    /**
     * Expects the adapter's list to have already grown by size, so the new rows are the last size
     * positions.
     */
    public void onNewMessagesLoaded(int size) {
        messagesAdapter.notifyItemRangeInserted(messagesAdapter.getItemCount() - size, size);
        autoScrollWithSize(size);
    }

    public void onSentMessageUpdated() {
        messagesAdapter.notifyDataSetChanged();
    }

}
