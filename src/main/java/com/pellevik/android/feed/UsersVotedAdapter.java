/*
 * Backs a list of users who voted on a post, showing name, badge, optional headline and a follow
 * button for each. setVotes marks each vote's followed and blocked flags from CrewManager's id
 * sets before replacing the list on the main thread. getView binds rows and tags each button with
 * its position, and onClick uses that tag to follow or unfollow the matching user, updating the
 * flag in place and redrawing the list.
 */
package com.pellevik.android.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.UserLikeView;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.NewsFeedLike;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;

public class UsersVotedAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Only replaced wholesale in setVotes and read by position in getView and onClick; onClick
     * changes the flags of its entries in place.
     */
    private final List<NewsFeedLike> votes = new ArrayList<NewsFeedLike>();
    private final LayoutInflater inflater;

    public UsersVotedAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    public void setVotes(List<NewsFeedLike> votes){
        // zip pairs the given list with the following and blocking id sets; a failed lookup is
        // logged and treated as an empty set, so the votes still appear, just with no flags set.
        Observable.zip(Observable.just(votes), CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
            @Override
            public Set<String> call(Throwable throwable) {
                DebugUtil.logError(throwable);
                return new HashSet<String>();
            }
        }), CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
            @Override
            public Set<String> call(Throwable throwable) {
                DebugUtil.logError(throwable);
                return new HashSet<String>();
            }
        }), new Func3<List<NewsFeedLike>, Set<String>, Set<String>, List<NewsFeedLike>>() {
            @Override
            public List<NewsFeedLike> call(List<NewsFeedLike> newsFeedLikes, Set<String> followingIds, Set<String> blockingIds) {
                // A null list skips flagging and is passed on unchanged.
                if(newsFeedLikes != null){
                    for(NewsFeedLike like: newsFeedLikes){
                        // Following takes precedence: a user in both sets ends followed and not
                        // blocked.
                        if(followingIds.contains(like.userId)){
                            like.followed = true;
                            like.blocked = false;
                        } else if(blockingIds.contains(like.userId)){
                            like.followed = false;
                            like.blocked = true;
                        } else {
                            like.blocked = false;
                            like.followed = false;
                        }
                    }
                }
                return newsFeedLikes;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<NewsFeedLike>>() {
            @Override
            public void call(List<NewsFeedLike> newsFeedLikes) {
                // The list is cleared and refilled on the main thread, where the ListView reads
                // it, and then the rows are redrawn.
                UsersVotedAdapter.this.votes.clear();
                UsersVotedAdapter.this.votes.addAll(newsFeedLikes);
                UsersVotedAdapter.this.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                DebugUtil.logError(throwable);
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return votes.size();
    }

    @Override
    public Object getItem(int i) {
        return votes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View recycled, ViewGroup viewGroup) {

        if(recycled == null) {
            recycled = inflater.inflate(R.layout.feed_users_voted_item, viewGroup, false);
            ImageView button = (ImageView) recycled.findViewById(R.id.feed_users_voted_item_button);
            // The listener is attached only when a row is first inflated; recycled rows keep it,
            // and the position tag set below tells onClick which vote the row now shows.
            button.setOnClickListener(this);
            // don't let the button take focus away from the row
            button.setFocusable(false);
        }

        // VIEW ITEMS
        NewsFeedLike like = votes.get(i);

        // the name of the voter
        TextView nameText = (TextView) recycled.findViewById(R.id.feed_users_voted_item_name);
        nameText.setText(like.fullName);

        // the badge given to the voter
        UserLikeView badge = (UserLikeView) recycled.findViewById(R.id.feed_users_voted_item_badge);
        badge.setLike(like);

        // the headline of the voter
        TextView headlineText = (TextView) recycled.findViewById(R.id.feed_users_voted_item_headline);
        // A null or empty headline collapses the line with GONE and clears its text, so a recycled
        // row does not keep an old headline.
        if(like.headline != null && !like.headline.isEmpty()){
            headlineText.setText(like.headline);
            headlineText.setVisibility(View.VISIBLE);
        } else {
            headlineText.setText("");
            headlineText.setVisibility(View.GONE);
        }

        // the button for whether the user is followed or not
        ImageView button = (ImageView) recycled.findViewById(R.id.feed_users_voted_item_button);
        button.setTag(i);
        // Blocked is checked first, so a blocked user shows the blocked icon even if followed were
        // also set.
        if(like.blocked){
            button.setImageResource(R.drawable.crew_list_blocked);
        } else if(like.followed){
            button.setImageResource(R.drawable.crew_list_added);
        } else {
            button.setImageResource(R.drawable.crew_list_add);
        }

        return recycled;
    }

    @Override
    public boolean isEmpty() {
        return (votes.size() == 0);
    }

    @Override
    public void onClick(final View button) {

        // The tag is the row position written in getView, used to look up the vote that row
        // currently shows.
        int position = (Integer)button.getTag();
        final NewsFeedLike like = votes.get(position);

        if(like != null) {
            // The button is dimmed while the request runs and restored to full opacity in both
            // callbacks.
            button.setAlpha(0.5f);
            // A followed user is unfollowed; anyone else, blocked users included, is followed, and
            // a successful follow also clears blocked.
            if (like.followed) {
                CrewManager.getInstance().unfollowCrew(like.userId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
                    @Override
                    public void call() {
                        like.followed = false;
                        UsersVotedAdapter.this.notifyDataSetChanged();
                        button.setAlpha(1.0f);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the flags stay as they were, and redrawing sets the icons
                        // from those unchanged flags.
                        UsersVotedAdapter.this.notifyDataSetChanged();
                        button.setAlpha(1.0f);
                    }
                });
            } else {
                CrewManager.getInstance().followCrew(like.userId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
                    @Override
                    public void call() {
                        like.followed = true;
                        like.blocked = false;
                        UsersVotedAdapter.this.notifyDataSetChanged();
                        button.setAlpha(1.0f);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UsersVotedAdapter.this.notifyDataSetChanged();
                        button.setAlpha(1.0f);
                    }
                });
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
