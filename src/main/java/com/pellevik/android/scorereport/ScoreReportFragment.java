/*
 * Shows the user's score history as a vertical timeline: the fragment fetches a ScoreReportHistory
 * once and then serves as its own ListAdapter, turning each list position into a score through
 * getScore. From top to bottom the rows are a fixed 100 row, a few unachieved scores, the current
 * score, a share row, the earlier achieved scores and an info row. getView and onListItemClick
 * share the expansion state (expandedIndex, expandedItem) and the share-row state (shareView,
 * shareShowing, initialView). This keeps one score row expanded at a time and opens the share row
 * only under the current score. The report field outlives view re-creation, so a later
 * onCreateView can skip the request.
 */
package com.pellevik.android.scorereport;

import android.app.ListFragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.ScoreHistoryInfo;
import com.pellevik.android.webservice.ScoreReportHistory;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ScoreReportFragment extends ListFragment implements NavigationBarInfo.Provider, ListAdapter, View.OnClickListener {

    private static final int ROW_TYPE_SCORE = 1;
    private static final int ROW_TYPE_SHARE = 2;
    private static final int ROW_TYPE_INFO = 0;
    /**
     * Added to currentScore in getCount; because the share row uses one of those slots, the
     * highest ordinary score listed is currentScore + 6, e.g. 11 when the current score is 5.
     */
    private static final int UNACHIEVED_ROWS_SHOWN = 7;
    /**
     * Stays true until the first share-row reveal starts; it gives that reveal its longer delay
     * and lets getView start it even when shareShowing is already set.
     */
    private boolean initialView = true;
    /**
     * Written by onPause and onResume and read by the delayed scroll in scrollDown, so a list that
     * is no longer shown is not moved.
     */
    private boolean isPaused = false;
    /**
     * Null until the first successful response, then kept across view re-creation.
     */
    private ScoreReportHistory report;
    /**
     * List position of the expanded score row; 0 means none has been chosen yet, and getView then
     * auto-expands the current-score row.
     */
    private int expandedIndex;
    private ScoreReportItem expandedItem;
    /**
     * Most recently bound view of the single share row; showSharing and hideSharing resize it
     * directly.
     */
    private View shareView;
    private boolean shareShowing;

    public static void show() {
        // The tag passed here is the one goBack pops.
        MainActivity.getInstance().showFragment(new ScoreReportFragment(), true, "score-report", true);
    }

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle inSavedInstanceState) {

        // Any previously expanded row view belonged to the old view hierarchy, so the reference is
        // dropped.
        expandedItem = null;
        View rootView = layoutInflater.inflate(R.layout.score_report, viewGroup, false);
        rootView.findViewById(R.id.close).setOnClickListener(this);

        // A report held from an earlier view means no request is made, so the loading indicator is
        // hidden right away.
        if (report != null) {

            rootView.findViewById(R.id.loading).setVisibility(View.GONE);
        }

        if (report != null) {

            showScoreReport();

        } else {

            // First display: the loading indicator stays until showScoreReport or handleError
            // runs.
            loadScoreReport();
        }

        // return root view
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {

        super.onPause();
        isPaused = true;
    }

    private void loadScoreReport() {

        WebService.getScoreReport(new FCJsonResponseHandler() {

            @Override
            public void onSuccess(int inStatusCode, Header[] inHeaders, JSONObject inJsonObject) {

                // Only a 200 status that also has a body counts as success; any other status, or a
                // missing body, takes the error path.
                if (inStatusCode == 200 && inJsonObject != null) {

                    // The report is stored before anything checks the view, so if the view is gone
                    // by now the data is still reused by the next onCreateView.
                    report = new ScoreReportHistory();
                    report.fromJSON(inJsonObject);

                    showScoreReport();

                } else {

                    handleError();
                }
            }

            @Override
            public void onFailure(int inStatusCode, Header[] inHeaders, Throwable inThrowable, JSONObject inJsonObject) {

                handleError();
            }

            // Asks for synchronous callbacks; the view work these callbacks trigger is posted to
            // the view instead of being done in place.
            @Override
            public boolean getUseSynchronousMode() {

                return true;
            }
        });
    }

    private void showScoreReport() {

        // With no view the call does nothing, but the report stays in its field.
        if (getView() != null) {

            // Captured because inside the Runnable "this" is the Runnable, while setListAdapter
            // needs the fragment as the adapter.
            ScoreReportFragment me = this;

            getView().post(new Runnable() {

                @Override
                public void run() {

                    getView().findViewById(R.id.loading).setVisibility(View.GONE);

                    // Once the adapter is set, ListView starts calling getCount and getView, which
                    // auto-expands the current score row and starts the share reveal.
                    setListAdapter(me);
                    scrollDown();
                }
            });
        }
    }

    private void handleError() {

        // If the view is already gone, no alert appears and the screen is not popped.
        if (getView() != null) {

            getView().post(new Runnable() {

                @Override
                public void run() {

                    AlertUtil.show("Error", "Unable to load the Score Report at this time.");

                    goBack();
                }
            });
        }
    }

    private void scrollDown() {

        // Worked example: a current score of 5 gives 14 rows and position 14 - 5 + 2 = 11. For a
        // current score of 100 the result is 102 - 100 + 2 = 4, which the floor raises to 9.
        final int position = Math.max(getCount() - report.currentScore + 2, 9);

        // The scroll waits one second and is skipped if the fragment was paused in the meantime.
        getListView().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (!isPaused) {

                    getListView().smoothScrollToPosition(position);
                }
            }
        }, 1000);
    }

    private void goBack() {

        // Pops with the same tag that show used.
        MainActivity.getInstance().pop("score-report");
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {

        return new NavigationBarInfo() {

            @Override
            public boolean showNavigationBar() {

                return false;
            }
        };
    }

    //region ListAdapter Implementation

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    /**
     * Like registerDataSetObserver, this ignores observers, so no change is ever signalled and the
     * list reads the report only from the point the adapter is set.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    /**
     * Returns false because isEnabled varies by row.
     */
    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }

    /**
     * Enables every row up to the next score, plus the share row (score 0) and the info row (-1).
     * With a current score of 5, rows 6 and below can be tapped, while 7 and up and the 100 row
     * cannot (the 100 row only once the current score is 99 or more).
     */
    @Override
    public boolean isEnabled(int position) {

        int score = getScore(position);

        return score <= report.currentScore + 1;
    }

    /**
     * Counts the listed scores plus the 100 row and the info row, capped so the total never
     * exceeds 102: a current score of 5 gives min(12, 100) + 2 = 14, and 97 gives 102.
     */
    @Override
    public int getCount() {

        return Math.min(report.currentScore + UNACHIEVED_ROWS_SHOWN, 100) + 2;
    }

    @Override
    public Object getItem(int position) {

        // The bottom info row carries no item.
        if (position == getCount() - 1) {

            return null;
        }

        int score = getScore(position);

        // The share row (0) and the info row (-1) have no history entry.
        if (score <= 0) {

            return null;
        }

        if (score < report.currentScore) {

            // scoreHistory starts with score 1 at index 0, so score n is read at n - 1; this
            // requires at least currentScore - 1 entries.
            return report.scoreHistory.get(getScore(position) - 1);

        } else if (score == report.currentScore) {

            return report.currentScoreInfo;

        } else {

            // For unachieved scores a blank info is built with only the score set, and setInfo
            // then styles it as unearned.
            ScoreHistoryInfo info = new ScoreHistoryInfo();
            info.score = score;

            return info;
        }
    }

    /**
     * Maps a list position to the score it shows: 100 at the top, -1 for the bottom info row and 0
     * for the share row. Middle rows count down from getCount() - 3, and below the current score
     * the raw value is shifted up by one, because the slot just under the current score goes to
     * the share row. With score 5 and 14 rows, positions 1..7 give 11..5, position 8 gives raw 4,
     * which becomes 0, and positions 9..12 give raw 3..0, shifted to 4..1.
     */
    private int getScore(int position) {

        int score;

        if (position == 0) {

            score = 100;

        } else if (position == getCount() - 1) {

            score = -1;

        } else {

            score = getCount() - 2 - position;

            if (score < report.currentScore) {

                // With a current score of 100 the current row is position 0 itself, so position 1
                // (raw 99) becomes the share row.
                if (score == report.currentScore - 1) {

                    score = 0;

                } else {

                    ++score;
                }
            }
        }

        return score;
    }

    @Override
    public long getItemId(int position) {

        // Ids are simply the positions.
        return position;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each row type is inflated once per recycled view, using the MainActivity instance as the
        // context.
        if (getItemViewType(position) == ROW_TYPE_INFO) {

            if (convertView == null) {

                convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.score_report_info_item, parent, false);
            }

        } else if (getItemViewType(position) == ROW_TYPE_SHARE) {

            if (convertView == null) {

                convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.score_report_share_item, parent, false);
            }

            // There is only one share row, so its latest bound view is the one the sharing methods
            // resize.
            shareView = convertView;

            // After the first reveal, a rebound share row gets its full 65dp at once; otherwise it
            // starts collapsed with title and arrow hidden, and on first display the reveal is
            // started from here.
            if (shareShowing && !initialView) {

                convertView.getLayoutParams().height = ScreenUtil.dotsToPixels(65);

            } else {

                shareView.findViewById(R.id.title).setVisibility(View.GONE);
                shareView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                convertView.getLayoutParams().height = 0;

                if (initialView) {

                    showSharing();
                }
            }

        } else {

            if (convertView == null) {

                convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.score_report_item, parent, false);

            } else if (convertView == expandedItem && expandedIndex != position) {

                expandedItem = null;
            }

            int score = getScore(position);

            ScoreReportItem item = (ScoreReportItem) convertView;
            // setInfo also shrinks the row and removes any dotted line, undoing state left by the
            // view's previous position.
            item.setInfo((ScoreHistoryInfo) getItem(position), report.currentScore);

            // Below 102 rows, some scores between the upper block and 100 are skipped, so the 100
            // row gets a dotted connector; e.g. with a current score of 5, the 11 row sits
            // directly under 100.
            if (score == 100 && getCount() < 102) {

                item.setDottedLine();

            } else if (score == report.currentScore + 1) {

                item.setPreview(report.nextScorePreview, false);
            }

            // When the expanded row scrolls back into view it is expanded again without animation.
            if (expandedIndex > 0 && expandedIndex == position) {

                item.expand(false);
                expandedItem = item;

            } else if (expandedIndex == 0 && report.currentScore == score) {

                expandedIndex = position;
                expandedItem = item;
                item.expand(true);

                showSharing();
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {

        // ListView needs getItemViewType to return values from 0 to this count minus one; the
        // ROW_TYPE constants are 0, 1 and 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == getCount() - 1) {

            return ROW_TYPE_INFO;

        } else if (getScore(position) == 0) {

            return ROW_TYPE_SHARE;

        } else {

            return ROW_TYPE_SCORE;
        }
    }

    @Override
    public boolean isEmpty() {

        return false;
    }

    //endregion

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        // Clicks are routed by score: the info row and unachieved scores open the explainer, the
        // share row opens sharing for the current score, and an achieved score becomes the single
        // expanded row.
        int score = getScore(position);

        if (score == -1) {

            ScoreReportInfoFragment.show();

        } else if (score > report.currentScore) {

            ScoreReportInfoFragment.show();

        } else if (score == 0) {

            ShareBumpFragment.show(report.currentScore, "PELLEVIK BUMP!", report.shareMessage, report.currentScoreInfo.stillImageUrl, report.currentScoreInfo.animatedImageUrl);

        } else if (view instanceof ScoreReportItem) {

            // The previously expanded row shrinks first; clicking the expanded row itself shrinks
            // it and then expands it again.
            if (expandedItem != null) {

                expandedItem.shrink(true);
            }

            expandedItem = (ScoreReportItem) view;
            expandedIndex = position;
            expandedItem.expand(true);

            // The share row stays open only while the current score's row is the expanded one.
            if (report.currentScore == expandedItem.getInfo().score) {

                showSharing();

            } else {

                hideSharing();
            }
        }
    }

    private void showSharing() {

        // Runs when the share row is hidden, or for the first reveal even if an earlier call, made
        // while shareView was still null, already set the flag.
        if (!shareShowing || initialView) {

            shareShowing = true;

            // Without a share view only the flag changes; getView applies it when the row is
            // bound.
            if (shareView != null) {

                shareView.setVisibility(View.VISIBLE);
                // The height starts at 0 and grows in applyTransformation, e.g. half of 65dp at
                // interpolatedTime 0.5; title and arrow appear once past halfway.
                shareView.getLayoutParams().height = 0;
                shareView.requestLayout();

                final float targetHeight = ScreenUtil.dotsToPixels(65);

                Animation animation = new Animation() {

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        shareView.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                        shareView.requestLayout();

                        if (interpolatedTime > 0.5) {

                            shareView.findViewById(R.id.title).setVisibility(View.VISIBLE);
                            shareView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean willChangeBounds() {

                        return true;
                    }
                };

                animation.setDuration(250);

                // The first reveal waits 1000ms, the same delay scrollDown uses, and later reveals
                // wait 500ms.
                if (initialView) {

                    initialView = false;

                    animation.setStartOffset(1000);

                } else {

                    animation.setStartOffset(500);
                }

                shareView.startAnimation(animation);
            }
        }
    }

    private void hideSharing() {

        // Collapses at once without animation; does nothing if the share row is already hidden.
        if (shareShowing) {

            shareShowing = false;

            if (shareView != null) {

                shareView.findViewById(R.id.title).setVisibility(View.GONE);
                shareView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                shareView.getLayoutParams().height = 0;
                shareView.requestLayout();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Only the close button is registered with this listener.
        if (view.getId() == R.id.close) {

            goBack();
        }
    }
}
