/*
 * Runs the app's top navigation bar, a LinearLayout whose buttons, title and search box are
 * rebuilt each time the visible fragment changes, from the NavigationBarInfo that fragment
 * supplies or a shared default. Focusing the search box switches the bar into a searching state:
 * it grows to fill its parent and shows a tabbed results list, and the checked tab plus whether
 * the query is empty pick one of four loaders to fill the adapter. The loaders are RxJava 1
 * pipelines, and the people loaders merge following and blocking ids into flags on each User.
 * Their subscriptions go into one CompositeSubscription that is released when the view leaves the
 * window. The bar also shows a notification count badge on the menu button, swaps the menu icon
 * while live events exist, and runs a profile coachmark overlay whose step is stored in the
 * overlay view's tag.
 */
package com.pellevik.android.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.FontFitTextView;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.notifications.NotificationManager;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.AllegianceTag;
import com.pellevik.android.webservice.model.TagResponse;
import com.pellevik.android.webservice.model.TagsListResponse;
import com.pellevik.android.webservice.model.UserResponse;
import com.pellevik.android.webservice.model.UsersListResponse;
import com.pellevik.android.webservice.teams.Team;
import com.pellevik.android.webservice.teams.TeamTagDb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Serves as click listener for all four buttons and the coachmark views, as focus listener for the
 * search box, and as a NotificationManager listener, so the handlers below tell their sources
 * apart by view id or identity.
 */
public class NavigationBar extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, NotificationManager.NotificationCountListener
{
	/**
	 * Bar height in density-independent units; destroyCoachmarks converts it with
	 * ScreenUtil.dotsToPixels to restore the bar after the overlay stretched it to MATCH_PARENT.
	 */
	public static final int HEIGHT = 44;

	private MainActivity activity;

	private View background;
	private Button leftButton;
	private Button midLeftButton;
	private TextView titleView;
	private Button rightButton;
	private Button midRightButton;

	private SearchView searchView;
	private RecyclerView recyclerView;
	private View contentLayout;
	private RadioGroup radioGroup;
	private FontFitTextView notificationCount;

	/**
	 * Describes the current fragment's bar; assigned in onFragmentChange and read by update, the
	 * click handlers and the badge logic. It is null until the first fragment change, which
	 * updateNotificationCountText checks for.
	 */
	private NavigationBarInfo info;

	private NavBarSearchAdapter adapter;

	/**
	 * Search endpoint, built on the first people search and reused after that.
	 */
	private String userSearchingUrl;
	/**
	 * Latest in-flight people and team searches, kept apart from the composite so a new query can
	 * cancel just the previous search of its own kind.
	 */
	private Subscription peopleSubscription;
	private Subscription teamsSubscription;

	private ProgressDialog progressDialog;

	/**
	 * Holds every loader's subscription; created on attach and unsubscribed on detach. After
	 * detach it is not null, so the lazy creation in the loaders does not replace it, and RxJava
	 * unsubscribes anything added to it at once until the next attach creates a fresh one.
	 */
	private CompositeSubscription compositeSubscription;

	/**
	 * True while the search content is open; within this class only showContent and hideContent
	 * change it, and update reads it to choose between the search layout and the normal bar.
	 */
	public boolean isSearching;

	/**
	 * Shared fallback for fragments that do not implement NavigationBarInfo.Provider.
	 */
	private static final NavigationBarInfo DEFAULT_INFO = new NavigationBarInfo();

	/**
	 * Last value passed to onEventsStatusChanged; above zero, the menu button shows the live icon
	 * and the notification badge stays hidden.
	 */
	private int liveEventsCount;

	/**
	 * Exist only while the profile coachmark is showing; destroyCoachmarks nulls them, so a null
	 * coachmarkOverlay means no overlay is present.
	 */
	private View coachmarkBackground;
	private ImageView coachmarkOverlay;

	/**
	 * Hidden whenever the current info supplies a search hint, shown otherwise.
	 */
	private View holderView;

	public NavigationBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Taken from the MainActivity singleton, so that instance has to exist before this view is
		// inflated.
		activity = MainActivity.getInstance();
	}

	public int getBarHeight()
	{
		// Pixel height of the background view, which is 0 until it has been laid out.
		return background.getHeight();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// A new composite on each attach, because the one from the previous detach is already
		// unsubscribed and would unsubscribe anything added to it.
		compositeSubscription = new CompositeSubscription();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Cancels every pending load so no callback updates the adapter or views after the bar
		// leaves the window.
		if (compositeSubscription != null && !compositeSubscription.isUnsubscribed())
		{
			compositeSubscription.unsubscribe();
		}

		if (adapter != null)
		{
			// Lets the adapter drop its horizontal scrollable views, as hideContent also does when
			// the search closes.
			adapter.clearHorizontalScrollableViews();
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Binds the views of the inflated layout; every button shares this view as listener, so
		// onClick dispatches on the view id.
		background = findViewById(R.id.navigation_bar_background);

		leftButton = (Button) findViewById(R.id.left_button);
		leftButton.setOnClickListener(this);

		midLeftButton = (Button) findViewById(R.id.mid_left_button);
		midLeftButton.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.title);

		rightButton = (Button) findViewById(R.id.right_button);
		rightButton.setOnClickListener(this);

		midRightButton = (Button) findViewById(R.id.mid_right_button);
		midRightButton.setOnClickListener(this);

		searchView = (SearchView) findViewById(R.id.search_view);
		// Submit and every text change take the same route: the checked tab and whether the query
		// is empty choose the adapter screen type and the loader. For example, typing "ann" on the
		// people tab sets type 3 and calls searchUsers("ann"), while clearing the box on the tags
		// tab sets type 0 and reloads my tags.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				if (radioGroup.getCheckedRadioButtonId() == R.id.tab_people)
				{
					if (query.isEmpty())
					{
						adapter.setScreenType(2);
						loadRecentUsers();
					}
					else
					{
						adapter.setScreenType(3);
						searchUsers(query);
					}
				}
				else
				{
					if (query.isEmpty())
					{
						adapter.setScreenType(0);
						loadMyTags();
					}
					else
					{
						adapter.setScreenType(1);
						searchTeams(query);
					}
				}
				// Returning true marks the event as handled by this listener.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query)
			{
				if (radioGroup.getCheckedRadioButtonId() == R.id.tab_people)
				{
					if (query.isEmpty())
					{
						adapter.setScreenType(2);
						loadRecentUsers();
					}
					else
					{
						adapter.setScreenType(3);
						searchUsers(query);
					}
				}
				else
				{
					if (query.isEmpty())
					{
						adapter.setScreenType(0);
						loadMyTags();
					}
					else
					{
						adapter.setScreenType(1);
						searchTeams(query);
					}
				}
				return true;
			}
		});

		setupSearchView();

		contentLayout = findViewById(R.id.search_content_layout);

		recyclerView = (RecyclerView) findViewById(R.id.search_recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new NavBarSearchAdapter(getContext());
		// Follow and unfollow taps in result rows come back here; both call CrewManager and, on
		// success, re-flag the rows already in the adapter instead of running the search again.
		adapter.setOnPeopleOperationsListener(new NavBarSearchAdapter.OnPeopleOperationsListener()
		{
			@Override
			public void onFollowPeople(String userId)
			{
				// Shown before the request and hidden by refreshPeopleList once the flags are
				// recomputed, or by the error handler below.
				showWaitingDialog();
				CrewManager.getInstance().followCrew(userId)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action0()
					{
						@Override
						public void call()
						{
							refreshPeopleList();
						}
					}, new Action1<Throwable>()
					{
						@Override
						public void call(Throwable throwable)
						{
							hideWaitingDialog();
							DebugUtil.logError(throwable);
							// Only the BLOCKED_USER API error code raises an alert; any other
							// failure is only logged.
							if (throwable instanceof ApiException)
							{
								if ("BLOCKED_USER".equals(((ApiException) throwable).getErrCode()))
								{
									AlertUtil.showBlocked();
								}
							}
						}
					});
			}

			@Override
			public void onUnfollowPeople(String userId)
			{
				// No waiting dialog is opened here; hideWaitingDialog in both paths does nothing
				// unless one is already showing.
				CrewManager.getInstance().unfollowCrew(userId)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action0()
					{
						@Override
						public void call()
						{
							refreshPeopleList();
						}
					}, new Action1<Throwable>()
					{
						@Override
						public void call(Throwable throwable)
						{
							hideWaitingDialog();
							DebugUtil.logError(throwable);
							if (throwable instanceof ApiException)
							{
								if ("BLOCKED_USER".equals(((ApiException) throwable).getErrCode()))
								{
									AlertUtil.showBlocked();
								}
							}
						}
					});
			}
		});
		recyclerView.setAdapter(adapter);

		// Switching tabs reruns the query listener's routing with the text already in the search
		// box, so results follow the new tab without retyping.
		radioGroup = (RadioGroup) findViewById(R.id.tabs);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				String query = searchView.getQuery().toString();

				switch (checkedId)
				{
					case R.id.tab_tags:

						if (query.isEmpty())
						{
							adapter.setScreenType(0);
							loadMyTags();
						}
						else
						{
							adapter.setScreenType(1);
							searchTeams(query);
						}

						break;

					case R.id.tab_people:

						if (query.isEmpty())
						{
							adapter.setScreenType(2);
							loadRecentUsers();
						}
						else
						{
							adapter.setScreenType(3);
							searchUsers(query);
						}

						break;
				}
			}
		});

		notificationCount = (FontFitTextView) findViewById(R.id.notification_count);

		holderView = findViewById(R.id.holder_view);

		// Registers for count changes, which arrive through onNotificationCountChange.
		NotificationManager.getInstance().addChangeListener(this);
	}

	/**
	 * Re-applies follow and block flags to the users already in the adapter after a follow or
	 * unfollow. Observable.just wraps the current list and zip waits for one emission from each of
	 * the three sources, so a failing ids request falls back to an empty set instead of dropping
	 * the update.
	 */
	private void refreshPeopleList()
	{
		Subscription subscription = Observable.just(adapter.getPeopleList())
			.compose(new Observable.Transformer<List<User>, Object>()
			{
				@Override
				public Observable<Object> call(Observable<List<User>> listObservable)
				{
					return Observable.zip(listObservable, CrewManager.getInstance()
							.getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>()
							{
								@Override
								public Set<String> call(Throwable throwable)
								{
									return new HashSet<>();
								}
							}), CrewManager.getInstance().getBlockingIds()
							.onErrorReturn(new Func1<Throwable, Set<String>>()
							{
								@Override
								public Set<String> call(Throwable throwable)
								{
									return new HashSet<>();
								}
							}),
						new Func3<List<User>, Set<String>, Set<String>, Object>()
						{
							@Override
							public Object call(List<User> list, Set<String> followingList, Set<String> blocked)
							{
								// Following wins over blocking: an id in both sets ends with
								// followed true and blocked false. An id in neither set clears
								// both flags, so a user who was just unfollowed loses the old
								// flag.
								for (User user : list)
								{
									String id = user.userId;
									if (followingList.contains(id))
									{
										user.followed = true;
										user.blocked = false;
										continue;
									}

									if (blocked.contains(id))
									{
										user.blocked = true;
										user.followed = false;
										continue;
									}

									user.followed = false;
									user.blocked = false;
								}

								// The users are changed in place, so the emitted value carries
								// nothing; the subscriber only needs the signal to redraw.
								return null;
							}
						});
				}
			})
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<Object>()
			{
				@Override
				public void call(Object obj)
				{
					// notifyDataSetChanged is enough because the adapter's own User objects were
					// modified.
					hideWaitingDialog();

					adapter.notifyDataSetChanged();
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable throwable)
				{
					hideWaitingDialog();
					DebugUtil.logError(throwable);
				}
			});

		// Lazy creation covers a call made before onAttachedToWindow; the same guard recurs in
		// every loader below.
		if (compositeSubscription == null)
		{
			compositeSubscription = new CompositeSubscription();
		}
		compositeSubscription.add(subscription);
	}

	/**
	 * Loads the current user's allegiance tags and then, on success or failure alike, the
	 * suggested tags, so the suggestions are still filled when my tags cannot be loaded.
	 */
	private void loadMyTags()
	{
		Subscription subscription = AppSettings.getInstance().currentUser
			.loadAllegiances(null)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<List<AllegianceTag>>()
			{
				@Override
				public void call(List<AllegianceTag> tags)
				{
					adapter.swapMyTags(tags);
					loadSuggestedTags();
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable throwable)
				{
					DebugUtil.logError(throwable);
					loadSuggestedTags();
				}
			});

		if (compositeSubscription == null)
		{
			compositeSubscription = new CompositeSubscription();
		}
		compositeSubscription.add(subscription);
	}

	private void loadSuggestedTags()
	{
		// Joins the user's allegiance tag ids into one comma-separated argument; ids 12 and 34
		// become "12,34".
		String allegianceTagIds = TextUtils
			.join(",", AppSettings.getInstance().currentUser.getAllegianceTagIds());

		Subscription subscription = UserOperations.getInstance().api()
				.getSuggestedTagsByMultiTagId(allegianceTagIds)
			.filter(new Func1<ApiResponse<TagsListResponse>, Boolean>()
			{
				@Override
				public Boolean call(ApiResponse<TagsListResponse> tagsListResponseApiResponse)
				{
					// A null response or null data is turned into an error, so it reaches the
					// error handler and is logged instead of failing later in map.
					if (tagsListResponseApiResponse == null
						|| tagsListResponseApiResponse.data == null)
					{
						throw new RuntimeException("error response");
					}

					return true;
				}
			})
			.map(new Func1<ApiResponse<TagsListResponse>, List<TagResponse>>()
			{
				@Override
				public List<TagResponse> call(ApiResponse<TagsListResponse> tagsListResponseApiResponse)
				{
					return tagsListResponseApiResponse.data.tags();
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<List<TagResponse>>()
			{
				@Override
				public void call(List<TagResponse> suggested)
				{
					adapter.swapSuggestedTags(suggested);
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable throwable)
				{
					DebugUtil.logError(throwable);
				}
			});

		if (compositeSubscription == null)
		{
			compositeSubscription = new CompositeSubscription();
		}
		compositeSubscription.add(subscription);
	}

	private void searchTeams(String query)
	{
		// Cancels the team search started by the previous keystroke, so an older result cannot
		// overwrite newer results.
		if (teamsSubscription != null && !teamsSubscription.isUnsubscribed())
		{
			teamsSubscription.unsubscribe();
		}

		// The chained assignment keeps the subscription in teamsSubscription for the next
		// keystroke's cancel and also adds it to the composite for detach.
		Subscription subscription = teamsSubscription = Observable
			.just(query)
			.concatMap(new Func1<String, Observable<Cursor>>()
			{
				@Override
				public Observable<Cursor> call(String query)
				{
					// The database query runs inside concatMap, so with subscribeOn(io) it
					// executes off the main thread when the query is emitted, not when the chain
					// is built.
					return Observable.just(AppSettings.getInstance().getTeamTagDb()
						.getFilteredTeams(query));
				}
			})
			.map(new Func1<Cursor, List<Team>>()
			{
				@Override
				public List<Team> call(Cursor cursor)
				{
					List<Team> teams = new ArrayList<Team>();

					// Reads every row into a Team and then closes the cursor; an empty cursor
					// gives an empty list, which still replaces the previous results.
					while (cursor.moveToNext())
					{
						Team team = TeamTagDb.getTeamFromCursor(cursor);
						teams.add(team);
					}

					cursor.close();

					return teams;
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<List<Team>>()
			{
				@Override
				public void call(List<Team> teams)
				{
					adapter.swapTagsSearchResults(teams);
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable throwable)
				{
					DebugUtil.logError(throwable);
				}
			});

		if (compositeSubscription == null)
		{
			compositeSubscription = new CompositeSubscription();
		}
		compositeSubscription.add(subscription);
	}

	/**
	 * Fills the people tab for an empty query with the user's recently searched users, flagged as
	 * in refreshPeopleList. A null list is filtered out, so zip gets nothing from that source,
	 * emits nothing, and the adapter keeps what it showed before.
	 */
	private void loadRecentUsers()
	{
		Subscription subscription = AppSettings.getInstance().currentUser.getRecentSearchedUsers()
			.filter(new Func1<List<User>, Boolean>()
			{
				@Override
				public Boolean call(List<User> users)
				{
					return users != null;
				}
			})
			.compose(new Observable.Transformer<List<User>, List<User>>()
			{
				@Override
				public Observable<List<User>> call(Observable<List<User>> listObservable)
				{
					return Observable.zip(listObservable, CrewManager.getInstance()
							.getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>()
							{
								@Override
								public Set<String> call(Throwable throwable)
								{
									DebugUtil.logError(throwable);
									return new HashSet<>();
								}
							}), CrewManager.getInstance().getBlockingIds()
							.onErrorReturn(new Func1<Throwable, Set<String>>()
							{
								@Override
								public Set<String> call(Throwable throwable)
								{
									DebugUtil.logError(throwable);
									return new HashSet<>();
								}
							}),
						new Func3<List<User>, Set<String>, Set<String>, List<User>>()
						{
							@Override
							public List<User> call(List<User> list, Set<String> followingList, Set<String> blocked)
							{
								for (User user : list)
								{
									String id = user.userId;
									if (followingList.contains(id))
									{
										user.followed = true;
										user.blocked = false;
										continue;
									}

									if (blocked.contains(id))
									{
										user.blocked = true;
										user.followed = false;
										continue;
									}

									user.followed = false;
									user.blocked = false;
								}

								// Returns the same list instance, its users' flags updated in
								// place.
								return list;

							}
						});
				}
			})
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<List<User>>()
			{
				@Override
				public void call(List<User> recentSearchedUsers)
				{
					adapter.swapPeopleItems(recentSearchedUsers);
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable throwable)
				{
					DebugUtil.logError(throwable);
				}
			});

		if (compositeSubscription == null)
		{
			compositeSubscription = new CompositeSubscription();
		}
		compositeSubscription.add(subscription);
	}

	/**
	 * Runs a server search on fullName for the query and turns the response into flagged User
	 * objects. Each call first cancels the previous people search, so a slower older response
	 * cannot replace newer results.
	 */
	private void searchUsers(String query)
	{
		if (userSearchingUrl == null)
		{
			userSearchingUrl = WebService.getDefaultEndpoint("/v1/user");
		}

		if (peopleSubscription != null && !peopleSubscription.isUnsubscribed())
		{
			peopleSubscription.unsubscribe();
		}

		peopleSubscription = UserOperations.getInstance().api()
			.searchUsers(userSearchingUrl, "fullName", query)
			.filter(new Func1<ApiResponse<UsersListResponse>, Boolean>()
			{
				@Override
				public Boolean call(ApiResponse<UsersListResponse> usersListResponseApiResponse)
				{
					// A response without data or a user list is dropped; flatMap then emits
					// nothing and toList still emits an empty list, so the adapter is cleared
					// rather than keeping old rows.
					return usersListResponseApiResponse != null
						&& usersListResponseApiResponse.data != null
						&& usersListResponseApiResponse.data.users() != null;
				}
			})
			.flatMap(new Func1<ApiResponse<UsersListResponse>, Observable<UserResponse>>()
			{
				@Override
				public Observable<UserResponse> call(
					ApiResponse<UsersListResponse> usersListResponseApiResponse)
				{
					return Observable.from(usersListResponseApiResponse.data.users());
				}
			})
			.filter(new Func1<UserResponse, Boolean>()
			{
				// Null entries inside the list are skipped before conversion.
				@Override
				public Boolean call(UserResponse user)
				{
					return user != null;
				}
			})
			.map(new Func1<UserResponse, User>()
			{
				@Override
				public User call(UserResponse userResponse)
				{
					return User.from(userResponse);
				}
			})
			.toList()
			.compose(new Observable.Transformer<List<User>, List<User>>()
			{
				@Override
				public Observable<List<User>> call(Observable<List<User>> listObservable)
				{
					// Unlike the other two loaders, flags here are only set to true on users newly
					// built by User.from; a user in both sets is marked followed only.
					return Observable.zip(listObservable, CrewManager.getInstance()
							.getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>()
							{
								@Override
								public Set<String> call(Throwable throwable)
								{
									DebugUtil.logError(throwable);
									return new HashSet<>();
								}
							}), CrewManager.getInstance().getBlockingIds()
							.onErrorReturn(new Func1<Throwable, Set<String>>()
							{
								@Override
								public Set<String> call(Throwable throwable)
								{
									DebugUtil.logError(throwable);
									return new HashSet<>();
								}
							}),
						new Func3<List<User>, Set<String>, Set<String>, List<User>>()
						{
							@Override
							public List<User> call(List<User> list, Set<String> followingList, Set<String> blocked)
							{
								for (User user : list)
								{
									String id = user.userId;
									if (followingList.contains(id))
									{
										user.followed = true;
										continue;
									}

									if (blocked.contains(id))
									{
										user.blocked = true;
									}
								}

								return list;
							}
						});
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<List<User>>()
			{
				@Override
				public void call(List<User> users)
				{
					adapter.swapPeopleItems(users);
				}
			}, new Action1<Throwable>()
			{
				@Override
				public void call(Throwable throwable)
				{
					DebugUtil.logError(throwable);
				}
			});

		if (compositeSubscription == null)
		{
			compositeSubscription = new CompositeSubscription();
		}
		compositeSubscription.add(peopleSubscription);
	}

	/**
	 * Sends the search box's focus changes to onFocusChange, which opens the search content.
	 */
	private void setupSearchView()
	{
		searchView.setOnQueryTextFocusChangeListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// The fragment's info gets the left tap first and a true result means it consumed it;
		// otherwise the activity goes back when it has a back stack and opens the menu when it
		// does not.
		if (view.getId() == R.id.left_button)
		{
			if (info.handleLeftClick())
			{
				return;
			}

			if (activity.hasBack())
			{
				activity.goBack();
			}
			else
			{
				activity.showMenu();
			}
		}
		else if (view.getId() == R.id.right_button)
		{
			// While searching the right button reads Done and closes the search content instead of
			// reaching the fragment.
			if (isSearching)
			{
				hideContent();
			}
			else
			{
				info.handleRightClick();
			}
		}
		else if (view.getId() == R.id.mid_left_button)
		{
			// Mid-left falls back to the home screen when the info does not consume the tap.
			if (info.handleMidLeftClick())
			{
				return;
			}

			MainActivity.getInstance().showHome();
		}
		else if (view.getId() == R.id.mid_right_button)
		{
			info.handleMidRightClick();
		}
		else if (view == coachmarkBackground || view == coachmarkOverlay)
		{
			updateCoachmarks();
		}
	}

	/**
	 * Runs when the visible fragment changes: picks its NavigationBarInfo, shows or hides the bar
	 * through the activity, then refreshes the bar. An open search is closed first, and since
	 * hideContent calls update itself, update runs once on either branch.
	 */
	public void onFragmentChange(Fragment fragment)
	{
		DebugUtil.log("onFragmentChange!" + (fragment == null));

		if (fragment instanceof NavigationBarInfo.Provider)
		{
			info = ((NavigationBarInfo.Provider) fragment).getNavigationBarInfo();
		}
		else
		{
			info = DEFAULT_INFO;
		}

		if (info.showNavigationBar())
		{
			activity.showNavBar(info.showTransparentBackground());
		}
		else
		{
			activity.hideNavBar();
		}

		if (isSearching)
		{
			hideContent();
		}
		else
		{
			update();
		}

		// Only the profile coachmark type starts an overlay, and checkProfileCoachmarks shows it
		// only until it has been viewed.
		if (info.showCoachmarks() == NavigationBarInfo.CoachmarkType.PROFILE)
		{
			checkProfileCoachmarks();
		}

		DebugUtil.log("Nav Bar UPDATED");
	}

	/**
	 * Rebuilds the whole bar from info and isSearching. Order matters: the search or title block
	 * sets the search box visibility that the mid-button block reads, and the badge is recomputed
	 * last because it depends on the left button's final visibility and icon.
	 */
	private void update()
	{
		if (info.showTransparentBackground())
		{
			// Alpha zero in the ARGB value makes the background fully transparent.
			background.setBackgroundColor(0x00FFFFFF);
		}
		else
		{
			setAlpha(1f);

			background.setBackgroundColor(
					getContext().getResources().getColor(R.color.navbar_red));
		}

		if (isSearching)
		{
			leftButton.setVisibility(View.GONE);

			// MATCH_PARENT lets the bar grow over the screen to hold the search results; the else
			// branch shrinks it back to its content.
			getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else
		{
			getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			String leftButtonText = info.getLeftButtonText();
			int leftButtonImage = info.getLeftButtonImage();

			leftButton.setVisibility(View.VISIBLE);

			// Text takes priority over an image; with neither, the button shows the back arrow or
			// a menu icon depending on the back stack.
			if (leftButtonText != null)
			{
				leftButton.setText(leftButtonText);
				leftButton.setCompoundDrawables(null, null, null, null);
			}
			else if (leftButtonImage > 0)
			{
				leftButton.setCompoundDrawablesWithIntrinsicBounds(leftButtonImage, 0, 0, 0);
				leftButton.setText("");
			}
			else
			{
				if (activity.hasBack())
				{
					leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_back_icon, 0, 0, 0);
				}
				else
				{
					// With live events the live menu icon replaces the badge; otherwise the plain
					// menu icon gets the notification count.
					if (liveEventsCount > 0)
					{
						leftButton.setCompoundDrawablesWithIntrinsicBounds(R
								.drawable.head_menu_icon_live, 0, 0, 0);
						notificationCount.setVisibility(View.GONE);
					}
					else
					{
						leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_menu_icon, 0, 0, 0);
						updateNotificationCountText();
					}
				}

				leftButton.setText("");
			}
		}

		// A non-null search hint turns the title area into a search box; setTitle hides the search
		// box again for pages without one.
		if (info.getSearch() != null)
		{
			titleView.setVisibility(View.GONE);

			searchView.setVisibility(View.VISIBLE);
			searchView.setQueryHint(info.getSearch());

			holderView.setVisibility(View.GONE);
		}
		else
		{
			setTitle(info.getTitle());
			holderView.setVisibility(View.VISIBLE);
		}

		// During a search the right button is always the text button Done, whatever the info asks
		// for.
		if (isSearching)
		{
			rightButton.setText("Done");
			rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			rightButton.setVisibility(View.VISIBLE);
		}
		else
		{
			String rightButtonText = info.getRightButtonText();
			int rightButtonImage = info.getRightButtonImage();

			if (rightButtonText != null)
			{
				rightButton.setText(rightButtonText);
				rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				rightButton.setVisibility(View.VISIBLE);
			}
			else if (rightButtonImage > 0)
			{
				rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightButtonImage, 0);
				rightButton.setText("");
				rightButton.setVisibility(View.VISIBLE);
			}
			else
			{
				rightButton.setVisibility(View.GONE);
			}
		}

		// The mid buttons share the center with the search box, so they are hidden whenever it is
		// visible.
		if (searchView.getVisibility() == View.VISIBLE)
		{
			midLeftButton.setVisibility(View.GONE);
			midRightButton.setVisibility(View.GONE);
		}
		else
		{
			int midLeftImage = info.getMidLeftButtonImage();
			if (midLeftImage > 0)
			{
				midLeftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, midLeftImage, 0);
				midLeftButton.setVisibility(View.VISIBLE);
			}
			else
			{
				midLeftButton.setVisibility(View.GONE);
			}

			int midRightImage = info.getMidRightButtonImage();

			if (midRightImage > 0)
			{
				midRightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, midRightImage, 0);
				midRightButton.setVisibility(View.VISIBLE);
			}
			else
			{
				midRightButton.setVisibility(View.GONE);
			}
		}

		onNotificationCountChange();
	}

	/**
	 * Closes the search state: collapses and unfocuses the search box, hides the results, then
	 * update restores the normal bar and height. The isSearching guard turns repeated calls into
	 * no-ops.
	 */
	public void hideContent()
	{
		if (isSearching)
		{
			isSearching = false;

			searchView.setIconified(true);
			// Dropping focus makes the next tap in the box a fresh focus gain, which onFocusChange
			// needs in order to reopen the content.
			searchView.clearFocus();

			contentLayout.setVisibility(View.GONE);

			adapter.clearHorizontalScrollableViews();

			update();
		}
	}

	/**
	 * Opens the search state and loads content for the checked tab. With no tab checked, checking
	 * the tags tab fires the radio listener, which loads the tags content; the people tab is
	 * loaded directly here with the current query.
	 */
	private void showContent()
	{
		if (!isSearching)
		{
			isSearching = true;

			contentLayout.setVisibility(View.VISIBLE);

			int checkedId = radioGroup.getCheckedRadioButtonId();
			if (checkedId == -1)
			{
				radioGroup.check(R.id.tab_tags);
			}
			else if (checkedId == R.id.tab_people)
			{
				String query = searchView.getQuery().toString();

				if (query.isEmpty())
				{
					adapter.setScreenType(2);
					loadRecentUsers();
				}
				else
				{
					adapter.setScreenType(3);
					searchUsers(query);
				}
			}

			update();
		}
	}

	/**
	 * Shows a plain title and hides the search box; a null title hides the title view too, leaving
	 * the center empty.
	 */
	public void setTitle(String title)
	{
		searchView.setVisibility(View.GONE);

		if (title != null)
		{
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFocusChange(View view, boolean isFocused)
	{
		DebugUtil.log("search bar focus: " + searchView.hasFocus());

		// Only gaining focus opens the content; losing it leaves the search open until Done or a
		// fragment change closes it.
		if (isFocused)
		{
			showContent();
		}
	}

	@Override
	public void onNotificationCountChange()
	{
		updateNotificationCountText();
	}

	/**
	 * Shows the unread badge only on the plain menu button: it stays hidden before the first info,
	 * when info sets a left image, with a back stack, when the left button is not visible, or when
	 * the count is zero or less. Counts above 99 are capped, so 7 shows "7" and 150 shows "99+".
	 */
	private void updateNotificationCountText()
	{
		NotificationManager manager = NotificationManager.getInstance();

		if (info == null || info.getLeftButtonImage() != 0 || activity.hasBack()
			|| leftButton.getVisibility() != View.VISIBLE || manager.getCount() <= 0)
		{
			notificationCount.setVisibility(View.GONE);
		}
		else
		{
			// With live events the text is still updated, but the view keeps the hidden state set
			// by the live icon branch.
			if (liveEventsCount <= 0)
			{
				notificationCount.setVisibility(View.VISIBLE);
			}

			String countText = "";

			if (manager.getCount() > 99)
			{
				countText = "99+";
			}
			else
			{
				countText = manager.getCount() + "";
			}

			notificationCount.setText(countText);
		}
	}

	/**
	 * Builds the overlay once: a full-size translucent backdrop and a 320 by 210 dp image, both
	 * clicking back into this view. The bar is stretched to MATCH_PARENT so the backdrop can cover
	 * the screen, and both views are registered as horizontal scroll views with the activity.
	 */
	private void createCoachmarks()
	{
		if (coachmarkOverlay == null)
		{
			getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

			coachmarkBackground = new View(MainActivity.getInstance());
			coachmarkBackground.setBackgroundColor(0x99313131);
			coachmarkBackground.setOnClickListener(this);
			coachmarkBackground.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			addView(coachmarkBackground);

			coachmarkOverlay = new ImageView(MainActivity.getInstance());
			coachmarkOverlay.setOnClickListener(this);
			coachmarkOverlay.setTag("profile");

			LayoutParams params = new LayoutParams(ScreenUtil.dotsToPixels(320), ScreenUtil.dotsToPixels(210));

			coachmarkOverlay.setLayoutParams(params);
			coachmarkOverlay.setScaleType(ImageView.ScaleType.MATRIX);

			addView(coachmarkOverlay);

			MainActivity.getInstance().addHorizontalScrollView(coachmarkBackground);
			MainActivity.getInstance().addHorizontalScrollView(coachmarkOverlay);
		}
	}

	/**
	 * Reverses createCoachmarks and resets the bar height to HEIGHT in pixels; nulling the fields
	 * lets a later createCoachmarks build the overlay again.
	 */
	private void destroyCoachmarks()
	{
		if (coachmarkOverlay != null)
		{
			getLayoutParams().height = ScreenUtil.dotsToPixels(NavigationBar.HEIGHT);

			MainActivity.getInstance().removeHorizontalScrollView(coachmarkBackground);
			MainActivity.getInstance().removeHorizontalScrollView(coachmarkOverlay);

			removeView(coachmarkBackground);
			removeView(coachmarkOverlay);

			coachmarkOverlay = null;
			coachmarkBackground = null;
		}
	}

	/**
	 * Starts the profile step unless it was already viewed; setting the tag here matters when an
	 * overlay already exists, since createCoachmarks then does nothing and the tag could hold a
	 * later step.
	 */
	private void checkProfileCoachmarks()
	{
		if (!AppSettings.getInstance().coachmarksProfileViewed)
		{
			createCoachmarks();

			coachmarkOverlay.setTag("profile");
			updateCoachmarks();
		}
	}

	/**
	 * Advances a small state machine kept in the overlay's tag: "profile" shows the image and
	 * moves to "profile-remove"; "profile-remove" removes the overlay, saves
	 * coachmarksProfileViewed and opens the edit menu on the user's own profile; "remove" removes
	 * it and saves coachmarksViewed. Any other tag does nothing.
	 */
	private void updateCoachmarks()
	{
		if (coachmarkOverlay == null)
		{
			return;
		}

		String tag = (String) coachmarkOverlay.getTag();

		LayoutParams params = (LayoutParams) coachmarkOverlay.getLayoutParams();

		if ("remove".equals(tag))
		{
			destroyCoachmarks();
			AppSettings.getInstance().coachmarksViewed = true;
			AppSettings.getInstance().saveSettings();
		}
		else if ("profile".equals(tag))
		{
			coachmarkOverlay.setImageResource(R.drawable.profile_coach_mark);

			// Positions are relative to the screen: with getHalfWidth at 540 and dotsToPixels(140)
			// at 420, the left margin is 120 pixels; the top margin counts back 338 dp from the
			// screen height.
			params.leftMargin = ScreenUtil.getHalfWidth() - ScreenUtil.dotsToPixels(140);
			params.topMargin = ScreenUtil.getHeight() - ScreenUtil.dotsToPixels(338);

			coachmarkOverlay.setTag("profile-remove");
			coachmarkOverlay.requestLayout();
		}
		else if ("profile-remove".equals(tag))
		{
			destroyCoachmarks();

			AppSettings.getInstance().coachmarksProfileViewed = true;
			AppSettings.getInstance().saveSettings();

			// The profile fragment is found by its "profile" tag; the edit menu opens only when it
			// exists, shows the user's own profile and has a cover view.
			ProfileFragment profileFragment = (ProfileFragment) MainActivity.getInstance().getFragmentManager().findFragmentByTag("profile");
			if (profileFragment != null && profileFragment.isOwnProfile())
			{
				if (profileFragment.profileCoverView != null)
				{
					profileFragment.profileCoverView.showEditMenu();
				}
			}
		}
	}

	/**
	 * Created once and reused; the user cannot cancel it, so it stays until hideWaitingDialog
	 * runs.
	 */
	private void showWaitingDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage("Waiting...");
			progressDialog.setCancelable(false);
		}

		progressDialog.show();
	}

	private void hideWaitingDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Stores the live event count and, when the bar is in its plain menu state, swaps the menu
	 * icon at once. While searching, or when the left button shows text, an image or the back
	 * arrow, only the stored count changes and the next update applies it.
	 */
	public void onEventsStatusChanged(int liveEventsCount)
	{
		this.liveEventsCount = liveEventsCount;

		if (isSearching)
		{
			return;
		}

		String leftButtonText = info.getLeftButtonText();
		int leftButtonImage = info.getLeftButtonImage();

		if (leftButtonText != null || leftButtonImage > 0 || activity.hasBack())
		{
			return;
		}

		if (liveEventsCount > 0)
		{
			leftButton.setCompoundDrawablesWithIntrinsicBounds(R
				.drawable.head_menu_icon_live, 0, 0, 0);
			notificationCount.setVisibility(View.GONE);
		}
		else
		{
			leftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_menu_icon, 0, 0, 0);
			updateNotificationCountText();
		}
	}
}
