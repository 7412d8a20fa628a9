/*
 * Renders the header of a profile screen: badge, name, location, optional headline and link, and a
 * button that shows and toggles crew membership. onFinishInflate binds the child views, and
 * setProfile must run before the button or badge can act, since both read the stored profile. For
 * another user, refreshFollowButton zips the following and blocking id sets into the user's
 * followed and blocked flags and restyles the button on the main thread. Follow and unfollow
 * clicks show a waiting dialog, call the crew service and refresh the button again, which closes
 * the dialog. All subscriptions live in a CompositeSubscription created on attach and cancelled on
 * detach. For the viewer's own profile, the button opens an edit menu instead.
 */
package com.pellevik.android.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.TeamScrollView;
import com.pellevik.android.common.UserBadgeView;
import com.pellevik.android.feed.ArticleWebViewFragment;
import com.pellevik.android.feed.TeamFeedFragment;
import com.pellevik.android.follow.TeamsFragment;
import com.pellevik.android.profile.edit.EditProfileFragment;
import com.pellevik.android.scorereport.ScoreReportFragment;
import com.pellevik.android.settings.SettingsFragment;
import com.pellevik.android.settings.SettingsWebViewFragment;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.teams.Team;

import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

public class ProfileCoverView extends LinearLayout implements View.OnClickListener,
        TeamScrollView.OnTeamClickListener, PopupMenu.OnMenuItemClickListener {

    public TeamScrollView teamsView;
    private UserBadgeView userBadge;
    private TextView nameLabel;
    private TextView locationLabel;
    private TextView headline;
    private TextView url;
    private Button followButton;

    /**
     * Holds every pending lookup and follow call for this view; it is replaced whenever it is
     * missing or already unsubscribed.
     */
    private CompositeSubscription compositeSubscription;

    private Profile profile;
    /**
     * Set by setProfile. When true, the button shows the blocked style whatever the id sets say,
     * and follow clicks do nothing.
     */
    private Boolean isBlocked;
    /**
     * Created lazily on first use and reused afterwards.
     */
    private ProgressDialog progressDialog;

    /**
     * Used only to ask for an unblock, so it must be set before a blocked user's button is
     * clicked.
     */
    private ProfileFragment profileFragment;

    public ProfileCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before setProfile, which writes into these views. Link and button clicks both go to
     * onClick.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        userBadge = (UserBadgeView) findViewById(R.id.profile_badge);
        nameLabel = (TextView) findViewById(R.id.profile_name);
        locationLabel = (TextView) findViewById(R.id.profile_location);
        headline = (TextView) findViewById(R.id.profile_headline);
        url = (TextView) findViewById(R.id.profile_url);
        url.setOnClickListener(this);
        followButton = (Button) findViewById(R.id.profile_follow_button);
        followButton.setOnClickListener(this);
    }

    /**
     * A fresh container is needed, since the one cancelled on detach would cancel anything added
     * to it later. When a profile is already set, the button is re-checked on re-attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        compositeSubscription = new CompositeSubscription();
        if (profile != null && profile.user != null) {
            refreshFollowButton();
        }
    }

    /**
     * Cancelling here stops pending callbacks from touching a detached view, and any waiting
     * dialog is closed with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
        }
        hideWaitingDialog();
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    /**
     * Requires profile.user to be non-null. The badge is clickable only on the viewer's own
     * profile, where it opens the score report.
     */
    public void setProfile(Profile profile, boolean isBlocked) {
        this.profile = profile;
        this.isBlocked = isBlocked;

        userBadge.setUser(this.profile.user.userId, this.profile.user.score, this.profile.user.imageUrl, false);
        userBadge.showProgressIndicator(profile.bumpMeter);

        if (this.profile.isSelf()) {
            userBadge.setEnabled(true);
            userBadge.setOnClickListener(this);
        } else {
            userBadge.setEnabled(false);
        }

        nameLabel.setText(this.profile.user.fullName);
        locationLabel.setText(this.profile.user.location);

        if (this.profile.user.headline != null && !this.profile.user.headline.isEmpty()) {
            headline.setText(this.profile.user.headline);
            headline.setVisibility(View.VISIBLE);
        } else {
            headline.setVisibility(View.GONE);
        }

        if (this.profile.user.selfUrl != null && !this.profile.user.selfUrl.isEmpty()) {
            String urlText = this.profile.user.selfUrl;
            if (urlText.startsWith("http://") || urlText.startsWith("https://")) {
                urlText = urlText.substring(urlText.indexOf("//") + 2, urlText.length());
            }

            url.setText(urlText.toUpperCase());
            url.setVisibility(View.VISIBLE);

            // The link gets no top padding directly under a visible headline, and a 20 dp top gap
            // when the headline is hidden.
            if (headline.getVisibility() == View.VISIBLE) {
                url.setPadding(url.getPaddingLeft(), 0, url.getPaddingRight(), url.getPaddingBottom());
            } else {
                url.setPadding(url.getPaddingLeft(), ScreenUtil.dotsToPixels(20), url.getPaddingRight(), url.getPaddingBottom());
            }
        } else {
            url.setVisibility(View.GONE);
        }

        refreshFollowButton();
    }

    /**
     * Only the image changes; the user id, score and progress still come from the stored profile,
     * so setProfile must have run.
     */
    public void refreshAvatarImage(String avatarUrl) {
        userBadge.setUser(profile.user.userId, profile.user.score, avatarUrl, false);
        userBadge.showProgressIndicator(profile.bumpMeter);
    }

    /**
     * Own profile gets a fixed label with no icon. Otherwise zip waits for one set from each
     * source, and a failure in either becomes an empty set, so one failed lookup still yields a
     * state.
     */
    private void refreshFollowButton() {
        if (profile.isSelf()) {
            followButton.setBackgroundResource(R.drawable.profile_following_button);
            followButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            followButton.setText("MY RALLY");
        } else {
            final User user = profile.user;

            // Combine the following and blocking ids to work out the user's state; a failed lookup counts as empty.
            CrewManager crewManager = CrewManager.getInstance();
            Subscription subscription = Observable.zip(crewManager.getFollowingIds()
                            .onErrorReturn(new Func1<Throwable, Set<String>>() {
                                @Override
                                public Set<String> call(Throwable throwable) {
                                    DebugUtil.logError(throwable);
                                    return new HashSet<>();
                                }
                            }),
                    crewManager.getBlockingIds()
                            .onErrorReturn(new Func1<Throwable, Set<String>>() {
                                @Override
                                public Set<String> call(Throwable throwable) {
                                    DebugUtil.logError(throwable);
                                    return new HashSet<>();
                                }
                            }),
                    new Func2<Set<String>, Set<String>, User>() {
                        @Override
                        public User call(Set<String> following, Set<String> blocked) {
                            // Following wins over blocking: an id found in both sets ends as
                            // followed and not blocked.
                            if (following.contains(user.userId)) {
                                user.followed = true;
                                user.blocked = false;
                            } else if (blocked.contains(user.userId)) {
                                user.blocked = true;
                                user.followed = false;
                            } else {
                                user.followed = false;
                                user.blocked = false;
                            }

                            return user;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<User>() {
                        @Override
                        public void onCompleted() {
                            // Each callback closes the waiting dialog, so a follow or unfollow in
                            // progress ends whichever way this lookup finishes.
                            hideWaitingDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideWaitingDialog();
                            DebugUtil.logError(e);
                        }

                        @Override
                        public void onNext(User user) {
                            hideWaitingDialog();
                            // Show the blocked state if the user has been blocked
                            if (user.blocked || isBlocked) {
                                followButton.setBackgroundResource(R.drawable.profile_blocked_button);
                                followButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                followButton.setText(R.string.profile_blocked);
                            } else {
                                if (user.followed) {
                                    followButton.setBackgroundResource(R.drawable.profile_following_button);
                                    followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_in_crew_icon, 0, 0, 0);
                                    followButton.setPadding(ScreenUtil.dotsToPixels(9), 0, ScreenUtil.dotsToPixels(9), 0);
                                    followButton.setText(R.string.profile_crew);
                                } else {
                                    followButton.setBackgroundResource(R.drawable.profile_follow_button);
                                    followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_add_to_crew_icon, 0, 0, 0);
                                    followButton.setPadding(ScreenUtil.dotsToPixels(9), 0, ScreenUtil.dotsToPixels(9), 0);
                                    followButton.setText(R.string.profile_crew);
                                }
                            }
                        }
                    });

            // Covers calls made before attach or after detach, when the container is null or
            // already cancelled and would drop the new subscription.
            if (compositeSubscription == null || compositeSubscription.isUnsubscribed()) {
                compositeSubscription = new CompositeSubscription();
            }
            compositeSubscription.add(subscription);

        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until a profile with a user has been set.
        if (profile == null || profile.user == null) {
            return;
        }

        if (view == followButton) {
            onFollowButtonClick();
        } else if (view == url) {
            if (profile.user.selfUrl != null) {
                String finalUrl = profile.user.selfUrl;
                if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                    finalUrl = "http://" + finalUrl;
                }

                ArticleWebViewFragment.show(finalUrl);
            }
        } else if (view == userBadge && profile.isSelf()) {
            ScoreReportFragment.show();
        }
    }

    /**
     * Cases in order: own profile opens the menu; a user flagged blocked asks the fragment to
     * unblock; a profile passed in as blocked does nothing; otherwise the flag from the last
     * refresh decides between unfollow and follow. Both success and error re-run
     * refreshFollowButton, which re-reads the sets and closes the dialog.
     */
    private void onFollowButtonClick() {
        if (profile.isSelf()) {
            showEditMenu();
        } else {
            final User user = profile.user;

            if (user.blocked) {
                profileFragment.showUnblock();
            } else if (!isBlocked) {
                if (user.followed) {
                    showWaitingDialog();
                    compositeSubscription.add(CrewManager.getInstance().unfollowCrew(user.userId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action0() {
                                @Override
                                public void call() {
                                    refreshFollowButton();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    refreshFollowButton();
                                    DebugUtil.logError(throwable);
                                }
                            }));

                } else {
                    showWaitingDialog();
                    compositeSubscription.add(CrewManager.getInstance().followCrew(user.userId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action0() {
                                @Override
                                public void call() {
                                    refreshFollowButton();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    refreshFollowButton();
                                    DebugUtil.logError(throwable);
                                }
                            }));
                }
            }
        }
    }

    public void showEditMenu() {
        // Anchored on the follow button; item choices come back to onMenuItemClick.
        PopupMenu popupMenu = new PopupMenu(MainActivity.getInstance(), followButton);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.profile_edit, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(this);

        popupMenu.show();
    }

    @Override
    public void onTeamClick(Team team) {
        TeamFeedFragment.show(team);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.profile_edit_basics) {
            EditProfileFragment.show();
        } else if (item.getItemId() == R.id.profile_edit_settings) {
            SettingsFragment.show();
        } else if (item.getItemId() == R.id.profile_edit_teams) {
            TeamsFragment.show();
        } else if (item.getItemId() == R.id.profile_edit_faqs) {
            SettingsWebViewFragment.show("FAQ", "faq_url");
        } else if (item.getItemId() == R.id.profile_edit_share_mine) {
            onShareClicked();
        }

        // Returns false for every item; unknown ids are ignored.
        return false;
    }

    private void onShareClicked() {
        // Shares the signed-in user's profile, not necessarily the one displayed. Without a slug,
        // it opens the screen that generates one; otherwise it shares directly.
        final Profile user = AppSettings.getInstance().currentUser;
        final String slug = user.slug;

        if (slug == null || slug.isEmpty()) {
            getContext().startActivity(GenerateProfileUrlActivity.actionView(getContext(), slug));
        } else {
            shareVanityURLWithSlug(slug);
        }
    }

    private void shareVanityURLWithSlug(String slug) {
        // The link is built from a fixed host followed by the slug.
        String link = String.format("http://%s/%s", "profile.example", slug);

        // Sent as plain text through a chooser so the user picks the target app.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Check out my fan profile. Add me to your crew on Rally: " + link;
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        getContext().startActivity(Intent.createChooser(sharingIntent, "Share profile to"));
    }

    private void showWaitingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Waiting...");
            // Not cancelable, so only hideWaitingDialog can close it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideWaitingDialog() {
        // Dismisses only a showing dialog, so repeated calls have no effect.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
