/*
 * Lets the user pick crew members, up to a limit read from resources, starting from crews passed
 * in through the intent, and returns the picks as the activity result. The list first shows the
 * current user's recently tagged users; typing in the completion view triggers onSearch, which
 * replaces the list with server search results. The selection lives in the adapter's LinkedHashMap
 * keyed by crew id. List clicks, token removals and the Done item all read or change that map,
 * keeping it in step with the tokens shown. Done returns the map's values under the "crew" extra.
 */
package com.pellevik.android.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseMaintainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.webservice.User;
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

/**
 * 选择直播的crew
 */
public class LivePickCrewActivity extends BaseMaintainActivity implements CrewCompletionView.OnSearchListener,
        AdapterView.OnItemClickListener, TokenCompleteTextView.TokenListener {

    /**
     * Key shared by actionView and onCreate.
     */
    private static final String EXTRA_DEFAULT_CREWS = "extra_default_crews";

    /**
     * Read from resources in onCreate; onItemClick refuses new picks once the selection holds this
     * many.
     */
    private int maxPeople;
    private ArrayList<Crew> defaultCrews;
    private Toolbar toolbar;
    private ListView listView;
    private CrewCompletionView crewCompletionView;
    private PickCrewAdapter adapter;
    private TextView recentLabel;
    /**
     * Kept so a new keyword cancels the earlier search and onDestroy can cancel the last one.
     */
    private Subscription searchingSubscription;
    /**
     * Built lazily on the first over-limit click, reused afterwards, and dismissed in onPause.
     */
    private AlertDialog alertDialog;

    /**
     * The list may be null; onCreate reads it back and initView then adds no starting tokens.
     */
    public static Intent actionView(Context context, ArrayList<Crew> defaultCrews) {
        return new Intent(context, LivePickCrewActivity.class).putParcelableArrayListExtra(EXTRA_DEFAULT_CREWS, defaultCrews);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_pick_crew);

        maxPeople = getResources().getInteger(R.integer.max_count_of_crew);
        // Null when the caller passed no crews.
        defaultCrews = getIntent().getParcelableArrayListExtra(EXTRA_DEFAULT_CREWS);

        initView();

        // 加载本地近期crew
        loadRecentData();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        recentLabel = (TextView) findViewById(R.id.recent_label);
        recentLabel.setText(R.string.recent);
        listView = (ListView) findViewById(R.id.live_crew_list);
        listView.setOnItemClickListener(this);
        adapter = new PickCrewAdapter(this);
        // The adapter's selection is seeded with the defaults, and the loop below adds matching
        // tokens, so list and text field start out agreeing.
        adapter.setSelectedCrew(defaultCrews);
        listView.setAdapter(adapter);
        crewCompletionView = (CrewCompletionView) findViewById(R.id.crew_complete);
        crewCompletionView.setSearchListener(this);
        crewCompletionView.setTokenListener(this);
        if(defaultCrews != null) {
            for (Crew crew : defaultCrews) {
                crewCompletionView.addObject(crew);
            }
        }
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only the done item is handled; any other id returns false so it is passed on.
        toolbar.inflateMenu(R.menu.done);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.done) {
                    Intent data = new Intent();

                    // Copies the map's values in LinkedHashMap iteration order, which is insertion
                    // order, so later picks come after earlier ones.
                    ArrayList<Crew> selectedCrewList = new ArrayList<>();
                    LinkedHashMap<String, Crew> selectedCrewMap = adapter.getSelectedCrew();
                    for (String key : selectedCrewMap.keySet()) {
                        selectedCrewList.add(selectedCrewMap.get(key));
                    }
                    // The caller reads the selection from the "crew" extra of the RESULT_OK
                    // intent.
                    data.putParcelableArrayListExtra("crew", selectedCrewList);
                    setResult(RESULT_OK, data);

                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a search still in flight so its callback does not reach the adapter after the
        // activity is destroyed.
        if(searchingSubscription != null && !searchingSubscription.isUnsubscribed()) {
            searchingSubscription.unsubscribe();
        }
    }

    private void loadRecentData() {
        // The recent users are fetched right away on the calling thread, because just() takes an
        // already computed value; only the filtering and mapping below run on the computation
        // scheduler.
        Observable.just(AppSettings.getInstance().currentUser.getRecentlyTaggedUsers())
                .filter(new Func1<List<User>, Boolean>() {
                    @Override
                    public Boolean call(List<User> users) {
                        // A null or empty list emits nothing, yet toList still emits an empty
                        // list, so swapItems receives an empty list.
                        return users != null && !users.isEmpty();
                    }
                })
                .flatMap(new Func1<List<User>, Observable<User>>() {
                    @Override
                    public Observable<User> call(List<User> users) {
                        return Observable.from(users);
                    }
                })
                .filter(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        return user != null;
                    }
                })
                .map(new Func1<User, Crew>() {
                    @Override
                    public Crew call(User user) {
                        // Each recent user becomes a Crew built from its id, full name, image URL,
                        // score and headline.
                        return new Crew(user.userId, user.fullName, user.imageUrl, user.score, user.headline);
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
    public void onSearch(String keyword) {
        // Cancels the previous search so results for an older keyword cannot overwrite newer ones.
        if(searchingSubscription != null && !searchingSubscription.isUnsubscribed()) {
            searchingSubscription.unsubscribe();
        }
        searchingSubscription = UserOperations.getInstance().api()
                .searchUserTags("fullName", keyword, null)
                .filter(new Func1<ApiResponse<QueryUserResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<QueryUserResponse> queryUserResponseApiResponse) {
                        return queryUserResponseApiResponse != null && queryUserResponseApiResponse.data != null;
                    }
                })
                .map(new Func1<ApiResponse<QueryUserResponse>, List<UserResponse>>() {
                    @Override
                    public List<UserResponse> call(ApiResponse<QueryUserResponse> queryUserResponseApiResponse) {
                        return queryUserResponseApiResponse.data.users();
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
                        // On failure the error is only logged and the list keeps its current
                        // items.
                        DebugUtil.logError(throwable);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row comes from the adapter's current items, which may be recent users or search
        // results.
        Crew crew = (Crew) adapter.getItem(position);

        LinkedHashMap<String, Crew> selectedCrew = adapter.getSelectedCrew();
        // if it exists, remove it
        if(selectedCrew.containsKey(crew.id)) {
            selectedCrew.remove(crew.id);
            crewCompletionView.removeObject(crew);
        } else {
            // New picks are allowed only below the limit: if maxPeople were 5 and five were
            // already chosen, a sixth click shows the alert and changes nothing.
            if(selectedCrew.size() < maxPeople) {
                // remove current edit text
                crewCompletionView.clearCurrentText();
                // add new one
                selectedCrew.put(crew.id, crew);
                // The map entry is added before the token, so the selection is already up to date
                // when the token appears.
                crewCompletionView.addObject(crew);
            } else {
                alert();
            }
        }
        // Redraws the rows so their selected state matches the map after any of the three
        // branches.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so the limit alert is not left open while the screen is in the
        // background.
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void alert() {
        // The body text is formatted with maxPeople once, when the dialog is first created.
        if (alertDialog == null) {
            Resources resources = getResources();
            alertDialog = AlertUtil.createAlertDialog(this,
                    resources.getString(R.string.max_people_title),
                    resources.getString(R.string.max_people_body, maxPeople));
        }
        alertDialog.show();
    }

    /**
     * Nothing to do here, since onItemClick updates the map before it adds a token.
     */
    @Override
    public void onTokenAdded(Object token) {
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Removing a token drops the same id from the selection so the list rows match; if the id
        // is already gone, as when onItemClick removed it first, only the redraw happens.
        if(token instanceof Crew) {
            Crew crew = (Crew) token;
            LinkedHashMap<String, Crew> selectedCrew = adapter.getSelectedCrew();
            if(selectedCrew.containsKey(crew.id)) {
                selectedCrew.remove(crew.id);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
