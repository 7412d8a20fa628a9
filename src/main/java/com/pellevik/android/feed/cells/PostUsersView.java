/*
 * Shows the users tagged in a post as the first tagged name, followed by "and N others" when there
 * are more. Tapping the first name opens that user's profile. If that user is the signed-in user,
 * it opens a popup menu to view their own profile or remove their tag. Tapping the others link
 * opens the tagged-users list. Removing a tag calls the web service, updates the post and asks the
 * owning PostView, set through setPostView, to rebuild its child views.
 */
package com.pellevik.android.feed.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.feed.UsersTaggedFragment;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PostUsersView extends RelativeLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private TextView firstUserView;
    private TextView andView;
    private TextView othersView;
    private NewsFeedPost post;
    /**
     * The owning post view, set by PostView after inflation; both the tagged-users list and the
     * rebuild after tag removal use it.
     */
    private PostView postView;

    public PostUsersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPostView(PostView postView) {
        this.postView = postView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        firstUserView =  findViewById(R.id.first_user);
        firstUserView.setOnClickListener(this);

        andView =  findViewById(R.id.and);
        othersView =  findViewById(R.id.others);
        othersView.setOnClickListener(this);
    }

    public void setPost(NewsFeedPost post, boolean allComments) {
        this.post = post;
        // An empty tag list hides this whole view.
        if (this.post.userTags.size() > 0) {
            firstUserView.setText(this.post.userTags.get(0).fullName);

            if (this.post.userTags.size() > 1) {
                andView.setVisibility(View.VISIBLE);
                othersView.setVisibility(View.VISIBLE);
                
                // The number comes from userTagCount, not the list size. With userTagCount 7 and
                // three users in the list it shows "6 others"; exactly two listed users show "1
                // other".
                if (this.post.userTags.size() > 2) {
                	othersView.setText((this.post.userTagCount - 1) + " others");
                } else {
                	othersView.setText("1 other");
                }
            } else {
                andView.setVisibility(View.GONE);
                othersView.setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == firstUserView) {
        	// Clicks do nothing until a post with at least one tagged user is bound; the others
        	// link needs at least two.
        	if (post != null && post.userTags != null && post.userTags.size() > 0) {
        		String userId = post.userTags.get(0).userId;
        		// Only a tag whose id matches the signed-in user's id opens the self menu; any
        		// other id, or none, goes to ProfileFragment.show.
        		if (userId != null && userId.equals(AppSettings.getInstance().currentUser.user.userId)) {
        			showSelfMenu();
        		} else {
        			ProfileFragment.show(post.userTags.get(0).userId);
        		}
        	}
        } else if (view == othersView) {
        	if (post != null && post.userTags != null && post.userTags.size() > 1) {
        		UsersTaggedFragment.show(post, postView);
        	}
        }
    }
    
    /**
     * The popup is anchored to the first name, and its item clicks come back to onMenuItemClick on
     * this view.
     */
    public void showSelfMenu() {
    	PopupMenu menu = new PopupMenu(MainActivity.getInstance(), firstUserView);
		menu.getMenuInflater().inflate(R.menu.tagged_user_options, menu.getMenu());
		menu.setOnMenuItemClickListener(this);
		menu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	// Returning true marks the item as handled; any other item returns false.
    	if (item.getItemId() == R.id.tagged_user_options_profile) {
    		ProfileFragment.show(AppSettings.getInstance().currentUser);
    		return true;
    	} else if (item.getItemId() == R.id.tagged_user_options_remove) {
    		removeSelf();
    		return true;
    	}
    	
    	return false;
    }

    public void onUserRemoved() {
    	if (postView != null) {
    		postView.onUserRemoved();
    	}
    }
    
    private void removeSelf() {
		// The tag is removed on the server first. Only a successful response changes the local
		// post and triggers the rebuild through onUserRemoved.
		WebService.removeUserTagFromPost(post.serverId, AppSettings.getInstance().currentUser.user.userId, new FCJsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				post.removeUserTag();
				onUserRemoved();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {}
		});
	}
}
