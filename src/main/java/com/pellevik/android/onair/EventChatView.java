/*
 * A vertical chat list built on RecyclerView that shows Comment rows through an
 * EventMessagesSuperChatAdapter. The constructor creates a default adapter. init must run before
 * any message method: it empties the adapter, installs a layout manager that stacks rows from the
 * bottom, and wires the listeners. The on*Message* methods change the adapter's comment list in
 * place and then send the matching notify call. autoScroll keeps the view pinned to the newest row
 * only while the user is already near the end. Any touch on the list hides the soft keyboard.
 */
package com.pellevik.android.onair;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.superchat.comment.Comment;

import java.util.List;

public class EventChatView extends RecyclerView {

    private String channelId;
    private LinearLayoutManager layoutManager;
    private EventMessagesSuperChatAdapter.OnMessageErrorTapListener messageErrorTapListener;
    public EventMessagesSuperChatAdapter messagesAdapter;
    private static final int THRESHOLD_AUTO_SCROLL = 5;

    private long lastReadTimestamp;

    public EventChatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The field has no initializer, so this always creates the default adapter; init later
        // resets it.
        if (messagesAdapter == null) {
            messagesAdapter = new EventMessagesSuperChatAdapter(getContext());
        }
    }

    /**
     * layoutManager stays null until this runs, so calling autoScroll (through any load or add
     * method) before init fails in findLastVisibleItemPosition. Returns this for chaining.
     */
    public EventChatView init(String channelId,
                              EventMessagesSuperChatAdapter.OnMessageErrorTapListener messageErrorTapListener) {
        messagesAdapter.reset();
        this.channelId = channelId;
        this.messageErrorTapListener = messageErrorTapListener;

        // New rows get full width and their own height. This matters because the adapter inflates
        // rows without a parent, so these params are the ones applied.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        };
        layoutManager.setReverseLayout(false);
        // Stacking from the end keeps a short conversation against the bottom edge, next to the
        // composer.
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);

        configureAdapter();
        setAdapter(messagesAdapter);

        return this;
    }

    public void setLastReadTimestamp(long lastReadTimestamp) {
        // Only the first non-zero value is kept; later calls are ignored. Passing zero leaves it
        // unset.
        if (this.lastReadTimestamp != 0) {
            return;
        }
        this.lastReadTimestamp = lastReadTimestamp;
    }

    /**
     * The new adapter receives the same append and error-tap listeners. If this is called before
     * init, the error-tap listener is still null.
     */
    public void updateAdapter(EventMessagesSuperChatAdapter adapter) {
        messagesAdapter = adapter;
        configureAdapter();
        setAdapter(messagesAdapter);
    }

    private void configureAdapter() {
        // Every append notification goes through autoScroll, so appends scroll only when the user
        // is near the bottom.
        messagesAdapter.setOnMessageAppendListener((adapter, message) -> autoScroll())
                .setOnMessageErrorTappedListener(messageErrorTapListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This runs for every touch event, including moves, before normal scrolling handles the
        // event.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        return super.onTouchEvent(event);
    }

    private void autoScroll() {
        int lastItemPosition = messagesAdapter.getItemCount() - 1;

        // With zero or one rows there is nothing to scroll.
        if (lastItemPosition <= 0) {
            return;
        }

        int lastVisibleItemPosition = findLastVisibleItemPosition();
        // Scrolls only when the last visible row is within five rows of the end. For
        // example, with 20 items (last index 19), it scrolls when the last visible index is 14 or
        // higher.
        if (lastVisibleItemPosition >= lastItemPosition - THRESHOLD_AUTO_SCROLL) {
            scrollToPosition(lastItemPosition);
        }
    }

    /**
     * Widens the threshold by the number of rows just added. For example, with 20 rows and
     * addedSize 3, it scrolls when the last visible index is 11 or higher.
     */
    private void autoScrollWithSize(int addedSize) {
        int lastItemPosition = messagesAdapter.getItemCount() - 1;

        if (lastItemPosition <= 0) {
            return;
        }

        int lastVisibleItemPosition = findLastVisibleItemPosition();
        if (lastVisibleItemPosition >= lastItemPosition - THRESHOLD_AUTO_SCROLL - addedSize) {
            scrollToPosition(lastItemPosition);
        }
    }

    private int findLastVisibleItemPosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    /**
     * The adapter stores this list itself, so later onAddMessage calls append to the caller's
     * list.
     */
    public void onMessagesLoaded(List<Comment> messages) {
        messagesAdapter.setComments(messages);
        messagesAdapter.notifyDataSetChanged();
        autoScroll();
    }

    /**
     * The new rows are announced from the old size. For example, 10 existing rows plus 3 new ones
     * notify positions 10 to 12.
     */
    public void onAddMessage(List<Comment> messages){
        int lastPosition = messagesAdapter.getComments().size();
        messagesAdapter.getComments().addAll(messages);
        messagesAdapter.notifyItemRangeInserted(lastPosition, messages.size());
        autoScroll();
    }

    /**
     * Synchronized so concurrent callers do not both pass the duplicate check. A message whose id
     * matches an existing one by == is ignored; the scan is linear in the list size.
     */
    public synchronized void onAddMessage(Comment message){
        boolean isExisted = false;
        List<Comment> existedComments = existedComments();
        if (existedComments != null && existedComments.size() > 0) {
            for (Comment comment: existedComments) {
                if (comment.getMessage_id() == message.getMessage_id()) {
                    isExisted = true;
                    break;
                }
            }
        }
        if (isExisted) {
            return;
        }

        int lastPosition = messagesAdapter.getComments().size();
        messagesAdapter.getComments().add(message);
        messagesAdapter.notifyItemRangeInserted(lastPosition, 1);
        autoScroll();
    }

    public List<Comment> existedComments(){
        return messagesAdapter.getComments();
    }

    /**
     * Prepends without notifying; the caller must follow with
     * onOlderMessagesLoaded(messages.size()) so the view learns of the inserted rows.
     */
    public void onAddOlderMessages(List<Comment> messages){
        messagesAdapter.getComments().addAll(0, messages);
    }

    public void onFullMessagesLoaded(List<Comment> messages) {
        messagesAdapter.setComments(messages);
        messagesAdapter.notifyDataSetChanged();
        autoScroll();
    }

    /**
     * start is the number of rows inserted at the top. For example, with 15 older rows, the
     * previously first row is now index 15 and is placed 60 pixels below the top edge.
     */
    public void onOlderMessagesLoaded(int start) {
        messagesAdapter.notifyItemRangeInserted(0, start);
        if (start > 0) {
            // Scroll so it leaves first of the previous loaded messages where it was
            layoutManager.scrollToPositionWithOffset(start, 60);
        }
    }

    /**
     * The caller has already inserted the rows into the list; this only announces them and applies
     * autoScroll.
     */
    public void onNewMessagesLoaded(int start, int count) {
        messagesAdapter.notifyItemRangeInserted(start, count);
        autoScroll();
    }

    /**
     * A full rebind, so every visible row picks up the changed state of a sent message.
     */
    public void onSentMessageUpdated(){
        messagesAdapter.notifyDataSetChanged();
    }
}
