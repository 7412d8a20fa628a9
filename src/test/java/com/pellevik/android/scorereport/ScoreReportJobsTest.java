package com.pellevik.android.scorereport;

import static com.pellevik.android.posting.PostingJobsTest.launchSignedIn;
import static com.pellevik.android.posting.PostingJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookActivity;
import com.pellevik.android.AppStart;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.posting.PostingJobsTest;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.social.TwitterLoginActivity;
import com.pellevik.android.webservice.NewsFeedPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The score report jobs, as Jonas, whose score (85) lies in the report's range of 1 to 100. His
 * report lists 100, 91..85 (positions 1-7, 85 open), the share row (8), 84..1 (9-92) and the
 * "How do Bumps work?" row (93). S05 has no caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreReportJobsTest {

    private static final int CURRENT = 7;
    private static final int SHARE = 8;

    private MainActivity activity;

    /** S01: my profile, tap my badge: the levels, mine open with its title and the share row. */
    @Test
    public void S01() throws Exception {
        ListView list = openScoreReport();
        assertEquals(94, list.getCount());
        List<String> shown = rowsAround(list, CURRENT);
        assertTrue(shown.toString(), shown.contains("Rookie"));
        assertTrue(shown.contains("Every fan starts somewhere."));
        assertTrue(shown.contains("Share your Bump"));

        // An earlier level opens in its place; the share row folds away.
        tap(list, SHARE + 1);
        shown = rowsAround(list, CURRENT);
        assertTrue(shown.contains("84"));
        assertFalse(shown.contains("Share your Bump"));
    }

    /** S02: a level not reached yet opens the three pages on scoring, the meter showing mine. */
    @Test
    public void S02() throws Exception {
        ListView list = openScoreReport();
        tap(list, CURRENT - 1);
        View info = activity.getFragmentManager().findFragmentByTag("score-report-info").getView();
        assertEquals(3, ((ViewPager) info.findViewById(R.id.view_pager)).getAdapter().getCount());
        settle(2000);
        List<String> meter = AppStart.textsShown(info.findViewById(R.id.bump_meter));
        assertTrue(meter.toString(), meter.contains("85") && meter.contains("86"));

        info.findViewById(R.id.close_button).performClick();
        settle(1000);
        ListView again = ((ScoreReportFragment) activity.getFragmentManager().findFragmentByTag("score-report")).getListView();
        assertTrue(rowsAround(again, CURRENT).contains("Rookie"));
    }

    /**
     * S03: the share row, "Share": Facebook hands off to its login (the user backs out, Facebook
     * goes off), Twitter to TwitterLoginActivity ("connected"); the bump is posted, "Shared!",
     * and the home feed starts with it.
     */
    @Test
    public void S03() throws Exception {
        ListView list = openScoreReport();
        tap(list, SHARE);
        View share = activity.getFragmentManager().findFragmentByTag("score-report-share").getView();
        CompoundButton facebook = share.findViewById(R.id.score_report_facebook);
        assertTrue(facebook.isChecked());
        assertTrue(((CompoundButton) share.findViewById(R.id.score_report_twitter)).isChecked());

        share.findViewById(R.id.share_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(facebook.isChecked());
        ShadowActivity.IntentForResult twitter = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TwitterLoginActivity.class.getName(), twitter.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(twitter.intent, 1000, null);
        settle(1500);
        assertEquals(View.VISIBLE, share.findViewById(R.id.confirmation).getVisibility());
        settle(2000);
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("score-report-share"));

        activity.onBackPressed();
        activity.onBackPressed();
        settle(4000);
        NewsFeedFragment home = (NewsFeedFragment) activity.getFragmentManager().findFragmentByTag("home");
        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("My fan score is 85. https://sportsclub.example"
                + " https://s3.us-west-2.amazonaws.com/stub_media/level-0.jpg", post.message);
        assertEquals("Jonas Berg", post.posterName);
        PostingJobsTest.deletePost("jonas@pellevik.example", "password3", post);
    }

    /** S04: the slide menu's meter shows my score and the next; a tap on it opens my profile. */
    @Test
    public void S04() throws Exception {
        activity = launchSignedIn("test@pellevik.example", "password1");
        activity.findViewById(R.id.left_button).performClick();
        settle(2000);
        BumpMeterView meter = activity.findViewById(R.id.bump_meter);
        List<String> labels = AppStart.textsShown(meter);
        assertTrue(labels.toString(), labels.contains("120") && labels.contains("121"));

        meter.performClick();
        settle(2000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);
    }

    // ---- helpers ----

    /** Jonas signed in: the navigation bar's profile button, then his badge on his cover. */
    private ListView openScoreReport() throws Exception {
        activity = launchSignedIn("jonas@pellevik.example", "password3");
        activity.findViewById(R.id.right_button).performClick();
        settle(3000);
        activity.findViewById(R.id.profile_badge).performClick();
        settle(3000);
        return ((ScoreReportFragment) activity.getFragmentManager().findFragmentByTag("score-report")).getListView();
    }

    /** The texts of the rows shown once the list is scrolled to the row before the position. */
    private static List<String> rowsAround(ListView list, int position) throws Exception {
        list.setSelection(position - 1);
        settle(1500);
        return AppStart.textsShown(list);
    }

    /** Scrolls to the row at the position and taps it. */
    private static void tap(ListView list, int position) throws Exception {
        list.setSelection(position);
        settle(300);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle(1500);
    }
}
