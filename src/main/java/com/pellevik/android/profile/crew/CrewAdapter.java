/*
 * Shows a pageable list of Crew users in a RecyclerView, where one adapter instance renders every
 * row with the same holder kind, chosen by the item type passed to the constructor.
 * onCreateViewHolder inflates the shared user row layout (or a loading row), and each holder's
 * bind fills in the badge, name and optional headline, then wires the row's action to the
 * OnCrewOperationsListener for follow, unfollow, unblock or remove-self. Data enters through
 * swapItems or appendItems, which also store the next-page token. setOnLoadMoreListener watches
 * scrolling and requests more rows while that token is non-null. isLoading blocks repeat requests
 * until the caller reports completion through onMoreLoaded.
 */
package com.pellevik.android.profile.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.common.OnLoadMoreListener;
import com.pellevik.android.common.UserBadgeView;
import com.pellevik.android.live.Crew;

import java.util.ArrayList;
import java.util.List;

public class CrewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These codes are passed to the constructor and then returned as the view type for every row;
     * onCreateViewHolder switches on them, and several of them share one holder class.
     */
    public static final int ITEM_TYPE_FOLLOWING = 0;
    public static final int ITEM_TYPE_FOLLOWERS = 1;
    public static final int ITEM_TYPE_BLOCKED = 2;
    public static final int ITEM_TYPE_FACEBOOK = 3;
    public static final int ITEM_TYPE_OTHERS_FOLLOWING = 4;
    public static final int ITEM_TYPE_TAGGED = 7;
    private static final int ITEM_TYPE_LOADING_MORE = 5;
    public static final int ITEM_TYPE_SUGGESTIONS = 6;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The adapter owns this backing list, but getCrewsList returns the same instance, so changes
     * made through it skip the notify calls that swapItems and appendItems make.
     */
    private final List<Crew> items;
    private OnLoadMoreListener onLoadMoreListener;
    private OnCrewOperationsListener onCrewOperationsListener;
    /**
     * Fixed for the adapter's lifetime; getItemViewType returns it for every position.
     */
    private final int itemType;
    /**
     * When true, follower-style rows disable their badge.
     */
    private final boolean onboarding;

    /**
     * Page token from the last swap or append; null stops all further load-more requests.
     */
    private String nextPage;
    /**
     * Set when a load-more request fires and cleared only by onMoreLoaded, so at most one request
     * is outstanding at a time.
     */
    private boolean isLoading;
    /**
     * How many rows from the end of the list the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Both are overwritten by the scroll listener on each scroll and are read only by its
     * threshold check.
     */
    private int totalItemCount;
    private int lastVisibleItem;

    /**
     * Convenience constructor for the non-onboarding case.
     */
    public CrewAdapter(Context context, int itemType) {
        this(context, itemType, false);
    }

    public CrewAdapter(Context context, int itemType, boolean onboarding) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        this.itemType = itemType;
        this.onboarding = onboarding;
    }

    public List<Crew> getCrewsList() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType always equals this adapter's itemType. Followers, others-following and
        // suggestions all use FollowersViewHolder and share its follow, unfollow and unblock
        // button logic. An unknown code gets a bare empty View, which onBindViewHolder leaves
        // unbound.
        switch (viewType) {
            case ITEM_TYPE_FOLLOWING: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new FollowingViewHolder(view);
            }
            case ITEM_TYPE_FOLLOWERS: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new FollowersViewHolder(view);
            }
            case ITEM_TYPE_FACEBOOK: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new FacebookViewHolder(view);
            }
            case ITEM_TYPE_BLOCKED: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new BlockedViewHolder(view);
            }
            case ITEM_TYPE_OTHERS_FOLLOWING: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new FollowersViewHolder(view);
            }

            case ITEM_TYPE_TAGGED: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new TaggedPeopleViewHolder(view);
            }
            case ITEM_TYPE_LOADING_MORE: {
                View view = inflater.inflate(R.layout.item_loading_more, parent, false);
                return new LoadingMoreViewHolder(view);
            }
            case ITEM_TYPE_SUGGESTIONS: {
                View view = inflater.inflate(R.layout.find_user_item, parent, false);
                return new FollowersViewHolder(view);
            }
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
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Positions come from getItemCount, which is items.size, so the lookup stays in range. A
        // null element is passed on, and each bind returns early for it.
        final Crew item = items.get(position);
        // Dispatches on the holder class; a loading row only restarts its indeterminate spinner
        // and ignores the item.
        if (holder instanceof FollowingViewHolder) {
            ((FollowingViewHolder) holder).bind(item);
        } else if (holder instanceof FollowersViewHolder) {
            ((FollowersViewHolder) holder).bind(item);
        } else if (holder instanceof BlockedViewHolder) {
            ((BlockedViewHolder) holder).bind(item);
        } else if (holder instanceof FacebookViewHolder) {
            ((FacebookViewHolder) holder).bind(item);
        } else if (holder instanceof LoadingMoreViewHolder) {
            ((LoadingMoreViewHolder) holder).loadingView.setIndeterminate(true);
        } else if (holder instanceof TaggedPeopleViewHolder) {
            ((TaggedPeopleViewHolder) holder).bind(item);
        }
    }

    /**
     * Row for a blocked user: the button always shows the blocked icon, and tapping it asks the
     * listener to unblock that user.
     */
    private class BlockedViewHolder extends RecyclerView.ViewHolder {
        private final UserBadgeView badge;
        private final TextView headlineView;
        private final TextView nameView;
        private final ImageView button;

        private BlockedViewHolder(View itemView) {
            super(itemView);
            badge = (UserBadgeView) itemView.findViewById(R.id.badge);
            nameView = (TextView) itemView.findViewById(R.id.name);
            headlineView = (TextView) itemView.findViewById(R.id.headline);
            button = (ImageView) itemView.findViewById(R.id.button);
            // Set once here because every row of this holder shows the same icon.
            button.setImageResource(R.drawable.crew_list_blocked);
        }

        private void bind(final Crew item) {
            if (item == null) {
                return;
            }
            badge.setUser(item.id, item.score, item.avatar);
            nameView.setText(item.name);

            String headline = item.headline;
            // A null or empty headline collapses the view with GONE so it takes no space; the
            // VISIBLE branch restores it for a reused holder that last hid it.
            if (headline != null && !headline.isEmpty()) {
                headlineView.setText(headline);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so the click captures the item bound now, not one
            // from an earlier binding of this holder.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCrewOperationsListener != null) {
                        onCrewOperationsListener.onUnblockCrew(item.id);
                    }
                }
            });
        }
    }

    /**
     * Holds only the spinner; the adapter never reads row data for it.
     */
    private class LoadingMoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar loadingView;

        private LoadingMoreViewHolder(View itemView) {
            super(itemView);
            loadingView = (ProgressBar) itemView.findViewById(R.id.loading);
        }
    }

    /**
     * Row whose button depends on the user's state: hidden for the signed-in user, otherwise
     * showing the added, blocked or add icon, checked in that order.
     */
    private class FacebookViewHolder extends RecyclerView.ViewHolder {
        private final UserBadgeView badge;
        private final TextView headlineView;
        private final TextView nameView;
        private final ImageView button;

        private FacebookViewHolder(View itemView) {
            super(itemView);
            badge = (UserBadgeView) itemView.findViewById(R.id.badge);
            nameView = (TextView) itemView.findViewById(R.id.name);
            headlineView = (TextView) itemView.findViewById(R.id.headline);
            button = (ImageView) itemView.findViewById(R.id.button);
        }

        private void bind(final Crew crew) {
            if (crew == null) {
                return;
            }

            final String id = crew.id;
            badge.setUser(id, crew.score, crew.avatar);
            nameView.setText(crew.name);

            String headline = crew.headline;
            if (headline != null && !headline.isEmpty()) {
                headlineView.setText(headline);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setVisibility(View.GONE);
            }

            // Reset first because holders are reused: a holder that last showed the signed-in user
            // would otherwise keep its button hidden.
            button.setVisibility(View.VISIBLE);
            // Compares against the signed-in user's id. followed is checked before blocked, so a
            // user flagged as both shows the added icon and a tap unfollows.
            if (AppSettings.getInstance().currentUser.user.userId.equals(id)) {
                button.setVisibility(View.GONE);
            } else if (crew.followed) {
                button.setImageResource(R.drawable.crew_list_added);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onUnfollowCrew(id);
                        }
                    }
                });
            } else if (crew.blocked) {
                button.setImageResource(R.drawable.crew_list_blocked);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onUnblockCrew(id);
                        }
                    }
                });
            } else {
                button.setImageResource(R.drawable.crew_list_add);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onFollowCrew(id);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shared by the followers, others-following and suggestions types. Only for suggestions does a
     * tap also flip the item's followed flag locally, which changes the icon the next time the row
     * is bound.
     */
    private class FollowersViewHolder extends RecyclerView.ViewHolder {
        private final UserBadgeView badge;
        private final TextView headlineView;
        private final TextView nameView;
        private final ImageView button;

        private FollowersViewHolder(View itemView) {
            super(itemView);
            badge = (UserBadgeView) itemView.findViewById(R.id.badge);
            nameView = (TextView) itemView.findViewById(R.id.name);
            headlineView = (TextView) itemView.findViewById(R.id.headline);
            button = (ImageView) itemView.findViewById(R.id.button);
        }

        private void bind(final Crew item) {
            if (item == null) {
                return;
            }

            final String id = item.id;
            badge.setUser(id, item.score, item.avatar);
            // The badge is disabled throughout onboarding.
            badge.setEnabled(!onboarding);
            nameView.setText(item.name);

            String headline = item.headline;
            if (headline != null && !headline.isEmpty()) {
                headlineView.setText(headline);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setVisibility(View.GONE);
            }

            button.setVisibility(View.VISIBLE);
            if (AppSettings.getInstance().currentUser.user.userId.equals(id)) {
                button.setVisibility(View.GONE);
            } else if (item.followed) {
                button.setImageResource(R.drawable.crew_list_added);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onUnfollowCrew(id);
                            // The local flip happens only for suggestions; other types leave item
                            // state to whatever the listener does.
                            if (itemType == ITEM_TYPE_SUGGESTIONS) {
                                item.followed = false;
                            }
                        }
                    }
                });
            } else if (item.blocked) {
                button.setImageResource(R.drawable.crew_list_blocked);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onUnblockCrew(id);
                        }
                    }
                });
            } else {
                button.setImageResource(R.drawable.crew_list_add);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onFollowCrew(id);
                            if (itemType == ITEM_TYPE_SUGGESTIONS) {
                                item.followed = true;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Row in the signed-in user's following list: every entry is treated as followed, so the icon
     * is fixed in the constructor and a tap always unfollows.
     */
    private class FollowingViewHolder extends RecyclerView.ViewHolder {
        private final UserBadgeView badge;
        private final TextView headlineView;
        private final TextView nameView;
        private final ImageView button;

        private FollowingViewHolder(View itemView) {
            super(itemView);
            badge = (UserBadgeView) itemView.findViewById(R.id.badge);
            nameView = (TextView) itemView.findViewById(R.id.name);
            headlineView = (TextView) itemView.findViewById(R.id.headline);
            button = (ImageView) itemView.findViewById(R.id.button);
            button.setImageResource(R.drawable.crew_list_added);
        }

        private void bind(final Crew item) {
            if (item == null) {
                return;
            }

            badge.setUser(item.id, item.score, item.avatar);
            nameView.setText(item.name);

            String headline = item.headline;
            if (headline != null && !headline.isEmpty()) {
                headlineView.setText(headline);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setVisibility(View.GONE);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCrewOperationsListener != null) {
                        onCrewOperationsListener.onUnfollowCrew(item.id);
                    }
                }
            });
        }
    }

    /**
     * Row in a tagged-people list: the signed-in user's own row is handled with a whole-row tap to
     * remove themselves, instead of the button.
     */
    private class TaggedPeopleViewHolder extends RecyclerView.ViewHolder {
        private final UserBadgeView badge;
        private final TextView headlineView;
        private final TextView nameView;
        private final ImageView button;

        private TaggedPeopleViewHolder(View itemView) {
            super(itemView);
            badge = (UserBadgeView) itemView.findViewById(R.id.badge);
            nameView = (TextView) itemView.findViewById(R.id.name);
            headlineView = (TextView) itemView.findViewById(R.id.headline);
            button = (ImageView) itemView.findViewById(R.id.button);
        }

        private void bind(final Crew crew) {
            if (crew == null) {
                return;
            }

            final String id = crew.id;
            badge.setUser(id, crew.score, crew.avatar);
            nameView.setText(crew.name);

            String headline = crew.headline;
            if (headline != null && !headline.isEmpty()) {
                headlineView.setText(headline);
                headlineView.setVisibility(View.VISIBLE);
            } else {
                headlineView.setVisibility(View.GONE);
            }

            // On the self row the button is hidden and the item view itself becomes clickable; the
            // hidden button is still passed as the anchor view to onRemoveSelf.
            if (AppSettings.getInstance().currentUser.user.userId.equals(id)) {
                button.setVisibility(View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCrewOperationsListener != null) {
                            onCrewOperationsListener.onRemoveSelf(button);
                        }
                    }
                });
            } else {
                button.setVisibility(View.VISIBLE);
                // Clears a self listener left by an earlier binding of this reused holder, so
                // tapping another user's row outside the button does nothing.
                itemView.setOnClickListener(null);
                if (crew.followed) {
                    button.setImageResource(R.drawable.crew_list_added);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCrewOperationsListener != null) {
                                onCrewOperationsListener.onUnfollowCrew(id);
                            }
                        }
                    });
                } else if (crew.blocked) {
                    button.setImageResource(R.drawable.crew_list_blocked);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCrewOperationsListener != null) {
                                onCrewOperationsListener.onUnblockCrew(id);
                            }
                        }
                    });
                } else {
                    button.setImageResource(R.drawable.crew_list_add);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onCrewOperationsListener != null) {
                                onCrewOperationsListener.onFollowCrew(id);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The same type is returned for every position, which is why each adapter renders only one
     * holder kind.
     */
    @Override
    public int getItemViewType(int position) {
        return itemType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces all rows and the page token and refreshes the whole list, since any position may
     * have changed; a null nextPage marks the list as complete.
     */
    public void swapItems(List<Crew> list, String nextPage) {
        items.clear();
        items.addAll(list);
        this.nextPage = nextPage;
        notifyDataSetChanged();
    }

    /**
     * Adds rows after the current end and notifies only that range: for example, 10 existing rows
     * plus 5 new ones gives notifyItemRangeInserted(10, 5). It does not clear isLoading, so
     * onMoreLoaded is still needed before the next request.
     */
    public void appendItems(List<Crew> list, String nextPage) {
        int start = items.size();
        items.addAll(list);
        this.nextPage = nextPage;
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * Must be called after each load-more result, or the scroll listener will never request again.
     */
    public void onMoreLoaded() {
        isLoading = false;
    }

    /**
     * The RecyclerView must already have a LinearLayoutManager, or a subclass of it, because the
     * manager is read and cast here once. A scroll listener is added on every call, so calling
     * this twice registers two listeners.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener, RecyclerView recyclerView) {
        this.onLoadMoreListener = loadMoreListener;
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Request the next page once the last visible item is near the end of the list.
                if (nextPage != null) {
                    // Skips the check if the RecyclerView has since been given another adapter.
                    if ((recyclerView.getAdapter() == CrewAdapter.this)) {

                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // Fires when the last visible row is within visibleThreshold of the end:
                        // with 20 rows and row 15 visible, 20 <= 15 + 5 triggers; with row 14
                        // visible, 20 > 19 does not. isLoading is set even when no listener is
                        // attached, so nothing fires again until onMoreLoaded is called.
                        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            isLoading = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * May be null; every click handler checks for that and then does nothing.
     */
    public void setOnCrewOperationsListener(OnCrewOperationsListener onCrewOperationsListener) {
        this.onCrewOperationsListener = onCrewOperationsListener;
    }

    /**
     * Callbacks receive the Crew id, or the anchor view for onRemoveSelf. Apart from the
     * suggestions flag flip, the adapter does not change its list after these calls.
     */
    public interface OnCrewOperationsListener {
        void onFollowCrew(String crewId);

        void onUnfollowCrew(String crewId);

        void onUnblockCrew(String crewId);

        void onRemoveSelf(View anchorView);
    }
}
