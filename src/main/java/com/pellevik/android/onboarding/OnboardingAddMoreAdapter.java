/*
 * Feeds a list of teams to a ListView and keeps a per-team followed or not-followed flag that the
 * row's button toggles. The caller loads teams with swapItems, seeds the flags with
 * setFollowedCache, and later reads the chosen teams back through getAllFollowing or
 * getAllFollowingIds. Flags are keyed by tagId in a cache that lives apart from the team list, so
 * they survive list swaps. Each row keeps its views in a TeamHolder stored as the view's tag.
 */
package com.pellevik.android.onboarding;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.R;
import com.pellevik.android.webservice.teams.Team;

import java.util.ArrayList;
import java.util.List;

class OnboardingAddMoreAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Team> originData;
    /**
     * Maps each tagId to a checked flag; a missing key reads as false, so an unfollowed team may
     * be absent or stored as false with the same effect.
     */
    private final SparseBooleanArray followedCache = new SparseBooleanArray();

    OnboardingAddMoreAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.originData = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return originData.size();
    }

    @Override
    public Object getItem(final int position) {
        return originData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Uses the position as the id, so ids are not stable across swapItems.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final TeamHolder holder;
        // Inflates and builds a holder only for a new row; a recycled row reuses the holder from
        // its tag, which is why bindData must reset every view.
        if (view == null) {
            view = inflater.inflate(R.layout.tags_item, parent, false);
            holder = new TeamHolder(view);
            view.setTag(holder);
        } else {
            holder = (TeamHolder) view.getTag();
        }
        Team team = (Team) getItem(position);
        holder.bindData(team);
        return view;
    }

    /**
     * Replaces all flags rather than merging; a null list just clears them, and
     * notifyDataSetChanged redraws every row's icon.
     */
    void setFollowedCache(final List<Integer> followingIds) {
        followedCache.clear();
        if (followingIds != null) {
            for (int id : followingIds) {
                followedCache.put(id, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Passing null makes addAll throw a NullPointerException after the list has already been
     * cleared.
     */
    void swapItems(final List<Team> teams) {
        originData.clear();
        originData.addAll(teams);
        notifyDataSetChanged();
    }

    void clearItems() {
        originData.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns true if the tag with id have been checked.
     */
    private boolean isFollowingChecked(int tagId) {
        return followedCache.get(tagId, false);
    }

    /**
     * Reports only teams present in the current list. With cached ids [3, 7] and listed teams 3
     * and 5, it returns [3]; id 7 stays in the cache and shows up again if a later swap brings
     * team 7 back.
     */
    List<Integer> getAllFollowingIds() {
        List<Integer> result = new ArrayList<>();
        for (Team team : originData) {
            if (isFollowingChecked(team.tagId)) {
                result.add(team.tagId);
            }
        }
        return result;
    }

    List<Team> getAllFollowing() {
        List<Team> result = new ArrayList<>();
        for (Team team : originData) {
            if (isFollowingChecked(team.tagId)) {
                result.add(team);
            }
        }
        return result;
    }

    private class TeamHolder {
        private TextView nameText;
        private SimpleDraweeView logoImage;
        private ImageButton imageButton;

        private TeamHolder(View itemView) {
            nameText = ((TextView) itemView.findViewById(R.id.name));
            logoImage = ((SimpleDraweeView) itemView.findViewById(R.id.logo));
            imageButton = (ImageButton) itemView.findViewById(R.id.button);
        }

        private void bindData(final Team data) {
            if (data == null) {
                return;
            }
            nameText.setText(data.name);
            logoImage.setImageURI(data.imageUrl);
            imageButton.setImageResource(R.drawable.teams_remove_button);
            // A new listener is set on every bind so that a recycled button acts on the team now
            // shown in the row, not the one it last displayed.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(data);
                }
            });

            if (isFollowingChecked(data.tagId)) {
                imageButton.setImageResource(R.drawable.crew_list_added);
            } else {
                imageButton.setImageResource(R.drawable.crew_list_add);
            }
        }

        /**
         * Flips the flag and updates only this button's icon without calling notifyDataSetChanged,
         * and the new flag is what later getAll... calls read.
         */
        private void onButtonClick(Team team) {
            if (team == null) {
                return;
            }
            if (isFollowingChecked(team.tagId)) {
                followedCache.put(team.tagId, false);
                imageButton.setImageResource(R.drawable.crew_list_add);
            } else {
                imageButton.setImageResource(R.drawable.crew_list_added);
                followedCache.put(team.tagId, true);
            }
        }

    }

}
