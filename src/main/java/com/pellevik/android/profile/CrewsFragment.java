/*
 * Shows a paged list of the users that the user given by userId follows, fetched from that user's
 * "followed" endpoint. Each entry is marked as followed or blocked by the current user, and rows
 * can follow or unfollow. onCreateView reads userId and creates the subscription container,
 * onViewCreated wires the adapter and loads the first page, and scrolling calls loadMore with the
 * page path remembered in nextUrl. A follow or unfollow reloads from the first page. Every request
 * is added to compositeSubscription, which onDestroyView unsubscribes, and each request shows the
 * shared blocking progress dialog until its result or error arrives.
 */
package com.pellevik.android.profile;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.OnLoadMoreListener;
import com.pellevik.android.common.WrapContentLinearLayoutManager;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.profile.crew.CrewAdapter;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.CrewResponse;
import com.pellevik.android.webservice.model.CrewsList;
import com.pellevik.android.webservice.model.UserResponse;

import java.util.HashSet;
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

public class CrewsFragment extends Fragment implements CrewAdapter.OnCrewOperationsListener, NavigationBarInfo.Provider {

    /**
     * Holds every in-flight request so they can all be cancelled together in onDestroyView. It is
     * recreated in onCreateView because an unsubscribed CompositeSubscription immediately
     * unsubscribes anything added to it later.
     */
    private CompositeSubscription compositeSubscription;
    private RecyclerView recyclerView;
    private CrewAdapter crewsAdapter;
    /**
     * Path of the next page as returned by the last response; null means there is no further page,
     * and loadMore then does nothing. Each refresh overwrites it with the first page's value.
     */
    private String nextUrl;

    /**
     * Created lazily by showWaitingDialog and then reused for every request.
     */
    private ProgressDialog progressDialog;

    private String userId;

    /**
     * Passes userId through the fragment arguments, so onCreateView reads it again, including when
     * the system recreates the fragment from its saved arguments.
     */
    public static CrewsFragment newInstance(String userId) {
        CrewsFragment fragment = new CrewsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        compositeSubscription = new CompositeSubscription();

        // Without arguments userId stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("userId");
        }

        return inflater.inflate(R.layout.fragment_profile_others_crew, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.crew_recycler);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        crewsAdapter = new CrewAdapter(this.getActivity(), 4);
        crewsAdapter.setOnCrewOperationsListener(this);
        recyclerView.setAdapter(crewsAdapter);
        // Load-more callbacks fetch the page whose path is stored in nextUrl.
        crewsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        }, recyclerView);
        // The first page is requested as soon as the view exists; compositeSubscription already
        // exists because onCreateView runs before onViewCreated.
        refreshCrewsList();
    }

    /**
     * Fetches the next page, marks its entries with the current user's follow and block state, and
     * appends them to the adapter. It uses the same pipeline as refreshCrewsList, except for the
     * starting path and that results are appended rather than swapped in.
     */
    private void loadMore() {
        // Returns before showing the dialog when the last response had no next page.
        if (nextUrl == null) return;
        showWaitingDialog();

        String path = WebService.getDefaultEndpoint(nextUrl);
        Subscription subscription = UserOperations.getInstance()
                .api()
                .getCrewsList(path)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> response) {
                        // Never returns false. A missing response, data or followed list is thrown
                        // as an ApiException so that it reaches the error callback, which hides
                        // the dialog; a false would complete the stream with no item and leave the
                        // dialog shown.
                        if (response == null || response.data == null || response.data.followed() == null)
                            throw new ApiException("error response");
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> response) {
                        CrewResponse crewResponse = response.data;
                        CrewsList list = new CrewsList();
                        // Remembers the next page path both in nextUrl, for the following
                        // loadMore, and in the list handed to the adapter.
                        nextUrl = list.nextPage = crewResponse.nextPagePath();
                        for (UserResponse user : crewResponse.followed()) {
                            list.crews.add(Crew.convertFrom(user));
                        }
                        return list;
                    }
                })
                .compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> crewsListObservable) {
                        // Combines the page with the current user's following and blocking id
                        // sets. A lookup that fails yields an empty set, so the page is still
                        // shown with entries left unmarked rather than dropped.
                        return Observable.zip(
                                crewsListObservable,
                                CrewManager.getInstance()
                                        .getFollowingIds()
                                        .onErrorReturn(new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<>();
                                            }
                                        }),
                                CrewManager.getInstance()
                                        .getBlockingIds()
                                        .onErrorReturn(new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<>();
                                            }
                                        }),
                                new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                                    @Override
                                    public CrewsList call(CrewsList crewsList, Set<String> followingIds, Set<String> blockingIds) {
                                        for (Crew model : crewsList.crews) {
                                            // Following takes precedence: an id present in both
                                            // sets ends up followed=true, blocked=false. An id in
                                            // neither set has both flags cleared, replacing
                                            // whatever convertFrom set.
                                            if (followingIds.contains(model.id)) {
                                                model.followed = true;
                                                model.blocked = false;
                                            } else if (blockingIds.contains(model.id)) {
                                                model.followed = false;
                                                model.blocked = true;
                                            } else {
                                                model.followed = false;
                                                model.blocked = false;
                                            }
                                        }
                                        return crewsList;
                                    }
                                }
                        );
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList models) {
                        hideWaitingDialog();
                        // Adds the new rows after the existing ones, along with the new next page
                        // path.
                        crewsAdapter.appendItems(models.crews, models.nextPage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        // Errors are only logged; the list keeps its current rows.
                        DebugUtil.logError(throwable);
                    }
                });
        compositeSubscription.add(subscription);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels all pending requests so no callback touches the adapter or dialog after the view
        // is gone. The dialog is hidden here because the cancelled callbacks will no longer hide
        // it.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
        hideWaitingDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the dialog is hidden on pause; the request keeps running and its callback still
        // updates the list.
        hideWaitingDialog();
    }

    /**
     * Loads the first page for userId and replaces all rows with it, resetting nextUrl to that
     * page's next path. Used on first display and after every follow or unfollow.
     */
    private void refreshCrewsList() {
        showWaitingDialog();

        // Both first-page and next-page paths go through WebService.getDefaultEndpoint before the
        // request.
        String path = WebService.getDefaultEndpoint("/v1/user/" + userId + "/followed");
        Subscription subscription = UserOperations.getInstance()
                .api()
                .getCrewsList(path)
                .filter(new Func1<ApiResponse<CrewResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<CrewResponse> response) {
                        // Same check as in loadMore: a missing response, data or followed list
                        // becomes an error rather than an empty list.
                        if (response == null || response.data == null || response.data.followed() == null)
                            throw new ApiException("error response");
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<CrewResponse>, CrewsList>() {
                    @Override
                    public CrewsList call(ApiResponse<CrewResponse> response) {
                        CrewResponse crewResponse = response.data;
                        CrewsList list = new CrewsList();
                        nextUrl = list.nextPage = crewResponse.nextPagePath();
                        for (UserResponse user : crewResponse.followed()) {
                            list.crews.add(Crew.convertFrom(user));
                        }
                        return list;
                    }
                })
                .compose(new Observable.Transformer<CrewsList, CrewsList>() {
                    @Override
                    public Observable<CrewsList> call(Observable<CrewsList> crewsListObservable) {
                        return Observable.zip(
                                crewsListObservable,
                                CrewManager.getInstance()
                                        .getFollowingIds()
                                        .onErrorReturn(new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<>();
                                            }
                                        }),
                                CrewManager.getInstance()
                                        .getBlockingIds()
                                        .onErrorReturn(new Func1<Throwable, Set<String>>() {
                                            @Override
                                            public Set<String> call(Throwable throwable) {
                                                return new HashSet<>();
                                            }
                                        }),
                                new Func3<CrewsList, Set<String>, Set<String>, CrewsList>() {
                                    @Override
                                    public CrewsList call(CrewsList crewsList, Set<String> followingIds, Set<String> blockingIds) {
                                        for (Crew model : crewsList.crews) {
                                            if (followingIds.contains(model.id)) {
                                                model.followed = true;
                                                model.blocked = false;
                                            } else if (blockingIds.contains(model.id)) {
                                                model.followed = false;
                                                model.blocked = true;
                                            } else {
                                                model.followed = false;
                                                model.blocked = false;
                                            }
                                        }
                                        return crewsList;
                                    }
                                }
                        );
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CrewsList>() {
                    @Override
                    public void call(CrewsList models) {
                        hideWaitingDialog();
                        // Replaces the rows rather than appending, so a reload after a follow
                        // change does not duplicate entries.
                        crewsAdapter.swapItems(models.crews, models.nextPage);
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


    /**
     * Not cancelable, so the user cannot dismiss it while a request is pending. One dialog is
     * shared by all requests, so the first request to finish hides it even if another is still
     * running.
     */
    private void showWaitingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.getActivity());
            progressDialog.setMessage("Waiting...");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

    }

    private void hideWaitingDialog() {
        // Does nothing when the dialog was never created or is already hidden, so every callback
        // can call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Asks CrewManager to follow the crew and, on completion, reloads the list from the first page
     * so the flags come from a fresh following set. There is no subscribeOn here, so
     * CrewManager.followCrew decides which thread the request starts on; callbacks run on the main
     * thread.
     */
    @Override
    public void onFollowCrew(String crewId) {
        showWaitingDialog();
        Subscription subscription = CrewManager.getInstance()
                .followCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                               @Override
                               public void call() {
                                   hideWaitingDialog();
                                   // refreshCrewsList shows the dialog again right after it was
                                   // hidden.
                                   refreshCrewsList();
                                   DebugUtil.log("follow user successfully");
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                hideWaitingDialog();
                                DebugUtil.logError(throwable);
                            }
                        });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onUnblockCrew(String crewId) {

    }

    /**
     * Mirrors onFollowCrew with unfollowCrew: on completion it reloads from the first page, and
     * errors are only logged.
     */
    @Override
    public void onUnfollowCrew(String crewId) {
        showWaitingDialog();
        Subscription subscription = CrewManager.getInstance()
                .unfollowCrew(crewId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                               @Override
                               public void call() {
                                   hideWaitingDialog();
                                   refreshCrewsList();
                                   DebugUtil.log("unfollow user successfully");
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                hideWaitingDialog();
                                DebugUtil.logError(throwable);
                            }
                        });
        compositeSubscription.add(subscription);
    }

    @Override
    public void onRemoveSelf(View v) {

    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // A new object is built on each call, always with the fixed title.
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "CREW";
            }
        };
    }

}
