/*
 * Lets a user who has just picked a first team choose more teams to follow during onboarding. When
 * the view is created, loadTeams reads the user's current allegiances and asks the server for
 * suggestions, either for several followed ids at once or for this fragment's own team id, and
 * stores them in suggestedTeams. Typing in the search box swaps the list for rows filtered from
 * the local tag database, and an empty query swaps the suggestions back in. The navigation bar's
 * Next button runs followTags, which sends the picked ids to the allegiances endpoint and then
 * calls OnboardingSuggestedUsersFragment.show. Every request goes into one CompositeSubscription
 * that onDestroyView clears.
 */
package com.pellevik.android.onboarding;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.AllegianceTag;
import com.pellevik.android.webservice.model.TagResponse;
import com.pellevik.android.webservice.model.TagsListResponse;
import com.pellevik.android.webservice.tags.TagDb;
import com.pellevik.android.webservice.teams.Team;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OnboardingAddMoreFragment extends Fragment implements NavigationBarInfo.Provider {
    public static final String TAG = OnboardingAddMoreFragment.class.getSimpleName();

    private static final String ARG_NAME = "arg_name";
    private static final String ARG_ID = "arg_id";

    /**
     * Last server suggestions, kept so that clearing the search query can show them again without
     * another request.
     */
    private final List<Team> suggestedTeams = new ArrayList<>();
    /**
     * Cleared in onDestroyView, which cancels the running requests. It stays usable, so a
     * recreated view can add new ones.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * The most recent search request, held so that a newer query or an empty query can cancel it
     * before its result arrives.
     */
    private Subscription searchSubscription;

    private TextView tipText;
    private TextView searchingLabel;
    private TextView suggestionsLabel;
    private ListView listView;
    private SearchView searchView;
    private OnboardingAddMoreAdapter adapter;
    private String firstTeamName;
    /**
     * Null until followTags has run; after that it holds the picked ids, and a recreated view
     * hands them to the adapter as its followed cache.
     */
    private List<Integer> selectedTagIds;
    private List<Team> selectedTeams;
    /**
     * Read from the arguments in onCreate; loadTeamsById uses it when the user follows at most one
     * team.
     */
    private int teamId;

    /**
     * The id and name go into the arguments bundle, which the framework keeps across recreation,
     * so onCreate can read them back.
     */
    public static OnboardingAddMoreFragment newInstance(int id, String name) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putInt(ARG_ID, id);
        OnboardingAddMoreFragment fragment = new OnboardingAddMoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            firstTeamName = args.getString(ARG_NAME);
            teamId = args.getInt(ARG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_add_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        searchView = (SearchView) view.findViewById(R.id.search_view);
        // Submit and text change follow the same rule: a non-empty query is lowercased and
        // searched, and an empty one restores the suggestions. Returning true marks the event as
        // handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query.length() > 0) {
                    String lowerCase = query.toLowerCase();
                    searchTeams(lowerCase);
                } else {
                    showSuggestedTeams();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 0) {
                    String lowerCase = newText.toLowerCase();
                    searchTeams(lowerCase);
                } else {
                    showSuggestedTeams();
                }
                return true;
            }
        });

        // Each label gets a typeface built from a font file in the app's assets.
        AssetManager asset = getActivity().getAssets();

        tipText = (TextView) view.findViewById(R.id.tip_team_picked);
        tipText.setTypeface(Typeface.createFromAsset(asset, "fonts/Forza-Light.otf"));

        searchingLabel = (TextView) view.findViewById(R.id.label_searching);
        searchingLabel.setTypeface(Typeface.createFromAsset(asset, "fonts/Forza-Book.otf"));

        suggestionsLabel = (TextView) view.findViewById(R.id.label_suggestions);
        suggestionsLabel.setTypeface(Typeface.createFromAsset(asset, "fonts/Forza-Book.otf"));

        listView = (ListView) view.findViewById(android.R.id.list);

        adapter = new OnboardingAddMoreAdapter(getActivity());
        adapter.setFollowedCache(selectedTagIds);
        listView.setAdapter(adapter);


        // renderTipText needs tipText, so it must come after the lookups above. loadTeams fills
        // the list through showSuggestedTeams, which needs the adapter and labels to exist
        // already.
        renderTipText();
        loadTeams();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeSubscription.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the name is saved, because teamId is read again from the arguments in onCreate.
        outState.putString(ARG_NAME, firstTeamName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            firstTeamName = savedInstanceState.getString(ARG_NAME);
            // This runs after onViewCreated, so tipText already exists and is re-rendered with the
            // restored name.
            renderTipText();
        }
    }

    private void renderTipText() {
        // A null name is formatted as the word null.
        tipText.setText(String.format("Since you are a fan of %s", firstTeamName));
    }

    private void loadTeams() {
        // Whichever suggestion request finishes hides this again, on success or on error.
        LoadingUtil.showLoading(getView());

        // loadAllegiances is subscribed on the io thread with no observeOn, so the follow-up
        // request below starts on that background thread. That request's own chain then moves its
        // results to the main thread.
        Subscription subscribe = AppSettings.getInstance().currentUser.loadAllegiances(null)
                .map(new Func1<List<AllegianceTag>, List<String>>() {
                    @Override
                    public List<String> call(List<AllegianceTag> allegianceTags) {
                        // The ids become strings so they can be comma-joined later; for example,
                        // tags 7 and 9 give ["7", "9"].
                        List<String> followedIds = new ArrayList<String>();
                        for (AllegianceTag tag : allegianceTags) {
                            followedIds.add(String.valueOf(tag.id));
                        }
                        return followedIds;
                    }
                })
                .filter(new Func1<List<String>, Boolean>() {
                    @Override
                    public Boolean call(List<String> strings) {
                        // An empty or missing list becomes an error, and the error handler answers
                        // it by falling back to loadTeamsById.
                        if (strings == null || strings.isEmpty()) {
                            throw new RuntimeException("empty followed ids");
                        }

                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> followedIds) {
                        // Two or more followed teams use the multi-id endpoint. Exactly one uses
                        // the single-id endpoint with this fragment's teamId, not the followed id.
                        if (followedIds.size() > 1) {
                            loadTeamsByIds(followedIds);
                        } else {
                            loadTeamsById();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        // A failure while reading allegiances still loads suggestions for the
                        // fragment's own team.
                        loadTeamsById();
                    }
                });

        compositeSubscription.add(subscribe);

        // Refreshes the tag data alongside the allegiance request. Its outcome is only logged and
        // does not hold up the list.
        Subscription cachedSubscription = AppSettings.getInstance().refreshTags()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        DebugUtil.log("refreshTags success");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError("refreshTags", throwable);
                    }
                });
        compositeSubscription.add(cachedSubscription);
    }

    private void loadTeamsById() {

        // Fetches suggestions for teamId. The tag list is split into single items, each is
        // converted to a Team, and toList gathers them back into one list in the same order. An
        // empty tag list yields an empty list.
        Subscription subscription = UserOperations.getInstance().api().getSuggestedTagsById(teamId)
                .filter(new Func1<ApiResponse<TagsListResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<TagsListResponse> response) {
                        // A null response, data or tag list becomes an error, so the error handler
                        // shows the no-connection alert instead of an empty list.
                        if (response == null || response.data == null || response.data.tags() == null) {
                            throw new RuntimeException("error response");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<TagsListResponse>, List<TagResponse>>() {
                    @Override
                    public List<TagResponse> call(ApiResponse<TagsListResponse> tagsListApiResponse) {
                        return tagsListApiResponse.data.tags();
                    }
                })
                .flatMap(new Func1<List<TagResponse>, Observable<TagResponse>>() {
                    @Override
                    public Observable<TagResponse> call(List<TagResponse> tagResponses) {
                        return Observable.from(tagResponses);
                    }
                })
                .map(new Func1<TagResponse, Team>() {
                    @Override
                    public Team call(TagResponse tagResponse) {
                        return TagResponse.convert(tagResponse);
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Team>>() {
                    @Override
                    public void call(List<Team> teams) {
                        // Clearing first makes the new response replace the old suggestions rather
                        // than extend them. showSuggestedTeams then also cancels any search in
                        // progress and resets the labels.
                        suggestedTeams.clear();
                        suggestedTeams.addAll(teams);
                        showSuggestedTeams();
                        LoadingUtil.hideLoading(getView());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        WebService.showNoWebAlert(true);
                        LoadingUtil.hideLoading(getView());
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void loadTeamsByIds(final List<String> followedIds) {

        // For example, ["7", "9"] becomes "7,9" for the query.
        String followedIdsStr = TextUtils.join(",", followedIds);
        // Same pipeline as loadTeamsById; only the endpoint and its comma-joined argument differ.
        Subscription subscription = UserOperations.getInstance().api().getSuggestedTagsByMultiTagId(followedIdsStr)
                .filter(new Func1<ApiResponse<TagsListResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<TagsListResponse> response) {
                        if (response == null || response.data == null || response.data.tags() == null) {
                            throw new RuntimeException("error response");
                        }
                        return true;
                    }
                })
                .map(new Func1<ApiResponse<TagsListResponse>, List<TagResponse>>() {
                    @Override
                    public List<TagResponse> call(ApiResponse<TagsListResponse> tagsListApiResponse) {
                        return tagsListApiResponse.data.tags();
                    }
                })
                .flatMap(new Func1<List<TagResponse>, Observable<TagResponse>>() {
                    @Override
                    public Observable<TagResponse> call(List<TagResponse> tagResponses) {
                        return Observable.from(tagResponses);
                    }
                })
                .map(new Func1<TagResponse, Team>() {
                    @Override
                    public Team call(TagResponse tagResponse) {
                        return TagResponse.convert(tagResponse);
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Team>>() {
                    @Override
                    public void call(List<Team> teams) {
                        suggestedTeams.clear();
                        suggestedTeams.addAll(teams);
                        showSuggestedTeams();
                        LoadingUtil.hideLoading(getView());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        WebService.showNoWebAlert(true);
                        LoadingUtil.hideLoading(getView());
                    }
                });

        compositeSubscription.add(subscription);
    }

    private void showSuggestedTeams() {
        // Removing it from the composite unsubscribes the pending search, so a late search result
        // cannot replace the suggestions shown next.
        if (searchSubscription != null) {
            compositeSubscription.remove(searchSubscription);
        }
        hideSearching();
        adapter.swapItems(suggestedTeams);
    }

    /**
     * newText arrives already lowercased from the query listener.
     */
    private void searchTeams(final String newText) {
        showSearching();
        // The database query sits inside concatMap so it runs when subscribed, on the io thread
        // from subscribeOn. Calling it directly in just() would run it on the caller's main
        // thread. Each keystroke starts its own subscription and cancels the previous one.
        if (searchSubscription != null) {
            compositeSubscription.remove(searchSubscription);
        }
        Subscription subscription = Observable.just(newText).concatMap(new Func1<String, Observable<Cursor>>() {
            @Override
            public Observable<Cursor> call(String s) {
                return Observable.just(AppSettings.getInstance().getTagDb().getFilteredTeams(s));
            }
        })
                .map(new Func1<Cursor, List<Team>>() {
                    @Override
                    public List<Team> call(Cursor cursor) {
                        List<Team> allTeamsFilteredByName = new ArrayList<>();
                        // The cursor starts before its first row, so moveToNext visits every row
                        // in order and the loop ends after the last one. The cursor is closed
                        // before the list is returned.
                        while (cursor.moveToNext()) {
                            Team team = TagDb.getTeamFromCursor(cursor);
                            allTeamsFilteredByName.add(team);
                        }
                        cursor.close();

                        return allTeamsFilteredByName;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Team>>() {
                    @Override
                    public void call(List<Team> teams) {
                        adapter.swapItems(teams);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        // A failed search leaves the list empty rather than showing stale rows.
                        adapter.clearItems();
                    }
                });
        // Stored so that the next keystroke or an empty query can cancel it.
        searchSubscription = subscription;
        compositeSubscription.add(subscription);
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Supplies the bar's title and a Next button. Tapping Next runs followTags and reports the
        // click as handled.
        return new NavigationBarInfo() {
            @Override
            public boolean handleRightClick() {
                followTags();
                return true;
            }

            @Override
            public int getMidLeftButtonImage() {
                return -1;
            }

            @Override
            public String getRightButtonText() {
                return "Next";
            }

            @Override
            public String getTitle() {
                return "I'M ALSO A FAN OF";
            }
        };
    }

    /**
     * Copies the adapter's picked teams and ids into fields and records the count for analytics.
     * With nothing picked it moves on to the suggested-users screen at once; otherwise it sends
     * the allegiances first.
     */
    private void followTags() {
        LoadingUtil.showLoading(getView());
        selectedTeams = adapter.getAllFollowing();
        selectedTagIds = adapter.getAllFollowingIds();

        Analytics.onboardingTeams(selectedTagIds.size());

        if (selectedTagIds.isEmpty()) {
            OnboardingSuggestedUsersFragment.show(firstTeamName);
        } else {
            // idStr is final so the callbacks below can read it; for example, ids 7 and 9 give
            // "7,9".
            final String idStr = TextUtils.join(",", selectedTagIds);
            String requestUrl = WebService.getDefaultEndpoint("/v2/user/allegiances");
            Subscription subscription = UserOperations.getInstance().api().declareAllegiance(requestUrl, selectedTagIds)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ApiResponse>() {
                        @Override
                        public void call(ApiResponse apiResponse) {
                            Analytics.addsTeams();
                            // On success the picked teams are also added to the local user and
                            // saved, so the stored profile matches what was sent.
                            AppSettings.getInstance().currentUser.addAllegiance(selectedTeams);
                            AppSettings.getInstance().saveCurrentUser();
                            DebugUtil.log("declareAllegiance is " + apiResponse.status);
                            getSuggestedTagsByMultiTagId(idStr);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            DebugUtil.logError("declareAllegiance", throwable);
                            // A failed allegiance request is only logged, and the flow still goes
                            // on to the suggestion request.
                            getSuggestedTagsByMultiTagId(idStr);
                        }
                    });
            compositeSubscription.add(subscription);
        }
    }

    /**
     * Requests suggestions for the picked ids but never reads the response body. Success hides the
     * loading view and calls OnboardingSuggestedUsersFragment.show; failure hides it, shows the
     * no-connection alert and stays on this screen.
     */
    private void getSuggestedTagsByMultiTagId(String idStr) {
        Subscription subscription = UserOperations.getInstance().api().getSuggestedTagsByMultiTagId(idStr)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse<TagsListResponse>>() {
                    @Override
                    public void call(ApiResponse<TagsListResponse> apiResponse) {
                        LoadingUtil.hideLoading(getView());
                        DebugUtil.log(">>> getSuggestedTagsByMultiTagId");
                        OnboardingSuggestedUsersFragment.show(firstTeamName);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LoadingUtil.hideLoading(getView());
                        WebService.showNoWebAlert(true);
                        DebugUtil.logError(throwable);
                    }
                });

        compositeSubscription.add(subscription);
    }

    /**
     * Suggestion mode shows the tip and the suggestions heading and hides the searching label;
     * showSearching does the reverse.
     */
    private void hideSearching() {
        searchingLabel.setVisibility(View.GONE);
        tipText.setVisibility(View.VISIBLE);
        suggestionsLabel.setVisibility(View.VISIBLE);
    }

    private void showSearching() {
        tipText.setVisibility(View.GONE);
        suggestionsLabel.setVisibility(View.GONE);
        searchingLabel.setVisibility(View.VISIBLE);
    }
}
