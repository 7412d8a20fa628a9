/*
 * Shows the signed-in user's crew lists (my crew, added me, blocked) and two ways to add crew
 * (suggested tags and social friends) in one RecyclerView, attaching the adapter that matches the
 * checked radio button. Data comes from CrewManager and the web service as Rx observables.
 * One-shot refresh calls replace an adapter's items, while the monitor streams subscribed once in
 * init append later pages requested through loadMore. Every subscription goes into
 * compositeSubscription, which lives from onCreateView to onDestroyView. A single shared
 * ProgressDialog covers each request. After follow, unfollow or unblock, refreshPeopleList
 * re-marks the visible rows and refreshUserProfile reloads the counts and the checked list.
 */
package com.pellevik.android.profile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.OnLoadMoreListener;
import com.pellevik.android.common.WrapContentLinearLayoutManager;
import com.pellevik.android.find.SuggestedUsersFragment;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.profile.crew.SuggestionsAdapter;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.model.AllegianceTag;
import com.pellevik.android.webservice.model.CrewsList;
import com.pellevik.android.webservice.model.UserResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.AppSettingsDialog;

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
 * The same listener serves both radioGroup and addCrewRadioGroup, so onCheckedChanged receives ids
 * from either group. The fragment also handles row actions from every CrewAdapter and tag picks
 * from the SuggestionsAdapter.
 */
public class ProfileCrewFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        CrewAdapter.OnCrewOperationsListener, SuggestionsAdapter.OnSuggestionSelectedListener {

    private static final int PASS_CONTACT_ACTION = 1;
    /**
     * Preference key that getPassPermissionContact reads and setPassPermissionContact writes.
     */
    private static final String KEY_PASS_PERMISSION_CONTACT = "pass_permission_contact";
    private static final int REQUEST_PERMISSION_READ_CONTACTS = 256;
    /**
     * Default that getPassPermissionContact returns when the key has never been written.
     */
    private static final int REJECT_CONTACT_ACTION = 0;
    private RecyclerView recyclerView;
    private RadioGroup radioGroup;
    /**
     * Each list has its own adapter and keeps its items while another adapter is attached, so
     * switching radios shows the old rows until a refresh replaces them.
     */
    private CrewAdapter addedMeAdapter;
    private CrewAdapter blockedCrewAdapter;
    private CrewAdapter myCrewAdapter;
    private RadioButton myCrewRadio;
    private RadioButton addedMeRadio;
    private RadioButton addMyCrewRadio;
    private RadioButton blockedListRadio;
    private RadioButton inviteRadio;
    private RadioButton suggestionsRadio;
    private RadioButton facebookRadio;
    private RadioGroup addCrewRadioGroup;
    private SuggestionsAdapter suggestionsAdapter;
    private CrewAdapter facebookAdapter;
    private TextView facebookLabel;
    /**
     * Holds every Rx subscription made here. It is replaced in onCreateView and unsubscribed in
     * onDestroyView, so result callbacks stop reaching views that no longer exist.
     */
    private CompositeSubscription compositeSubscription;
    private View searchLayout;
    /**
     * Created lazily on first use and then reused. Each request shows it, and its handlers, onStop
     * and onDestroyView dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * One listener shared by the three paged CrewAdapters. loadMore decides which list to page
     * from the radio that is currently checked.
     */
    private OnLoadMoreListener onLoadMoreListener;
    private AppSettingsDialog settingsDialog;

    /**
     * Takes no arguments and sets none; all state is built once the view exists.
     */
    public static ProfileCrewFragment newInstance() {
        ProfileCrewFragment fragment = new ProfileCrewFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In RxJava 1 an unsubscribed CompositeSubscription immediately unsubscribes anything
        // added to it later. A recreated view therefore needs a fresh composite; the old one is
        // closed first so its streams stop.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
        compositeSubscription = new CompositeSubscription();
        return inflater.inflate(R.layout.fragment_profile_crew, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.crew_recycler);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        radioGroup = (RadioGroup) view.findViewById(R.id.crew_radio_group);
        // The listener is registered before init checks myCrewRadio, so that check can go through
        // onCheckedChanged.
        radioGroup.setOnCheckedChangeListener(this);
        myCrewRadio = (RadioButton) view.findViewById(R.id.my_crew);
        addedMeRadio = (RadioButton) view.findViewById(R.id.added_me);
        addMyCrewRadio = (RadioButton) view.findViewById(R.id.add_my_crew);
        blockedListRadio = (RadioButton) view.findViewById(R.id.blocked_list);
        addCrewRadioGroup = (RadioGroup) view.findViewById(R.id.add_my_crew_radio_group);
        addCrewRadioGroup.setOnCheckedChangeListener(this);
        suggestionsRadio = (RadioButton) view.findViewById(R.id.suggestions);
        facebookRadio = (RadioButton) view.findViewById(R.id.facebook);
        // This listener reads facebookLabel, which is looked up only below. That ordering works
        // because no check change happens until init runs.
        facebookRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    facebookLabel.setVisibility(View.VISIBLE);
                } else {
                    facebookLabel.setVisibility(View.GONE);
                }
            }
        });
        searchLayout = view.findViewById(R.id.search_layout);
        facebookLabel = (TextView) view.findViewById(R.id.facebook_label);

        // init has to run after every view is found, because it checks a radio, binds adapters to
        // recyclerView and sets the radio titles.
        init();
    }

    private void init() {
        onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                DebugUtil.log(">>>>>>>>>>>>>>>>>>>>>>>>>>> loadMore");
                loadMore();
            }
        };

        // second argument selects the list type: my crew, added me, blocked, facebook
        myCrewAdapter = new CrewAdapter(getActivity(), 0);
        // The monitor subscription is made once here and stays for the life of the view. Every
        // later page requested through loadMore arrives through it, not through refreshMyCrew.
        myCrewAdapter.setOnCrewOperationsListener(this);
        myCrewAdapter.setOnLoadMoreListener(onLoadMoreListener, recyclerView);
        monitorMyCrews();

        // Same wiring for the followers list, whose monitor also marks each row's follow and block
        // state.
        addedMeAdapter = new CrewAdapter(getActivity(), 1);
        addedMeAdapter.setOnCrewOperationsListener(this);
        addedMeAdapter.setOnLoadMoreListener(onLoadMoreListener, recyclerView);
        monitorAddedMeCrews();

        blockedCrewAdapter = new CrewAdapter(getActivity(), 2);
        blockedCrewAdapter.setOnCrewOperationsListener(this);
        blockedCrewAdapter.setOnLoadMoreListener(onLoadMoreListener, recyclerView);
        monitorBlockingCrews();

        suggestionsAdapter = new SuggestionsAdapter(getActivity());
        suggestionsAdapter.setOnSuggestionSelectedListener(this);

        // No load-more listener is set here, because social friends arrive as one complete list
        // with a null next page.
        facebookAdapter = new CrewAdapter(getActivity(), 3);
        facebookAdapter.setOnCrewOperationsListener(this);

        // When this changes the checked id, onCheckedChanged runs for R.id.my_crew. That hides the
        // add-crew group, starts refreshMyCrew and attaches myCrewAdapter.
        radioGroup.check(myCrewRadio.getId());

        // The titles are first set from the counts already held on currentUser. refreshUserProfile
        // fetches fresh counts and then reloads the checked list.
        updateRadioButtons();
        refreshUserProfile();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }

        // A dialog still showing would otherwise outlive the view it belongs to.
        hideWaitingDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests keep running after onStop. Their handlers may call hideWaitingDialog again,
        // which does nothing once the dialog is gone.
        hideWaitingDialog();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.add_my_crew:
                showAddCrewRadioGroup();
                break;

            case R.id.suggestions:
                recyclerView.setAdapter(suggestionsAdapter);
                refreshSuggestedTags();
                break;

            case R.id.facebook:
                recyclerView.setAdapter(facebookAdapter);
                refreshFacebookFriends();
                break;
            case R.id.my_crew:
                hideAddCrewRadioGroup();
                refreshMyCrew();
                recyclerView.setAdapter(myCrewAdapter);
                break;

            case R.id.added_me:
                hideAddCrewRadioGroup();
                refreshAddedMe();
                recyclerView.setAdapter(addedMeAdapter);
                break;

            case R.id.blocked_list:
                refreshBlockedList();
                hideAddCrewRadioGroup();
                recyclerView.setAdapter(blockedCrewAdapter);
                break;
            default:
                break;
        }
    }

    /**
     * Only asks CrewManager for the next page. The page comes back through the matching monitor
     * subscription from init, which appends it and hides the dialog. Other checked ids request
     * nothing.
     */
    private void loadMore() {
        showWaitingDialog();
        int checkedRadio = radioGroup.getCheckedRadioButtonId();
        switch (checkedRadio) {
            case R.id.my_crew:
                CrewManager.getInstance().loadMoreFollowingCrews();
                break;
            case R.id.added_me:
                CrewManager.getInstance().loadMoreFollowers();
                break;
            case R.id.blocked_list:
                CrewManager.getInstance().loadMoreBlockingCrews();
                break;
            default:
                break;
        }
    }

    private void hideAddCrewRadioGroup() {
        addCrewRadioGroup.setVisibility(View.GONE);
    }

    /**
     * Returns -1 when nothing is checked yet. The default branch then checks suggestions, which
     * fires onCheckedChanged(R.id.suggestions) through the shared listener, and that attaches and
     * loads the suggestions. A sub-choice that is already checked is simply reloaded.
     */
    private void showAddCrewRadioGroup() {
        addCrewRadioGroup.setVisibility(View.VISIBLE);
        int checkedRadio = addCrewRadioGroup.getCheckedRadioButtonId();
        switch (checkedRadio) {
            case R.id.suggestions:
                recyclerView.setAdapter(suggestionsAdapter);
                refreshSuggestedTags();
                break;
            case R.id.facebook:
                recyclerView.setAdapter(facebookAdapter);
                refreshFacebookFriends();
                break;
            default:
                addCrewRadioGroup.check(R.id.suggestions);
                break;
        }
    }

    private void refreshMyCrew() {
        // swapItems replaces the whole list and stores nextPage, which the adapter uses for later
        // load-more calls. On error only a log entry is made, and the previous rows stay.
        Subscription subscription = CrewManager.getInstance().getFollowingCrew()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        myCrewAdapter.swapItems(crewsList.crews, crewsList.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void monitorMyCrews() {
        // Receives only the pages requested by loadMore and appends them after the existing rows.
        Subscription subscription = CrewManager.getInstance().monitorMoreFollowingCrews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        hideWaitingDialog();
                        myCrewAdapter.appendItems(crewsList.crews, crewsList.nextPage);
                        // Runs on both the success path and the error path, so the adapter's
                        // loading state is cleared whether or not a page arrived.
                        myCrewAdapter.onMoreLoaded();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        myCrewAdapter.onMoreLoaded();
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void refreshAddedMe() {
        // Follow and block flags are not trusted from the follower payload; they are recomputed
        // from CrewManager's id sets before the list is shown.
        Subscription subscription = CrewManager.getInstance().getFollowers()
                .compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> crewsListObservable) {
                        // Observable.combineLatest joins each emission of any source with the
                        // latest of the others, once all have emitted. The cached and the refreshed
                        // follower list are each joined with the latest following and blocking ids.
                        return Observable.combineLatest(crewsListObservable,
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        return new HashSet<>();
                                    }
                                }),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        return new HashSet<>();
                                    }
                                }),
                                new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                                    @Override
                                    public CrewsList call(CrewsList followers, Set<String> myFollowingIds, Set<String> blockingIds) {
                                        // Following wins over blocking, and the Crew objects are
                                        // changed in place. Example: following {a}, blocking {a,
                                        // b}, followers a, b, c gives a followed, b blocked, c
                                        // neither.
                                        for (Crew follower : followers.crews) {
                                            if (myFollowingIds.contains(follower.id)) {
                                                follower.followed = true;
                                                follower.blocked = false;
                                            } else if (blockingIds.contains(follower.id)) {
                                                follower.followed = false;
                                                follower.blocked = true;
                                            } else {
                                                follower.followed = false;
                                                follower.blocked = false;
                                            }

                                        }
                                        return followers;
                                    }
                                }
                        );
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        addedMeAdapter.swapItems(crewsList.crews, crewsList.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void monitorAddedMeCrews() {
        // Marks each appended page the same way refreshAddedMe marks the first one.
        Subscription subscription = CrewManager.getInstance().monitorMoreFollowers()
                .compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> crewsListObservable) {
                        // Unlike combineLatest, only a new page produces output; the id streams
                        // just supply their latest values. Under RxJava 1 rules, a page that
                        // arrives before both id streams have emitted is dropped.
                        return crewsListObservable.withLatestFrom(
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        return new HashSet<>();
                                    }
                                }),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        return new HashSet<>();
                                    }
                                }),
                                new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                                    @Override
                                    public CrewsList call(CrewsList followers, Set<String> myFollowingIds, Set<String> blockingIds) {
                                        for (Crew follower : followers.crews) {
                                            if (myFollowingIds.contains(follower.id)) {
                                                follower.followed = true;
                                                follower.blocked = false;
                                            } else if (blockingIds.contains(follower.id)) {
                                                follower.followed = false;
                                                follower.blocked = true;
                                            } else {
                                                follower.followed = false;
                                                follower.blocked = false;
                                            }
                                        }
                                        return followers;
                                    }
                                }
                        );
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        hideWaitingDialog();
                        addedMeAdapter.appendItems(crewsList.crews, crewsList.nextPage);
                        addedMeAdapter.onMoreLoaded();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        addedMeAdapter.onMoreLoaded();
                        DebugUtil.logError(throwable);
                        hideWaitingDialog();
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void refreshBlockedList() {
        // Unlike the other two lists, this refresh shows the waiting dialog, and both handlers
        // dismiss it. Blocked rows are shown as received, without re-marking.
        showWaitingDialog();
        Subscription subscription = CrewManager.getInstance().getBlockingCrews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        hideWaitingDialog();
                        blockedCrewAdapter.swapItems(crewsList.crews, crewsList.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void monitorBlockingCrews() {
        // Appends blocked-list pages requested by loadMore and clears the adapter's loading state
        // on either outcome.
        Subscription subscription = CrewManager.getInstance().monitorMoreBlockingCrews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList crewsList) {
                        hideWaitingDialog();
                        blockedCrewAdapter.appendItems(crewsList.crews, crewsList.nextPage);
                        blockedCrewAdapter.onMoreLoaded();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        blockedCrewAdapter.onMoreLoaded();
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void refreshSuggestedTags() {
        // The tags returned for the current user replace the suggestions list; on error the old
        // tags stay.
        showWaitingDialog();
        Subscription subscription = AppSettings.getInstance().currentUser.loadAllegiances(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<AllegianceTag>>() {
                    @Override
                    public void call(List<AllegianceTag> allegianceTags) {
                        hideWaitingDialog();
                        suggestionsAdapter.swapItems(allegianceTags);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        hideWaitingDialog();
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void refreshFacebookFriends() {
        showWaitingDialog();
        // The full request URL is built from the default endpoint plus this path.
        String url = WebService.getDefaultEndpoint("/v1/options/socialfriends");
        Subscription subscription = UserOperations.getInstance().api().getSocialFriends(url)
                .filter(new Func1<ApiResponse<List<UserResponse>>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<List<UserResponse>> listApiResponse) {
                        // A null response or null data emits nothing. toList then still emits an
                        // empty list, so the adapter is cleared and the label reads "You have 0
                        // friends on Pellevik".
                        return listApiResponse != null && listApiResponse.data != null;
                    }
                })
                .flatMap(new Func1<ApiResponse<List<UserResponse>>, Observable<UserResponse>>() {
                    @Override
                    public Observable<UserResponse> call(ApiResponse<List<UserResponse>> listApiResponse) {
                        return Observable.from(listApiResponse.data);
                    }
                })
                .filter(new Func1<UserResponse, Boolean>() {
                    @Override
                    public Boolean call(UserResponse userResponse) {
                        return userResponse != null;
                    }
                })
                .map(new Func1<UserResponse, Crew>() {
                    @Override
                    public Crew call(UserResponse userResponse) {
                        return Crew.convertFrom(userResponse);
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Crew>>() {
                    @Override
                    public void call(List<Crew> listApiResponse) {
                        hideWaitingDialog();
                        // The next page is null because this list is not paged.
                        facebookAdapter.swapItems(listApiResponse, null);
                        int friendCount = listApiResponse.size();
                        // The plural "s" is dropped only for exactly one: 1 gives "You have 1
                        // friend on Pellevik", while 0 or 3 gives "friends".
                        facebookLabel.setText(String.format("You have %d friend%s on Pellevik", friendCount, friendCount != 1 ? "s" : ""));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        hideWaitingDialog();
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Both outcomes reload the checked list. Only success rewrites the radio titles, so a failed
     * fetch keeps the previous counts.
     */
    private void refreshUserProfile() {
        showWaitingDialog();
        WebService.requestUserProfile(AppSettings.getInstance().currentUser, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject coreObject) {
                hideWaitingDialog();
                updateRadioButtons();
                refreshList();
            }

            @Override
            public void onFail(CoreObject coreObject, boolean isComeFromCache) {
                hideWaitingDialog();
                refreshList();
            }
        });
    }

    /**
     * Only the three main lists are reloaded. With add_my_crew or a sub-option checked, nothing
     * happens here.
     */
    private void refreshList() {
        int checkedRadio = radioGroup.getCheckedRadioButtonId();
        switch (checkedRadio) {
            case R.id.my_crew:
                refreshMyCrew();
                break;
            case R.id.added_me:
                refreshAddedMe();
                break;
            case R.id.blocked_list:
                refreshBlockedList();
                break;
        }

    }

    /**
     * Each resource string is used as a format pattern that takes one integer count. The blocked
     * and add-crew radios keep their layout text.
     */
    private void updateRadioButtons() {

        Resources resources = getResources();
        int followingCount = AppSettings.getInstance().currentUser.followedCount;
        int followersCount = AppSettings.getInstance().currentUser.followersCount;
        String myCrewTitle = String.format(resources.getString(R.string.profile_my_crew_count), followingCount);
        myCrewRadio.setText(myCrewTitle);

        String addedMeTitle = String.format(resources.getString(R.string.profile_added_me_count), followersCount);
        addedMeRadio.setText(addedMeTitle);

    }

    /**
     * The interface requires this callback; this screen has no self row to remove.
     */
    @Override
    public void onRemoveSelf(View view) {
        // no action
    }

    /**
     * The preference file is named after this class and is private to the app. The key falls back
     * to REJECT_CONTACT_ACTION when it is unset.
     */
    private int getPassPermissionContact() {
        return MainApplication.getAppComponent()
                .context()
                .getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE)
                .getInt(KEY_PASS_PERMISSION_CONTACT, REJECT_CONTACT_ACTION);
    }

    private void setPassPermissionContact(int value) {
        SharedPreferences.Editor editor = MainApplication.getAppComponent()
                .context()
                .getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE)
                .edit();
        editor.putInt(KEY_PASS_PERMISSION_CONTACT, value);
        // commit writes synchronously on the calling thread and returns a success flag, which is
        // ignored here.
        editor.commit();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates to Fragment.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Runs after a successful follow, unfollow or unblock to re-mark the rows already shown,
     * without reloading them first.
     */
    private void refreshPeopleList() {
        int checkedRadio = radioGroup.getCheckedRadioButtonId();
        final CrewAdapter crewAdapter;
        switch (checkedRadio) {
            case R.id.my_crew:
                crewAdapter = myCrewAdapter;
                break;
            case R.id.added_me:
                crewAdapter = addedMeAdapter;
                break;
            case R.id.blocked_list:
                crewAdapter = blockedCrewAdapter;
                break;
            default:
                crewAdapter = null;
                break;
        }

        // With no main list checked, for example while add_my_crew is checked, there is no adapter
        // to re-mark, so only the dialog is closed.
        if (crewAdapter == null) {
            hideWaitingDialog();
            return;
        }

        Subscription subscription = Observable.just(crewAdapter.getCrewsList())
                .compose(new Observable.Transformer<List<Crew>, Object>() {
                    @Override
                    public Observable<Object> call(Observable<List<Crew>> listObservable) {
                        // just emits one list, so zip pairs it with the first value of each id set
                        // and emits once. The id streams fall back to empty sets on error, which
                        // leaves every row unmarked.
                        return Observable.zip(listObservable,
                                CrewManager.getInstance().getFollowingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        return new HashSet<>();
                                    }
                                }),
                                CrewManager.getInstance().getBlockingIds().onErrorReturn(new Func1<Throwable, Set<String>>() {
                                    @Override
                                    public Set<String> call(Throwable throwable) {
                                        return new HashSet<>();
                                    }
                                }),
                                new Func3<List<Crew>, Set<String>, Set<String>, Object>() {
                                    @Override
                                    public Object call(List<Crew> crews, Set<String> myFollowingIds, Set<String> blockingIds) {
                                        // Applies the same precedence as the followers list:
                                        // followed beats blocked, and anything in neither set is
                                        // cleared. The flags are set on the Crew objects from
                                        // getCrewsList.
                                        for (Crew crew : crews) {
                                            String id = crew.id;
                                            if (myFollowingIds.contains(id)) {
                                                crew.followed = true;
                                                crew.blocked = false;
                                            } else if (blockingIds.contains(id)) {
                                                crew.blocked = true;
                                                crew.followed = false;
                                            } else {
                                                crew.followed = false;
                                                crew.blocked = false;
                                            }
                                        }
                                        // The value is ignored downstream; only the flag changes
                                        // matter, and notifyDataSetChanged redraws them.
                                        return null;
                                    }
                                }
                        );
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        hideWaitingDialog();
                        crewAdapter.notifyDataSetChanged();
                        // Runs on both paths, so the radio counts and the checked list are
                        // refetched after every change, including when re-marking fails.
                        refreshUserProfile();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        DebugUtil.logError(throwable);
                        refreshUserProfile();
                    }
                });

        compositeSubscription.add(subscription);
    }

    @Override
    public void onFollowCrew(String crewId) {
        showWaitingDialog();
        // The follow call completes without a value, so success only triggers refreshPeopleList,
        // which dismisses the dialog itself.
        Subscription subscription = CrewManager.getInstance().followCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        refreshPeopleList();
                        DebugUtil.log("follow user successfully");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        DebugUtil.logError(throwable);
                        // A BLOCKED_USER error code gets its own alert. Any other failure is only
                        // logged once the dialog is closed.
                        if(throwable instanceof ApiException && "BLOCKED_USER"
                                .equals(((ApiException)throwable).getErrCode())){
                            AlertUtil.showBlocked();
                        }
                    }
                });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onUnfollowCrew(String crewId) {
        showWaitingDialog();
        // Same flow as onFollowCrew, with no special error code.
        Subscription subscription = CrewManager.getInstance().unfollowCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        refreshPeopleList();
                        DebugUtil.log("unfollow user successfully");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onUnblockCrew(final String id) {
        Resources resources = getResources();
        String title = resources.getString(R.string.unblock_title);
        String accept = resources.getString(R.string.unblock);
        String cancel = resources.getString(R.string.cancel);

        AlertUtil.show(title,
                resources.getString(R.string.unblock_message),
                accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        unblock(id);
                        dialogInterface.dismiss();
                    }
                },
                cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    private void unblock(String crewId) {
        showWaitingDialog();
        Subscription subscription = CrewManager.getInstance().unblockCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        refreshPeopleList();
                        DebugUtil.log("unblock user successfully");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the checked list is fetched again from the server, so the
                        // rows match the server state rather than what was shown before.
                        refreshList();
                        hideWaitingDialog();
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }

    private void showWaitingDialog() {
        // A single dialog is reused across requests. Because it is not cancelable, back cannot
        // dismiss it while a request runs. It needs getActivity, so the fragment must be attached
        // the first time this runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Waiting...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideWaitingDialog() {
        // The checks make repeated calls, or calls before any dialog exists, do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuggestedTagSelected(AllegianceTag allegianceTag) {
        // Opening the users for the picked tag is left to SuggestedUsersFragment.
        SuggestedUsersFragment.show(allegianceTag);
    }

}
