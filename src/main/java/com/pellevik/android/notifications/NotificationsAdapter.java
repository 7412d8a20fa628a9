/*
 * Supplies the notification list to a RecyclerView. Its backing list holds Notification objects
 * plus an optional null entry, which is drawn as a "loading more" row. The fragment drives it
 * through swapItems, appendItems, removeItem and the loading-row methods, each of which sends the
 * matching change notification. Tapping a row marks it viewed, rebinds it and asks
 * NotificationManager to open it.
 */
package com.pellevik.android.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.R;
import com.pellevik.android.common.LoadingMoreViewHolder;
import com.pellevik.android.webservice.Notification;

import java.util.ArrayList;
import java.util.List;

class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_TYPE_NOTIFICATION = 1;
    private static final int ITEM_TYPE_LOADING_MORE = 2;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * A null element is the loading-more sentinel. getItemViewType and the loading methods depend
     * on it being the last element when present.
     */
    private final List<Notification> items;

    public NotificationsAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<Notification>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ITEM_TYPE_NOTIFICATION: {
                View view = inflater.inflate(R.layout.notification_item, parent, false);
                return new NotificationViewHolder(view);
            }

            case ITEM_TYPE_LOADING_MORE: {
                View view = inflater.inflate(R.layout.item_loading_more, parent, false);
                return new LoadingMoreViewHolder(view);
            }

            // An unknown view type gets an empty placeholder view rather than an exception.
            default: {
                View view = new View(context);
                return new RecyclerView.ViewHolder(view) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Notification notification = items.get(position);
        // The null sentinel maps to the loading row and every other element maps to a notification
        // row.
        return notification == null ? ITEM_TYPE_LOADING_MORE : ITEM_TYPE_NOTIFICATION;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Loading rows need no data, so only notification holders are bound.
        if (viewHolder instanceof NotificationViewHolder) {
            Notification notification = items.get(position);
            NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
            notificationViewHolder.bind(notification);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The whole list is replaced, which also drops any loading sentinel that was present.
     */
    public void swapItems(List<Notification> notifications) {
        items.clear();
        items.addAll(notifications);
        notifyDataSetChanged();
    }

    /**
     * The inserted range starts at the old size. For example, with 10 items and 5 appended, the
     * range is positions 10 to 14. An empty list sends no notification.
     */
    public void appendItems(List<Notification> appendedList) {
        if (!appendedList.isEmpty()) {
            items.addAll(appendedList);
            notifyItemRangeInserted(items.size() - appendedList.size(), appendedList.size());
        }
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Nothing is removed here; rebinding the row at position brings back a row that a swipe moved
     * away.
     */
    public void cancelRemoveItem(int position) {
        notifyItemChanged(position);
    }

    public void startLoadingMore() {
        // a null item is shown as the loading row
        items.add(null);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * This expects the sentinel to be the last element. After removal, items.size() equals the old
     * last index; for example, 11 items becomes 10, and index 10 is reported removed.
     */
    public void stopLoadingMore() {
        // remove the loading row
        items.remove(items.size() - 1);
        notifyItemRemoved(items.size());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public Notification getNotification(int position) {
        return items.get(position);
    }

    private class NotificationViewHolder extends RecyclerView.ViewHolder {

        private NotificationView notificationView;

        private NotificationViewHolder(View view) {
            super(view);
            // The row layout wraps a NotificationView with id notification_view, which does the
            // actual rendering.
            notificationView = (NotificationView) view.findViewById(R.id.notification_view);
        }

        private void bind(final Notification notification) {
            // Null is the loading sentinel and has nothing to show.
            if (notification == null) {
                return;
            }

            notificationView.setNotification(notification);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewed flag is flipped locally on the shared Notification object. The
                    // row is then rebound at its current adapter position so it switches to the
                    // viewed style before the notification is opened.
                    if (!notification.viewed) {
                        notification.viewed = true;

                        int adapterPosition = getAdapterPosition();
                        notifyItemChanged(adapterPosition);
                    }

                    NotificationManager.getInstance().open(notification, false);
                }
            });
        }
    }
}
