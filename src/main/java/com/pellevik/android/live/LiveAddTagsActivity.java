/*
 * Lets the user pick teams as tags, up to a count set in resources. A list of teams comes from a
 * database cursor, with recently used and allegiance teams weighted toward the top. Above it, a
 * token field shows the current picks and uses the list adapter's filter. Picks live in
 * selectedTags: list clicks and list buttons change it through toggleTeam, and token deletion
 * changes it through onTokenRemoved. Done returns the picks to the caller, while the back icon
 * cancels. The team list is refreshed from AppSettings on each start, and the request is cancelled
 * on stop.
 */
package com.pellevik.android.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseMaintainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.posting.TagCompletionView;
import com.pellevik.android.webservice.teams.Team;
import com.pellevik.android.webservice.teams.TeamAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class LiveAddTagsActivity extends BaseMaintainActivity implements TeamAdapter.TeamAdapterListener,
        TokenCompleteTextView.TokenListener, TagCompletionView.OnSearchListener {

    /**
     * Intent key for the preselected teams; the result uses a different key, "tags".
     */
    private static final String EXTRA_DEFAULT_TAGS = "extra_default_tags";

    private TeamAdapter adapter;
    private ListView tagsListView;
    /**
     * Upper bound on the number of selected teams, read from resources in onCreate; toggleTeam
     * refuses additions once this count is reached.
     */
    private int maxTags;
    /**
     * The selection that the check icons and the Done result both read; toggleTeam and
     * onTokenRemoved keep the token view in step with it.
     */
    private final ArrayList<Team> selectedTags = new ArrayList<>();
    private AlertDialog warningDialog;
    private CompositeSubscription compositeSubscription;
    private View loadingView;
    private TagCompletionView tagCompleteView;

    private Toolbar toolbar;
    private TextView recentLabel;

    /**
     * Builds the launch intent; the given teams start out selected and shown as tokens.
     */
    public static Intent actionView(Context c, ArrayList<Team> tags) {
        //noinspection unchecked
        return new Intent(c, LiveAddTagsActivity.class)
                .putParcelableArrayListExtra(EXTRA_DEFAULT_TAGS, tags);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_add_tags);

        // setup data and listeners for this activity
        Resources res = getResources();
        maxTags = res.getInteger(R.integer.max_count_of_tags);

        // A missing extra leaves the selection empty.
        ArrayList<Team> tags = getIntent().getParcelableArrayListExtra(EXTRA_DEFAULT_TAGS);
        //noinspection ConstantConditions
        if (tags != null) {
            selectedTags.clear();
            selectedTags.addAll(tags);
        }

        // Must run after selectedTags is filled, because initView adds each selected team as a
        // token.
        initView();
    }

    private void initView() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setupToolbar();

        recentLabel = (TextView)findViewById(R.id.recent_label);
        recentLabel.setText("Recent");

        tagsListView = (ListView)findViewById(R.id.live_tags_list);
        tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position with no team is ignored.
                Team team = adapter.getTeam(position);
                if (team != null) {
                    //noinspection ConstantConditions
                    toggleTeam(team);
                }
            }
        });
        // Has to come before setFilter below, which reads the adapter's filter.
        setupListAdapter();

        tagCompleteView = (TagCompletionView)findViewById(R.id.tag_complete);
        tagCompleteView.setTokenListener(this);
        // Typed search text comes back through search(), which shows or hides the Recent label.
        tagCompleteView.listener = this;
        //noinspection ConstantConditions
        tagCompleteView.setFilter(adapter.getFilter());
        // Preselected teams become tokens here; the empty adapter set afterwards gives the token
        // field nothing to suggest on its own.
        for (Team team : selectedTags) {
            //noinspection ConstantConditions
            tagCompleteView.addObject(team);
        }

        // hide secondary complete view, for interactive with header only
        tagCompleteView.setAdapter(new ArrayAdapter<Team>(getApplicationContext(), 0, new ArrayList<Team>()));

        loadingView = findViewById(R.id.loading);
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        toolbar.inflateMenu(R.menu.done);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Done returns the current selection under "tags" with RESULT_OK, while the back
                // icon returns RESULT_CANCELED with no data.
                if (id == R.id.done) {
                    Intent data = new Intent();
                    data.putParcelableArrayListExtra("tags", selectedTags);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Merges the user's recently used team tag ids with the allegiance tag ids, recent ones first,
     * and asks the team tag database for a cursor weighted by them. For example, recent [a, b] and
     * allegiance [c] give [a, b, c]; an id found in both lists is passed twice.
     */
    private void setupListAdapter() {
        // combine recent tags and team of current user in one list
        AppSettings appSettings = AppSettings.getInstance();
        ArrayList<String> tagIds = new ArrayList<>();

        tagIds.addAll(appSettings.currentUser.getRecentlyUsedTeamTagIds());
        String[] allegianceTagIds = appSettings.currentUser.getAllegianceTagIds();
        tagIds.addAll(Arrays.asList(allegianceTagIds));

        String[] mergedTagIds = tagIds.toArray(new String[tagIds.size()]);
        Cursor cursor = AppSettings.getInstance().getTeamTagDb().getCursorWithWeightedTagIds(mergedTagIds);

        adapter = new TeamAdapter(getApplicationContext(), cursor);
        tagsListView.setAdapter(adapter);
        adapter.setTeamAdapterListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shows the loading view only when the cursor has no rows, then starts a refresh whose
        // callbacks hide it on success or error.
        if (adapter.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }

        refreshTeams();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels a pending refresh so its callbacks do not touch views after the activity stops.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
        }
    }

    private void refreshTeams() {
        AppSettings appSettings = AppSettings.getInstance();

        // Callbacks run on the main thread because both change views.
        Subscription result = appSettings.refreshTeams()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        loadingView.setVisibility(View.GONE);

                        // bring team on related with this user to top
                        AppSettings appSettings = AppSettings.getInstance();
                        // Repeats the recent-plus-allegiance merge from setupListAdapter and moves
                        // those ids to the top of the refreshed list; the two merges must stay in
                        // step.
                        ArrayList<String> tagIds = new ArrayList<>();

                        tagIds.addAll(appSettings.currentUser.getRecentlyUsedTeamTagIds());
                        String[] allegianceTagIds = appSettings.currentUser.getAllegianceTagIds();
                        tagIds.addAll(Arrays.asList(allegianceTagIds));

                        String[] mergedTagIds = tagIds.toArray(new String[tagIds.size()]);
                        adapter.bringTagIdsToTop(mergedTagIds);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors are only logged, and the list keeps whatever it already showed.
                        loadingView.setVisibility(View.GONE);

                        DebugUtil.logError(throwable);
                    }
                });

        // An unsubscribed CompositeSubscription immediately unsubscribes anything added to it, so
        // after onStop a new one is created before adding.
        if (compositeSubscription == null || compositeSubscription.isUnsubscribed()) {
            compositeSubscription = new CompositeSubscription();
        }
        compositeSubscription.add(result);
    }

    /*
     * Adapter listener implementation
     */

    @Override
    public void onButtonClick(Team team) {
        //noinspection ConstantConditions
        toggleTeam(team);
    }

    @Override
    public int getImageButtonId(Team team) {
        // contains uses Team's equals; unselected teams get 0 instead of the selected icon.
        if (selectedTags.contains(team)) {
            return R.drawable.icon_selected_list_item;
        } else {
            return 0;
        }
    }

    /*
     * Complete view Listener
     */

    @Override
    public void onTokenAdded(Object token) {
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Keeps the selection in step when the user deletes a token; resetting the list adapter
        // rebinds the rows so the selected icon goes away.
        if (token instanceof Team) {
            Team team = (Team)token;

            selectedTags.remove(team);
            tagsListView.setAdapter(adapter);
        }
    }

    /*
     * Search view listener
     */

    @Override
    public void search(String text) {
        // The Recent label shows only while the search text is empty.
        if (text.isEmpty()) {
            recentLabel.setVisibility(View.VISIBLE);
        } else {
            recentLabel.setVisibility(View.GONE);
        }
    }

    /*
     * Local process for control data
     */

    private void toggleTeam(Team team) {
        // remove() doubles as the membership test: a selected team is dropped from the list and
        // the token view. Otherwise the team is added only while fewer than maxTags are selected.
        // With maxTags 3 and two selected, a new team is added; clicking a fourth new team then
        // shows the warning.
        boolean removed = selectedTags.remove(team);

        if (removed) {
            tagCompleteView.removeObject(team);
            tagsListView.setAdapter(adapter);
        } else {
            int tagCount = selectedTags.size();
            if (tagCount < maxTags) {
                // Clears the typed search text before adding the token so the query does not stay
                // beside the new chip.
                tagCompleteView.clearCurrentText();
                selectedTags.add(team);
                tagCompleteView.addObject(team);
                tagsListView.setAdapter(adapter);
            } else {
                alertWarning();
            }
        }
    }

    private void alertWarning() {
        // The dialog is built once with maxTags in its message and reused for later warnings.
        if (warningDialog == null) {
            Resources res = getResources();
            warningDialog  = AlertUtil.createAlertDialog(this,
                    res.getString(R.string.max_tags_title),
                    res.getString(R.string.max_tags_body, maxTags));
        }
        warningDialog.show();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (warningDialog != null && warningDialog.isShowing())
        {
            warningDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null to changeCursor detaches the team cursor from the adapter when the activity
        // is destroyed.
        adapter.changeCursor(null);
    }
}
