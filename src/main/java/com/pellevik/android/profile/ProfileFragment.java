/*
 * Shows a user profile screen: a cover view above a tab host of crew, photos and posts fragments,
 * placed inside a scroll view that snaps between a top and a bottom position. The profile comes
 * from the fragment arguments (a Profile, a User or a user id) through setProfile. It is drawn by
 * displayProfile and refreshed from the web service by loadUserProfile, and each draw also
 * recomputes the follow and block flags. Touch and fling handling on the scroll view drives
 * scrollToTop and scrollToBottom, which also fade or hide the activity's shared navigation bar. Rx
 * subscriptions are collected in compositeSubscription, which is created in onViewCreated and
 * cancelled in onDestroyView.
 */
package com.pellevik.android.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.legacy.app.FragmentTabHost;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.main.NavigationBar;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.pchat.model.ChatUDID;
import com.pellevik.android.scorereport.ScoreReportFragment;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import java.util.HashSet;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

public class ProfileFragment extends BaseFragment implements NavigationBarInfo.Provider, PopupMenu.OnMenuItemClickListener, TabHost.OnTabChangeListener {

	/**
	 * A fling snaps only when it beats both limits: vertical travel in pixels, and speed in pixels
	 * per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private Profile userProfile;
    private boolean userBlocked;
    public ProfileCoverView profileCoverView;
    private SimpleDraweeView backgroundView;
    private ScrollView scrollView;
    private FragmentTabHost tabHost;
    /**
     * Static, so one value is shared by all instances; onCreateView sets it, and both the cover
     * height and the bottom scroll target subtract it.
     */
    private static int tabHeight;
    /**
     * Tracks which snap position is current, so a view recreated on the same fragment instance is
     * put back there by onViewCreated.
     */
    private boolean atTop = true;
    private CompositeSubscription compositeSubscription;
    private GestureDetector flingDetector;
    /**
     * Set only by showScoreScreen and consumed once in onViewCreated; being a plain field, it is
     * not part of the arguments.
     */
    private boolean gotoScoreScreen;

	/**
	 * Each show overload stores one of the three argument keys that setProfile reads back.
	 */
	public static void show(String userId) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle extras = new Bundle();
		extras.putString("userId", userId);
		fragment.setArguments(extras);
		MainActivity.getInstance().showFragment(fragment, true, "profile", true);
	}

	public static void show(Profile profile) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle extras = new Bundle();
		extras.putSerializable("profile", profile);
		fragment.setArguments(extras);
		MainActivity.getInstance().showFragment(fragment, true, "profile", true);
	}

    public static void show(User user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("user", user);
        fragment.setArguments(extras);
        MainActivity.getInstance().showFragment(fragment, true, "profile", true);
    }

    public static void showScoreScreen(String userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle extras = new Bundle();
        extras.putString("userId", userId);
        fragment.setArguments(extras);
        fragment.gotoScoreScreen = true;
        MainActivity.getInstance().showFragment(fragment, true, "profile", true);
    }

    /**
     * Resolution order is the "profile" argument, then the current user if this is the own
     * profile, then the "user" argument, then a bare id. When userProfile is still null,
     * isOwnProfile uses getUserId, which reads only the "userId" argument. So show(User) for the
     * current user builds a new Profile rather than reusing currentUser.
     */
    public void setProfile() {
        userProfile = (Profile) getArguments().getSerializable("profile");

        if (userProfile == null) {
            if (isOwnProfile()) {
                userProfile = AppSettings.getInstance().currentUser;
            } else {
                User user = (User) getArguments().getSerializable("user");
                if (user != null) {
                    userProfile = new Profile();
                    userProfile.user = user;
                } else {
                    // This Profile holds only an id; loadUserProfile fills in the rest later.
                    userProfile = new Profile(getUserId());
                }
            }
        }
    }

    /**
     * Zips the following and blocking id sets. Each source turns its error into an empty set so
     * the zip still emits; if the blocking fetch fails, user.blocked comes out false.
     */
    private void refreshUserStatus() {

        // Captured at call time, so if userProfile is replaced later, it is the old User object
        // that gets updated.
        final User user = userProfile.user;
        CrewManager manager = CrewManager.getInstance();
        Subscription subscription = Observable.zip(
                manager.getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                    @Override
                    public Set<String> call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        return new HashSet<>();
                    }
                }),
                manager.getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                    @Override
                    public Set<String> call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        return new HashSet<>();
                    }
                }),
                new Func2<Set<String>, Set<String>, User>() {
                    @Override
                    public User call(Set<String> followingSet, Set<String> blockingSet) {

                        // Following takes precedence: a user in both sets gets followed but not
                        // blocked. Both flags are recomputed every time. The
                        // shared User object is changed in place, which is why onNext has nothing
                        // to do.
                        user.followed = followingSet.contains(user.userId);
                        user.blocked = !user.followed && blockingSet.contains(user.userId);

                        return user;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }

                    @Override
                    public void onNext(User cUser) {

                    }
                });

        // Added so onDestroyView cancels a lookup that is still pending.
        compositeSubscription.add(subscription);
    }


    /**
     * Once a profile exists this reads its user id; before that it reads the "userId" argument,
     * defaulting to "0".
     */
    public String getUserId() {
        if (userProfile != null) {
            return userProfile.user.userId;
        } else {
            return getArguments().getString("userId", "0");
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile, container, false);

        backgroundView = (SimpleDraweeView) view.findViewById(R.id.profile_background_photo);

        profileCoverView = (ProfileCoverView) view.findViewById(R.id.profile_cover);
        profileCoverView.setProfileFragment(this);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must come before any addTab call.
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        // setupTabs later clears all tabs, so this empty entry lasts only until onViewCreated
        // builds the real ones.
        setupTab("", "", Fragment.class); // placeholder tab

        tabHeight = ScreenUtil.dotsToPixels(49);
        // The cover is one tab strip shorter than the screen, so the strip shows at the top
        // position, and the tab host fills the screen at the bottom position. If tabHeight came to
        // 147 on a 1920-pixel screen, the cover would be 1773 and scrollToBottom would scroll to
        // 1773.
        profileCoverView.getLayoutParams().height = ScreenUtil.getHeight() - tabHeight;
        tabHost.getLayoutParams().height = ScreenUtil.getHeight();

        scrollView = (ScrollView) view.findViewById(R.id.profile_scroll);

        // An upward fling (start y above end y) snaps to the bottom to show the tabs, and a
        // downward fling snaps back to the top. Example: velocityY -800 with y going from 900 to
        // 600 gives a travel of 300, which is over 10, so it calls scrollToBottom.
        flingDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any exception is logged and the gesture is treated as no fling.
                try {
                    if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

                        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
                            scrollToBottom();
                            return true;
                        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
                            scrollToTop();
                            return true;
                        }

                    }
                } catch (Exception e) {
                	DebugUtil.logError(e);
                }

                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                // A recognised fling consumes the event, so the release rule below cannot override
                // its snap direction.
                if (flingDetector.onTouchEvent(event)) {
                    return true;
                }

            	// On release it snaps to the bottom when scrollY is past half the screen height,
            	// otherwise to the top. Returning true consumes the event, so the ScrollView does
            	// not go on with its own scroll after the snap.
            	if (event.getAction() == MotionEvent.ACTION_UP ||
            			event.getAction() == MotionEvent.ACTION_CANCEL) {

            		if (scrollView.getScrollY() > ScreenUtil.getHalfHeight()) {
            			scrollToBottom();
            		} else {
            			scrollToTop();
            		}

                    return true;
            	} else {
            		// Alpha falls linearly from 1 at scrollY 0 to 0 at half the screen height.
            		// With a half height of 960 and scrollY 480 it is 0.5; past 960 it goes
            		// negative and the bar is hidden.
            		float alpha = (1f - ((float) scrollView.getScrollY() / (float) ScreenUtil.getHalfHeight()));
            		NavigationBar navBar = ((MainActivity) getActivity()).getNavBar();

            		if (alpha <= 0) {
            			navBar.setVisibility(View.GONE);
            		} else {
            			navBar.setVisibility(View.VISIBLE);
            			navBar.setAlpha(alpha);
            		}
            	}

                // Returning false leaves normal dragging to the ScrollView.
                return false;
            }
        });

        return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Must exist before displayProfile runs below, because refreshUserStatus adds to it; each
        // view gets a fresh one.
        compositeSubscription = new CompositeSubscription();
        // Opens the score report and returns early, skipping profile, tab and scroll setup in this
        // pass. Clearing the flag lets the next onViewCreated build the screen normally.
        if (gotoScoreScreen) {
            ScoreReportFragment.show();
            gotoScoreScreen = false;
            return;
        }

        // The first view creation resolves and loads the profile; a recreated view reuses the
        // profile it already has without a reload.
        if (userProfile == null) {
            setProfile();
            displayProfile();
            // displayProfile first draws from the argument data, then again from the request
            // callback.
            loadUserProfile();
        } else {
            displayProfile();
        }

		// Built after the profile is known so setupTab can put the profile and user id into each
		// tab bundle.
		setupTabs();
		if (atTop) {
			scrollToTop();
		} else {
			scrollToBottom(false);
		}
        // Only the current user's avatar updates are pushed into the cover, for as long as the
        // view lives.
        if (isOwnProfile()) {
            Subscription subscription = AppSettings.getInstance().getCurrentUserAvatar()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String url) {
                            profileCoverView.refreshAvatarImage(url);
                        }
                    });
            compositeSubscription.add(subscription);
        }
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
    }

	/**
	 * The listener is detached while tabs are cleared and added, so the rebuild cannot trigger
	 * onTabChanged's scrollToBottom.
	 */
	private void setupTabs() {
        tabHost.setOnTabChangedListener(null);
        tabHost.clearAllTabs();
		if (isOwnProfile()) {
			setupTab("crew", "CREW", ProfileCrewFragment.class);
		} else {
			setupTab("crew", "CREW", OthersCrewFragment.class);
		}
		setupTab("photos", "PHOTOS", PhotosFragment.class);
		setupTab("posts", "POSTS", PostsFragment.class);
        tabHost.setOnTabChangedListener(this);
	}

	/**
	 * Counterpart of scrollToBottom: it restores the navigation bar to full opacity.
	 */
	private void scrollToTop() {
		atTop = true;

		scrollView.smoothScrollTo(0, 0);
		NavigationBar navBar = ((MainActivity) getActivity()).getNavBar();
		navBar.setAlpha(1f);
		navBar.setVisibility(View.VISIBLE);
	}

    private void scrollToBottom() {
        scrollToBottom(true);
    }

    /**
     * When tab 0 is current and there are several tabs, it selects tab 1 and then tab 0 again with
     * the listener detached. onTabChanged never fires, and the final selection stays tab 0.
     */
    private void setupDefaultTab() {
        int empTab = 0;
        int defTab = 1;

        if (tabHost.getCurrentTab() == empTab && tabHost.getTabWidget() != null && tabHost.getTabWidget().getTabCount() > 1) {
            tabHost.setOnTabChangedListener(null);
            tabHost.setCurrentTab(defTab);
            tabHost.setCurrentTab(empTab);
            tabHost.setOnTabChangedListener(this);
        }
    }

	/**
	 * Uses the same target height as the cover, so the tab strip lands at the top of the screen.
	 * onViewCreated passes false for an instant jump when it restores the view.
	 */
	private void scrollToBottom(boolean smooth) {
        setupDefaultTab();
		atTop = false;

		if (smooth) {
            scrollView.smoothScrollTo(0, ScreenUtil.getHeight() - tabHeight);
        } else {
            scrollView.scrollTo(0, ScreenUtil.getHeight() - tabHeight);
	    }
        NavigationBar navBar = ((MainActivity) getActivity()).getNavBar();
		navBar.setAlpha(0f);
		navBar.setVisibility(View.GONE);
	}

    @Override
    public void onResume() {
        // The tab widget is enabled only between onResume and onPause, so taps on the tabs are
        // ignored while the fragment is paused.
        if (tabHost != null) {
            tabHost.getTabWidget().setEnabled(true);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (tabHost != null) {
            tabHost.getTabWidget().setEnabled(false);
        }

        super.onPause();
    }

	/**
	 * Compares the current user's id with the profile's id, or with the argument id before a
	 * profile is set.
	 */
	public boolean isOwnProfile() {
		if (userProfile != null) {
			if (AppSettings.getInstance().currentUser.user.userId.equals(userProfile.user.userId)) {
				return true;
			}
		} else if (AppSettings.getInstance().currentUser.user.userId.equals(getUserId())) {
            return true;
        }

		return false;
	}

    /**
     * On success it redraws from the same userProfile object passed in. A failure that carries an
     * object marks the profile as blocked and redraws; a failure with no object only shows the
     * load error alert.
     */
    private void loadUserProfile() {
        WebService.requestUserProfile(userProfile, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                displayProfile();
            }

            @Override
            public void onFail(CoreObject object, boolean error) {
                if (object != null) {
                    userBlocked = true;
                    displayProfile();
                } else {
                    AlertUtil.show(R.string.load_error_title, R.string.load_error_message);
                }
            }
        });
    }

    /**
     * Each call starts a new follow and block lookup, so block and unblock completion re-reads
     * both sets. The cover updates only once the view and the profile both exist.
     */
    private void displayProfile() {
        refreshUserStatus();
        if (profileCoverView != null && userProfile != null) {
            profileCoverView.setProfile(userProfile, userBlocked);
            updateBackground();
        }
    }

    /**
     * On the own profile, a pending temporary background URL wins over the saved one. Other users
     * use their own backgroundUrl, and a null profile passes null on.
     */
    private void updateBackground() {
        String url = null;

        if (isOwnProfile()) {
            if (AppSettings.getInstance().currentUser.tempBackgroundUrl != null) {
                url = AppSettings.getInstance().currentUser.tempBackgroundUrl;
                downloadBackground(url);
            } else {
                url = AppSettings.getInstance().currentUser.user.backgroundUrl;
                downloadBackground(url);
            }
        } else {
            if (userProfile != null) {
                url = userProfile.user.backgroundUrl;
                downloadBackground(url);
            } else {
                downloadBackground(url);
            }
        }
    }

    /**
     * A null URL is handed straight to the view, clearing the image.
     */
    private void downloadBackground(String url) {
        if (url == null) {
            backgroundView.setImageURI(url);
        } else {
            if (backgroundView != null) {
                backgroundView.setImageURI(Uri.parse(url));
            }
        }
    }

	/**
	 * The menu is anchored to the right button found in the activity's decor view, and nothing
	 * happens if that button is missing. Which block entry shows depends on user.blocked, which
	 * refreshUserStatus sets.
	 */
	public void onMoreButtonClick() {
		Activity activity = getActivity();
		View view = activity.getWindow().getDecorView().findViewById(R.id.right_button);

		if (view != null) {
			PopupMenu menu = new PopupMenu(activity, view);
			menu.getMenuInflater().inflate(R.menu.profile_more, menu.getMenu());
			menu.setOnMenuItemClickListener(this);

			Menu popupMenu = menu.getMenu();
			User user = userProfile.user;
			MenuItem blockMenu = popupMenu.findItem(R.id.profile_more_block);
			MenuItem unblockMenu = popupMenu.findItem(R.id.profile_more_unblock);
			MenuItem showCrew = popupMenu.findItem(R.id.profile_more_crew);

			// Block options are hidden for this special account
			if ("17863".equals(user.userId)) {
				blockMenu.setVisible(false);
				unblockMenu.setVisible(false);
			} else {
				blockMenu.setTitle("Block " + user.fullName);
				unblockMenu.setTitle("Unblock " + user.fullName);

				if (user.blocked) {
					blockMenu.setVisible(false);
				} else {
					unblockMenu.setVisible(false);
				}
			}

            // userBlocked is set only by loadUserProfile's failure path; it hides the crew entry.
            if (userBlocked) {
                showCrew.setVisible(false);
            } else {
                showCrew.setTitle(user.firstName + "'s Crew");
            }

			menu.show();
		}
	}

    /**
     * Sharing for the own profile. With no slug yet it opens the screen that generates a profile
     * URL; analytics is recorded only when a slug is shared.
     */
    private void onShareClick() {

        AppSettings settings = AppSettings.getInstance();
        String shortCode = settings.currentUser.slug;
        if (shortCode == null || shortCode.isEmpty()) {
            Activity activity = getActivity();
            activity.startActivity(GenerateProfileUrlActivity.actionView(activity, shortCode));
        } else {
            Analytics.customUrlShared();
            shareVanityURLWithSlug(shortCode);
        }
    }

	/**
	 * Block asks for confirmation before calling block(), and unblock goes through showUnblock.
	 * Unknown items return false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menu) {
		if (menu.getItemId() == R.id.profile_more_unblock) {
			showUnblock();
			return true;
		} else if (menu.getItemId() == R.id.profile_more_block) {
            Resources resources = getResources();
			String title = resources.getString(R.string.block_title, userProfile.user.fullName);
			String message = resources.getString(R.string.block_message);
			String buttonPositive = resources.getString(R.string.block);
			String buttonNegative = resources.getString(R.string.cancel);

			AlertUtil.show(title, message, buttonPositive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							block();
							dialog.dismiss();
						}
					},
					buttonNegative, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
						}
					});

			return true;
		} else if (menu.getItemId() == R.id.profile_more_crew) {
		    CrewsFragment crewsFragment = CrewsFragment.newInstance(getUserId());
		    ((MainActivity)getActivity()).showFragment(crewsFragment);
		    return true;
        } else if (menu.getItemId() == R.id.profile_more_abuse) {

            // Report abuse is skipped when there is no profile or user yet.
            if (userProfile != null && userProfile.user != null) {
                userProfile.user.reportAbuse();
            }

            return true;
        }

		return false;
	}

	public void showUnblock() {
        Resources resources = getResources();
		String title = resources.getString(R.string.unblock_title, userProfile.user.fullName);
		String message = resources.getString(R.string.unblock_message);
		String buttonPositive = resources.getString(R.string.unblock);
		String buttonNegative = resources.getString(R.string.cancel);

		AlertUtil.show(title, message, buttonPositive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						unblock();
						dialog.dismiss();
					}
				},
				buttonNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
					}
				});
	}


	/**
	 * Both completion and error redraw, so the screen re-reads the follow and block sets whatever
	 * the outcome.
	 */
	private void unblock() {
		Observable<Void> observable = CrewManager.getInstance().unblockCrew(userProfile.user.userId).toObservable();
		observable.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<Void>() {
			@Override
			public void onCompleted() {
				displayProfile();
			}

			@Override
			public void onError(Throwable e) {
				displayProfile();
				DebugUtil.logError(e);
			}

			@Override
			public void onNext(Void nothing) {
			}
		});
	}

	/**
	 * Mirrors unblock, with the same redraw on completion and on error.
	 */
	private void block() {
		Observable<Void> observable = CrewManager.getInstance().blockCrew(userProfile.user.userId).toObservable();
		observable.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<Void>() {
			@Override
			public void onCompleted() {
				displayProfile();
			}

			@Override
			public void onError(Throwable e) {
				displayProfile();
				DebugUtil.logError(e);
			}

			@Override
			public void onNext(Void nothing) {
			}
		});
	}

	@Override
	public NavigationBarInfo getNavigationBarInfo() {
		// For the own profile, the mid-right button returns 0 instead of the chat drawable, and
		// the right button becomes share rather than more.
		return new NavigationBarInfo() {
			@Override
			public int getMidLeftButtonImage() {
				return -1;
			}

			@Override
			public int getMidRightButtonImage() {
				return isOwnProfile() ? 0 : R.drawable.ic_profile_chat;
			}

			@Override
			public int getRightButtonImage() {
                if (!isOwnProfile()) {

                    return R.drawable.profile_icon_more;
                } else {

                    return R.drawable.live_icon_share_summary;
                }

			}

			@Override
			public CoachmarkType showCoachmarks() {
				return CoachmarkType.NONE;
			}

			@Override
			public boolean handleMidRightClick() {
				jumpToChatActivity();
				return true;
			}

			@Override
			public boolean handleRightClick() {
                // Same own-profile test as getRightButtonImage, so the icon and the action always
                // match.
                if (!isOwnProfile()) {

                    onMoreButtonClick();
                } else {

                    onShareClick();
                }
				return true;
			}

			@Override
			public boolean showTransparentBackground() {
				return true;
			}

			@Override
			public String getTitle() {
				return "";
			}
		};
	}

	/**
	 * First fetches the current user's chat id. The chat screen then opens with the profile user's
	 * id, name and avatar, plus that id.
	 */
	private void jumpToChatActivity() {
		String url = genCommentsUrl("/api/v1/users/me");
		String token = genUserToken();
		Observable<ChatUDID> observable = UserOperations.getInstance().api().getMyUUID(url, token);
		executeRequest(observable, new BaseObserverBridge<ChatUDID>(true, this){
			@Override
			protected void onSuccess(ChatUDID data) {
				final String pubnubID = data.getPubnub_uuid();
				final User user = userProfile.user;
				final String userID = user.userId;
				final String userName = user.fullName;
				final String UserAvatar = user.imageUrl;

				final Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
				intent.putExtra("userId", userID);
				intent.putExtra("userName", userName);
				intent.putExtra("userAvatar", UserAvatar);
				intent.putExtra("pubnubID", pubnubID);
				startActivity(intent);
			}
		});
	}

	/**
	 * Each tab gets a fresh bundle, which is empty for the placeholder created before the profile
	 * exists. The tag joins the name and user id, for example "photos:42".
	 */
	private void setupTab(final String tag, String title, final Class<?> cls) {

        View tabButton = LayoutInflater.from(getActivity()).inflate(R.layout.profile_tab, null);
        TextView textView = (TextView)tabButton.findViewById(R.id.profile_tab_text);

        textView.setText(title);

        Bundle bundle = new Bundle();
        if (userProfile != null) {
            bundle.putSerializable("profile", userProfile);
            if (userProfile.user != null) {
                bundle.putString("userId", userProfile.user.userId);
            }
        }

        tabHost.addTab(tabHost.newTabSpec(tag + ":" + getUserId()).setIndicator(tabButton), cls, bundle);
	}

    /**
     * Picking a tab while fully scrolled to the top snaps down so the tab content shows.
     */
    @Override
	public void onTabChanged(String tabId) {
		if (scrollView != null && scrollView.getScrollY() == 0) {
			scrollToBottom();
		}
	}

    /**
     * Puts the slug into a profile URL inside the share text and opens the system chooser.
     */
    private void shareVanityURLWithSlug(String shortCode) {
        shortCode = String.format("http://%s/%s", "profile.vanity.example", shortCode);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out my fan profile. Add me to your crew on Crewbase: " + shortCode);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share profile to"));
    }
}
