/*
 * Lets the user choose people to tag on a post, up to a limit read from resources. show stores the
 * post and pushes the fragment under the "people-tags" name. onViewCreated turns the post's
 * existing user tags into tokens and into the adapter's selection, then fills the list with
 * recently tagged users. Typing in the completion view reaches onSearch, which replaces the list
 * rows with server results. List clicks and token removals keep the adapter's selected map and the
 * tokens in step. Done copies that map back into post.userTags and pops the fragment.
 */
package com.pellevik.android.posting;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.live.Crew;
import com.pellevik.android.live.CrewCompletionView;
import com.pellevik.android.live.PickCrewAdapter;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.UserPost;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.QueryUserResponse;
import com.pellevik.android.webservice.model.UserResponse;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AddPeopleFragment extends Fragment implements NavigationBarInfo.Provider,
        TokenCompleteTextView.TokenListener, AdapterView.OnItemClickListener, CrewCompletionView.OnSearchListener {

    /**
     * Holds the list rows and the selected map. The map is keyed by crew id and is what Done
     * reads, so any change to the selection has to go through it.
     */
    private PickCrewAdapter adapter;
    /**
     * Set only by show. onViewCreated reads post.userTags without checking post for null, so the
     * fragment must be opened through show.
     */
    private UserPost post;
    /**
     * Crews built from the post's existing tags. They are handed to the adapter as the starting
     * selection.
     */
    private List<Crew> defaultCrews = new ArrayList<>();
    /**
     * Read in onViewCreated. onItemClick refuses a new selection once the map holds this many
     * entries.
     */
    private int maxPeople;
    /**
     * Created on first need by alert and reused after that. onPause dismisses it if it is showing.
     */
    private AlertDialog alertDialog;
    /**
     * The search in flight. It is cancelled when a new query arrives or the view is destroyed, so
     * a slower, older response cannot overwrite newer results.
     */
    private Subscription searchingSubscription;
    private String lastQuery;
    private ListView listView;
    private TextView recentLabel;
    private CrewCompletionView crewCompletionView;

    public static void show(UserPost post) {
        AddPeopleFragment fragment = new AddPeopleFragment();
        fragment.post = post;
        MainActivity.getInstance().showFragment(fragment, true, "people-tags", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container still shows before the new layout is inflated.
        // attachToRoot is false because the framework attaches the returned view itself.
        container.removeAllViews();
        return inflater.inflate(R.layout.compose_add_people, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        maxPeople = getResources().getInteger(R.integer.max_count_of_crew);

        recentLabel = (TextView) view.findViewById(R.id.recent_label);
        recentLabel.setText(R.string.recent);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        adapter = new PickCrewAdapter(getActivity());

        crewCompletionView = (CrewCompletionView) view.findViewById(R.id.crew_complete);
        crewCompletionView.setSearchListener(this);
        crewCompletionView.setTokenListener(this);

        // Each existing tag becomes both a token and a selected entry, so the screen opens showing
        // them as already chosen.
        if (post.userTags != null) {
            for (User user : post.userTags) {
                Crew crew = new Crew(user.userId, user.fullName, user.imageUrl, user.score, user.headline);
                defaultCrews.add(crew);
                crewCompletionView.addObject(crew);
            }
        }

        // The selection is set before the adapter is attached, so the first draw already shows
        // those rows as selected.
        adapter.setSelectedCrew(defaultCrews);
        listView.setAdapter(adapter);

        useRecentlyTagged();
    }

    /**
     * Reads the current user's recently tagged users and shows them as list rows. A null or empty
     * list is filtered out, so nothing is emitted and the adapter keeps its rows. Null entries are
     * skipped: for example, [A, null, B] gives two crews. The conversion runs on the computation
     * scheduler and the result is delivered on the main thread because swapItems changes the list.
     * Errors are only logged.
     */
    private void useRecentlyTagged() {
        Observable.just(AppSettings.getInstance().currentUser.getRecentlyTaggedUsers())
                .filter(new Func1<List<User>, Boolean>() {
                    @Override
                    public Boolean call(List<User> recentlyTaggedUsers) {
                        return recentlyTaggedUsers != null && !recentlyTaggedUsers.isEmpty();
                    }
                })
                .flatMap(new Func1<List<User>, Observable<User>>() {
                    @Override
                    public Observable<User> call(List<User> recentlyTaggedUsers) {
                        return Observable.from(recentlyTaggedUsers);
                    }
                })
                .filter(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User taggedUser) {
                        return taggedUser != null;
                    }
                })
                .map(new Func1<User, Crew>() {
                    @Override
                    public Crew call(User taggedUser) {
                        return new Crew(taggedUser.userId, taggedUser.fullName, taggedUser.imageUrl, taggedUser.score, taggedUser.headline);
                    }
                })
                .toList()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Crew>>() {
                    @Override
                    public void call(List<Crew> crews) {
                        adapter.swapItems(crews);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override public int getMidLeftButtonImage() {
                return -1;
            }

            @Override public String getTitle() {
                return "ADD PEOPLE";
            }
            @Override public String getRightButtonText() {
                return "Done";
            }

            // Rebuilds post.userTags from the selected map as new User objects. The map is a
            // LinkedHashMap, so the tags keep the order in which they were selected. The list is
            // assigned before it is filled, which is harmless because it is the same object.
            @Override
            public boolean handleRightClick() {
                LinkedHashMap<String, Crew> selectedCrew = adapter.getSelectedCrew();
                List<User> users = new ArrayList<>();
                post.userTags = users;
                for (String crewId : selectedCrew.keySet()) {
                    Crew crew = selectedCrew.get(crewId);
                    User userTag = new User();
                    userTag.userId = crew.id;
                    userTag.fullName = crew.name;
                    userTag.imageUrl = crew.avatar;
                    userTag.score = crew.score;
                    userTag.headline = crew.headline;
                    users.add(userTag);
                }

                MainActivity.getInstance().pop("people-tags");
                return true;
            }
        };
    }

    @Override
    public void onTokenAdded(Object token) {

    }

    /**
     * Runs when the user deletes a token in the text field. The matching crew leaves the selected
     * map and the list is redrawn so its row no longer shows as selected. Tokens that are not Crew
     * objects are ignored.
     */
    @Override
    public void onTokenRemoved(Object token) {
        if (token instanceof Crew) {
            Crew removedFan = (Crew) token;
            LinkedHashMap<String, Crew> selectedCrew = adapter.getSelectedCrew();
            if (selectedCrew.containsKey(removedFan.id)) {
                selectedCrew.remove(removedFan.id);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the tapped row. If it is already selected, it is removed from the map and its token
     * is removed. If it is not selected and the map is under maxPeople, the typed text is cleared
     * and the crew is added to both the map and the token field. Otherwise the limit alert is
     * shown. For example, with maxPeople 10 and 10 selected, tapping a selected row drops the
     * count to 9, while tapping an unselected row only shows the alert.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Crew selectedFan = (Crew) adapter.getItem(position);
        LinkedHashMap<String, Crew> selectedCrew = adapter.getSelectedCrew();
        if (selectedCrew.containsKey(selectedFan.id)) {
            selectedCrew.remove(selectedFan.id);
            crewCompletionView.removeObject(selectedFan);

        } else if (selectedCrew.size() < maxPeople) {
            crewCompletionView.clearCurrentText();
            selectedCrew.put(selectedFan.id, selectedFan);
            crewCompletionView.addObject(selectedFan);

        } else {
            alert();
        }

        adapter.notifyDataSetChanged();
    }

    public void search(String query) {
    }

    /**
     * Cancels any previous search and then queries the server with the new text. The pipeline
     * drops a null response, null data, a null user list and null entries, and converts the rest
     * to Crew. toList then emits one list, so a response filtered out at the start still yields an
     * empty list and clears the rows. The network call runs on io and the result lands on the main
     * thread. On error the previous rows stay and the throwable is logged.
     */
    @Override
    public void onSearch(String query) {
        lastQuery = query;
        if (searchingSubscription != null && !searchingSubscription.isUnsubscribed()) {
            searchingSubscription.unsubscribe();
        }

        searchingSubscription = UserOperations.getInstance().api().searchUserTags("fullName", query, null)
                .filter(new Func1<ApiResponse<QueryUserResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<QueryUserResponse> response) {
                        return response != null && response.data != null;
                    }
                })
                .map(new Func1<ApiResponse<QueryUserResponse>, List<UserResponse>>() {
                    @Override
                    public List<UserResponse> call(ApiResponse<QueryUserResponse> queryPostResponseApiResponse) {
                        return queryPostResponseApiResponse.data.users();
                    }
                })
                .filter(new Func1<List<UserResponse>, Boolean>() {
                    @Override
                    public Boolean call(List<UserResponse> userResponses) {
                        return userResponses != null;
                    }
                })
                .flatMap(new Func1<List<UserResponse>, Observable<UserResponse>>() {
                    @Override
                    public Observable<UserResponse> call(List<UserResponse> userResponses) {
                        return Observable.from(userResponses);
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
                    public void call(List<Crew> crews) {
                        adapter.swapItems(crews);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                    }
                });
    }

    /**
     * Dismisses the limit alert when the fragment pauses, so the dialog is not left on screen over
     * whatever comes next.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled before super.onDestroyView so a late result cannot call swapItems on a list
        // whose view is gone.
        if (searchingSubscription != null && !searchingSubscription.isUnsubscribed()) {
            searchingSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Builds the dialog once, with the body formatted with maxPeople, and shows it again on each
     * later call.
     */
    private void alert() {
        if (alertDialog == null) {
            Resources res = getResources();
            String title = res.getString(R.string.max_people_title);
            String body = res.getString(R.string.max_people_body, maxPeople);

            alertDialog = AlertUtil.createAlertDialog(getActivity(), title, body);
        }
        alertDialog.show();
    }
}
