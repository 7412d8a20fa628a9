/*
 * Drives the real app's feed screens under Robolectric while the same test, over plain HTTP, plays
 * other people on the stub servers. Each test starts from signedInHome, which signs the seed user
 * in and opens MainActivity on the home feed. Throwaway Fans made by fan() then post, comment,
 * vote or block through call and send, and the test refreshes or opens screens and checks both
 * what the app shows and what the server holds. Time moves only through settle, which advances the
 * main looper's clock and real time together so server answers and the app's own delays both land.
 * Fans are dropped and the user's own posts deleted in finally blocks, so the seed data is left as
 * it was.
 */
package com.pellevik.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.LightboxActivity;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.channelchat.activity.ChannelChatActivity;
import com.pellevik.android.feed.cells.CommentReplyView;
import com.pellevik.android.feed.cells.PostCommentView;
import com.pellevik.android.feed.cells.PostView;
import com.pellevik.android.live.LiveArchivePreviewActivity;
import com.pellevik.android.live.LiveSubscriberActivity;
import com.pellevik.android.media.VideoPlayerActivity;
import com.pellevik.android.onair.OnAirChatVideoActivity;
import com.pellevik.android.posting.ComposeFragment;
import com.pellevik.android.utils.SecurityUtil;
import com.pellevik.android.webservice.NewsFeedPost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The feed jobs, run as the seed user test@pellevik.example.
 * Posts, comments and votes that a job needs from other people are made on the server by
 * throwaway fans, who are deleted at the end, so the seed stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * Base of the feed API; every call URL except the comments service and the media hosts is
     * built from it.
     */
    private static final String API = "https://api.example";
    /**
     * The seed user's id on the server, used in URLs and compared with to_user_id values; the
     * followed-ids URL in F09 writes the same id out.
     */
    private static final String ME = "1";

    /** F01: the home feed lists the posts; a pull to refresh brings a post made meanwhile. */
    @Test
    public void F01() throws Exception {
        MainActivity activity = signedInHome();
        ListView list = home(activity).getListView();
        // The three seed posts must be among the loaded items; containsAll ignores their order and
        // any extra posts in the feed.
        assertTrue(messages(list).containsAll(List.of("Comets vs Hawks tonight. Who's watching?", "What a finish last night!",
                "Training camp opens Monday. See you at the pier!")));
        // row scrolls the post into view first, so its author's name is among the texts the row
        // shows.
        assertTrue(AppStart.textsShown(row(list, "Comets vs Hawks tonight.")).contains("Jonas Berg"));

        // fan registers and verifies a new account; the finally block drops it even when an
        // assertion fails, which keeps the seed unchanged.
        Fan rita = fan("Rita");
        try {
            rita.post(new JSONObject().put("message", "Warming up at the pier."));
            // refreshedHome waits out the feed's pause between refreshes before pulling, so the
            // fan's new post is fetched.
            list = refreshedHome(activity);
            // Adapter position 0 is expected to hold the newest post, the one the fan has just
            // made.
            assertEquals("Warming up at the pier.", post(list, 0).message);
            assertTrue(AppStart.textsShown(row(list, "Warming up at the pier.")).contains("Rita Fan"));
        } finally {
            rita.drop();
        }
    }

    /** F02: the banner shows the events; a tap on the image opens the event. */
    @Test
    public void F02() throws Exception {
        MainActivity activity = signedInHome();
        // The banner container's first child is taken as the ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0);
        View page = null;
        // A ViewPager keeps several neighbouring pages as children, so the page is picked by the
        // event title it shows rather than by index; the last matching child wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (AppStart.textsShown(pager.getChildAt(i)).contains("Pre-season Q&A")) {
                page = pager.getChildAt(i);
            }
        }
        assertTrue(AppStart.textsShown(page).containsAll(List.of("LIVE", "Pre-season Q&A", "Gulls TV")));

        page.findViewById(R.id.banner_image).performClick();
        // Robolectric records the started activity instead of launching it; nextStarted takes that
        // intent off the application's queue.
        Intent started = nextStarted();
        assertEquals(OnAirChatVideoActivity.class.getName(), started.getComponent().getClassName());
        // The event id is only looked for in the extras' string form, so the key it travels under
        // does not matter.
        assertTrue(started.getExtras().toString().contains("ev1"));
    }

    /** F03: the chat button shows the unread count and updates on a new message; a tap opens the chat. */
    @Test
    public void F03() throws Exception {
        MainActivity activity = signedInHome();
        TextView bubble = activity.findViewById(R.id.chat_unread_bubble);
        Fan rita = fan("Rita");
        try {
            // The fan's helper is used with the seed user's client token, so this is the seed
            // user's unread count before the new message.
            long before = rita.comments("GET", "/api/v1/users/badge", null, myToken()).getLong("badge");
            // With asToken null the message goes out as the fan, addressed to ME.
            rita.comments("POST", "/api/v1/private_chat", new JSONObject().put("to_user_id", ME).put("text", "Pier at six?"), null);
            // After 3 s the bubble must show exactly one more than before: a badge of 2 must read
            // "3".
            settle(3000);
            assertEquals(View.VISIBLE, bubble.getVisibility());
            assertEquals(String.valueOf(before + 1), bubble.getText().toString());

            activity.findViewById(R.id.chat_button).performClick();
            assertEquals(ChannelChatActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Fetches the private chat with the fan as the seed user before the fan is dropped,
            // with the same SecurityUtil-built Authorization value that Fan.comments uses.
            send("GET", "https://commenting-api.example/api/v1/private_chat?peer_user_id=" + rita.id,
                    SecurityUtil.generateAuthToken(Map.of("token", myToken())), "application/json", null);
            rita.drop();
        }
    }

    /** F04: the featured message shows at the next visit of the feed; its action opens the team feed. */
    @Test
    public void F04() throws Exception {
        MainActivity activity = signedInHome();
        ListView list = home(activity).getListView();
        // Opening a post and going back makes a second visit to the feed, the visit on which the
        // featured message is expected.
        open(activity, list, "Comets vs Hawks tonight. Who's watching?");
        activity.onBackPressed();
        // The 1.5 s settle gives the alert time to come up after the return.
        settle(1500);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(AppStart.textsShown(alert.getWindow().getDecorView()).containsAll(
                List.of("The season is here", "Follow your teams and join the talk.", "Show me", "Later")));
        // The first alert button is expected to add the team feed fragment under the tag
        // "team-feed".
        alert.findViewById(R.id.alert_button_1).performClick();
        settle(2000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("team-feed") instanceof TeamFeedFragment);
        assertTrue(AppStart.textsShown(activity.getWindow().getDecorView()).contains("HARBOR CITY GULLS"));
    }

    /** F05: a team tag on a post opens the team's feed, with its Everyone and Following tabs. */
    @Test
    public void F05() throws Exception {
        MainActivity activity = signedInHome();
        // open taps the row and returns the post-detail fragment; postView takes the post card
        // inside its view.
        PostView detail = postView(open(activity, home(activity).getListView(), "Comets vs Hawks tonight. Who's watching?"));
        Button tag = detail.findViewById(R.id.tag_1);
        // The tag button's text carries a trailing comma, so the whole string is compared.
        assertEquals("Metro Comets,", tag.getText().toString());
        tag.performClick();
        settle(2500);

        // The team fragment is found by its tag; the cast fails if the tap added something else
        // there.
        TeamFeedFragment team = (TeamFeedFragment) activity.getFragmentManager().findFragmentByTag("team-feed");
        assertTrue(AppStart.textsShown(activity.getWindow().getDecorView()).contains("METRO COMETS"));
        ListView list = team.getListView();
        // Every post after the first row must carry the tag id passed here, and the two seed posts
        // must be listed.
        assertTeamPosts(list, 2001, "Comets vs Hawks tonight. Who's watching?", "Ready for the season with @Maya.");

        // The Everyone and Following tabs live in the list's first child row, so they are looked
        // up there and not on the fragment.
        Button following = list.getChildAt(0).findViewById(R.id.following_tab);
        following.performClick();
        settle(2000);
        // Selection state marks the active tab: Following on, Everyone off.
        assertTrue(following.isSelected());
        assertFalse(list.getChildAt(0).findViewById(R.id.everyone_tab).isSelected());
        // After the switch the same two posts and the same tag rule are expected.
        assertTeamPosts(list, 2001, "Comets vs Hawks tonight. Who's watching?", "Ready for the season with @Maya.");
    }

    /** The list holds the posts, and only posts tagged with the team. */
    static void assertTeamPosts(ListView list, int tagId, String... messages) {
        // Order is not checked; only that each given message is present.
        assertTrue(messages(list).containsAll(List.of(messages)));
        // Position 0 is skipped: in F05 it is the row carrying the tabs, not a post, and post()
        // would fail its cast.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // Each later post needs at least one team whose tagId equals the given id; with 2001,
            // a post tagged only with another team fails.
            assertTrue(post(list, i).teams.stream().anyMatch(team -> team.tagId == tagId));
        }
    }

    /** F06: a tap on a post opens it with all its comments, replies and team tags. */
    @Test
    public void F06() throws Exception {
        MainActivity activity = signedInHome();
        // The tap on the row opens the detail screen, which loads the post with its comments.
        NewsFeedDetailFragment detail = open(activity, home(activity).getListView(), "What a finish last night!");
        List<String> shown = AppStart.textsShown(detail.getView());
        // Comment lines read as name, two spaces, message; the shown list is the failure message,
        // so a mismatch prints what the screen held.
        assertTrue(shown.toString(), shown.containsAll(List.of("Maya Lindqvist", "What a finish last night!",
                "Test Fan  Unreal game.", "Maya Lindqvist  Right?!", "Jonas Berg  Lucky bounce, nothing more.")));
        // The first team tag on this post names the team, again with a trailing comma.
        assertEquals("Harbor City Gulls,", ((Button) detail.getView().findViewById(R.id.tag_1)).getText().toString());
    }

    /** F06 when the post was deleted after the feed loaded: the alert, then the screen closes. */
    @Test
    public void POST_DETAIL_of_deleted_post_alerts_and_closes() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            // The fan's post returns its payload, whose id is needed to delete it below.
            String id = rita.post(new JSONObject().put("message", "Gone soon.")).getString("id");
            // The refresh comes before the delete, so the feed still lists a post the server no
            // longer has.
            ListView list = refreshedHome(activity);
            rita.call("DELETE", API + "/v1/post/" + id, null);
            // Opening it now makes the detail screen meet the missing post.
            open(activity, list, "Gone soon.");
            assertEquals(List.of("Post Deleted", "This post no longer exists!", "OK"), alertTexts("Post Deleted"));
            // After the alert the post-detail fragment must be gone.
            assertNull(activity.getFragmentManager().findFragmentByTag("post-detail"));
        } finally {
            rita.drop();
        }
    }

    /**
     * F06 on a post with more comments than a page: the detail shows every comment once, in
     * order.
     */
    @Test
    public void F06_long_thread() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            String id = rita.post(new JSONObject().put("message", "Long thread.")).getString("id");
            List<String> expected = new ArrayList<>();
            // 45 comments are posted one request at a time, so the server holds them as Point 1 to
            // Point 45; expected records the exact texts the screen should show.
            for (int i = 1; i <= 45; i++) {
                rita.call("POST", API + "/v1/post/" + id + "/comments",
                        new JSONObject().put("message", "Point " + i));
                expected.add("Rita Fan  Point " + i);
            }
            NewsFeedDetailFragment detail = open(activity, refreshedHome(activity), "Long thread.");
            // Extra time for the detail screen to load the later comments.
            settle(3000);
            List<String> shown = new ArrayList<>(AppStart.textsShown(detail.getView()));
            // Only the fan's point comments are kept, so the equality fails on any missing,
            // doubled or reordered comment.
            shown.removeIf(text -> !text.startsWith("Rita Fan  Point "));
            assertEquals(expected, shown);
        } finally {
            rita.drop();
        }
    }

    /** F07: a live post opens the live stream; once ended, it opens the replay. */
    @Test
    public void F07() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            // A video_stream_session_id makes the post a live post.
            String id = rita.post(new JSONObject().put("message", "Live from the pier")
                    .put("video_stream_session_id", "pier-session")).getString("id");
            ListView list = refreshedHome(activity);
            click(list, "Live from the pier");
            // While the stream runs, an item tap starts the live subscriber screen.
            assertEquals(LiveSubscriberActivity.class.getName(), nextStarted().getComponent().getClassName());

            // Stopping the stream with a duration and an archive id ends it on the server; after a
            // refresh the same tap must start the archive preview.
            rita.call("POST", API + "/v2/user/" + rita.id + "/upload/stream/post/" + id + "/stop",
                    new JSONObject().put("stream_duration", 95).put("stream_archive_id", "pier-archive"));
            list = refreshedHome(activity);
            click(list, "Live from the pier");
            assertEquals(LiveArchivePreviewActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            rita.drop();
        }
    }

    /** F08: up, down and clear on a post; each vote is what the server then gives back. */
    @Test
    public void F08() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            rita.post(new JSONObject().put("message", "Vote on this."));
            ListView list = refreshedHome(activity);
            // The row is found again after each refresh because the list builds new row views.
            row(list, "Vote on this.").findViewById(R.id.like_button).performClick();
            settle(1500);
            // A zero count shows as an empty string, not "0"; after one like the up count reads
            // "1".
            assertVotes(row(list, "Vote on this."), true, "1", false, "");
            list = refreshedHome(activity);
            // After a refresh the row must still show the vote, proving the server kept it.
            assertVotes(row(list, "Vote on this."), true, "1", false, "");

            // A dislike on an upvoted post switches the vote: the like is cleared and the down
            // count becomes 1.
            row(list, "Vote on this.").findViewById(R.id.dislike_button).performClick();
            settle(1500);
            list = refreshedHome(activity);
            assertVotes(row(list, "Vote on this."), false, "", true, "1");

            // A second dislike clears the vote, leaving both buttons unselected and both counts
            // empty.
            row(list, "Vote on this.").findViewById(R.id.dislike_button).performClick();
            settle(1500);
            list = refreshedHome(activity);
            assertVotes(row(list, "Vote on this."), false, "", false, "");
        } finally {
            rita.drop();
        }
    }

    /** F08 on a post of someone who blocked the user: the blocked alert, and no vote. */
    @Test
    public void VOTE_blocked_by_poster_shows_blocked_alert() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            String id = rita.post(new JSONObject().put("message", "Not for you.")).getString("id");
            ListView list = refreshedHome(activity);
            // The block is set after the refresh, so the app still shows the post and only the
            // vote request meets it.
            rita.call("PUT", API + "/v1/user/" + rita.id + "/blocks/" + ME, null);
            // The same row view is checked after the tap, so its like state must not have flipped
            // locally.
            View row = row(list, "Not for you.");
            row.findViewById(R.id.like_button).performClick();
            settle(1500);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertNotNull(alert.findViewById(R.id.blocked_message));
            assertFalse(row.findViewById(R.id.like_button).isSelected());
            // The server's likes_count stays 0, so no vote landed.
            assertEquals(0, rita.call("GET", API + "/v1/post/" + id, null).getJSONObject("payload").getInt("likes_count"));
        } finally {
            rita.drop();
        }
    }

    /** F09: "+N" on the voters opens the list of voters; a tap follows one of them, a second unfollows. */
    @Test
    public void F09() throws Exception {
        MainActivity activity = signedInHome();
        List<Fan> fans = new ArrayList<>();
        try {
            // Three fans plus the three seed accounts signed in below make six voters.
            for (String name : List.of("Rita", "Sami", "Tove")) {
                fans.add(fan(name));
            }
            String id = fans.get(0).post(new JSONObject().put("message", "Count the votes.")).getString("id");
            List<String> tokens = new ArrayList<>();
            for (Fan fan : fans) {
                tokens.add(fan.token);
            }
            // The other seed accounts sign in through StubServerClient only to get their client
            // tokens.
            for (String[] seed : List.of(new String[] {"maya@pellevik.example", "password2"},
                    new String[] {"jonas@pellevik.example", "password3"}, new String[] {"gulls@pellevik.example", "password4"})) {
                tokens.add(StubServerClient.signIn(seed[0], seed[1]).getString("client_token"));
            }
            // Each token likes the post once, six LIKE votes in all.
            for (String token : tokens) {
                call("POST", API + "/v1/post/" + id + "/likestates", token, new JSONObject().put("type", "LIKE"));
            }

            ListView list = refreshedHome(activity);
            ViewGroup voters = row(list, "Count the votes.").findViewById(R.id.feed_post_likes_linear);
            // The last child of the voters row is the "+N" button; with six voters it is expected
            // to read "1".
            Button more = (Button) voters.getChildAt(voters.getChildCount() - 1);
            assertEquals(View.VISIBLE, more.getVisibility());
            assertEquals("1", more.getText().toString());
            more.performClick();
            settle(2500);

            assertTrue(AppStart.textsShown(activity.getWindow().getDecorView()).contains("6 Votes"));
            // The voters list is a ListFragment added under the tag "following"; its row count
            // must equal the six votes.
            ListView votes = ((ListFragment) activity.getFragmentManager().findFragmentByTag("following")).getListView();
            assertEquals(6, votes.getCount());
            // child searches only rows currently laid out, so the second fan's row must be on
            // screen.
            View sami = child(votes, "Sami Fan");
            assertEquals(R.drawable.crew_list_add, icon(sami.findViewById(R.id.feed_users_voted_item_button)));
            String followed = API + "/v1/user/1/followed/ids";
            // The followed-ids payload is checked as text for the quoted id, so only the exact id
            // string matches.
            String samiId = "\"" + fans.get(1).id + "\"";
            sami.findViewById(R.id.feed_users_voted_item_button).performClick();
            settle(1500);
            // The row is looked up again after the tap, since the list may have rebuilt its rows,
            // and its icon must now be the added one.
            View button = child(votes, "Sami Fan").findViewById(R.id.feed_users_voted_item_button);
            assertEquals(R.drawable.crew_list_added, icon(button));
            // The server's followed ids must now include the second fan.
            assertTrue(call("GET", followed, myToken(), null).get("payload").toString().contains(samiId));

            // A second tap unfollows.
            button.performClick();
            settle(1500);
            assertEquals(R.drawable.crew_list_add, icon(child(votes, "Sami Fan").findViewById(R.id.feed_users_voted_item_button)));
            assertFalse(call("GET", followed, myToken(), null).get("payload").toString().contains(samiId));
        } finally {
            // Only fans actually made are in the list, so a failure partway through fan() still
            // drops the earlier ones.
            for (Fan fan : fans) {
                fan.drop();
            }
        }
    }

    /** F10: a comment typed in the post's box is posted and is there when the post is opened again. */
    @Test
    public void F10() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            rita.post(new JSONObject().put("message", "Say something."));
            ListView list = refreshedHome(activity);
            // The row's comment button opens the detail fragment with the comment box.
            row(list, "Say something.").findViewById(R.id.comment_button).performClick();
            settle(2000);
            NewsFeedDetailFragment detail = (NewsFeedDetailFragment) activity.getFragmentManager().findFragmentByTag("post-detail");
            EditText box = detail.getView().findViewById(R.id.comment);
            Button send = detail.getView().findViewById(R.id.post_button);
            assertEquals("Add a comment…", box.getHint().toString());
            assertFalse(send.isEnabled());
            // A 2000-character text keeps the send button disabled, just as the empty box does.
            box.setText("x".repeat(2000));
            assertFalse(send.isEnabled());
            box.setText("Great pier!");
            assertTrue(send.isEnabled());
            send.performClick();
            settle(1500);
            // After a sent comment the box is emptied and the comment shows at once.
            assertEquals("", box.getText().toString());
            assertTrue(AppStart.textsShown(detail.getView()).contains("Test Fan  Great pier!"));

            activity.onBackPressed();
            settle(1500);
            // Opening the post again reloads it, so the comment must have come back from the
            // server.
            assertTrue(AppStart.textsShown(open(activity, list, "Say something.").getView()).contains("Test Fan  Great pier!"));
        } finally {
            rita.drop();
        }
    }

    /** F10 when the post is gone by the time the comment is sent: the alert, and the text comes back. */
    @Test
    public void COMMENT_failure_alerts_and_restores_text() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            String id = rita.post(new JSONObject().put("message", "Say it fast.")).getString("id");
            // The post is opened first and deleted afterwards, so the later send fails on the
            // server.
            NewsFeedDetailFragment detail = open(activity, refreshedHome(activity), "Say it fast.");
            rita.call("DELETE", API + "/v1/post/" + id, null);
            EditText box = detail.getView().findViewById(R.id.comment);
            box.setText("Too late?");
            detail.getView().findViewById(R.id.post_button).performClick();
            settle(1500);
            assertEquals(List.of("Unable to Post", "Your comment could not be posted. Please try again.", "OK"), alertTexts("Unable to Post"));
            // On failure the typed text is put back into the box.
            assertEquals("Too late?", box.getText().toString());
        } finally {
            rita.drop();
        }
    }

    /** F11: a reply to a comment, then a reply to that reply, each addressed to the one answered. */
    @Test
    public void F11() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        Fan sami = fan("Sami");
        try {
            String id = rita.post(new JSONObject().put("message", "Reply here.")).getString("id");
            // The comment is made by the second fan, so the first reply should be addressed to
            // that fan.
            String commentId = sami.call("POST", API + "/v1/post/" + id + "/comments",
                    new JSONObject().put("message", "First!")).getJSONObject("payload").getString("id");
            NewsFeedDetailFragment detail = open(activity, refreshedHome(activity), "Reply here.");
            EditText box = detail.getView().findViewById(R.id.comment);

            // The comment's reply button puts the box into reply mode, which the hint shows.
            comment(detail, "Sami Fan  First!").findViewById(R.id.reply_button).performClick();
            assertEquals("Write a reply…", box.getHint().toString());
            box.setText("Not quite.");
            detail.getView().findViewById(R.id.post_button).performClick();
            settle(1500);
            View reply = reply(detail, "Test Fan  Not quite.");

            // Replying to the seed user's own reply addresses the second reply to ME.
            reply.findViewById(R.id.reply_button).performClick();
            box.setText("Or was it?");
            detail.getView().findViewById(R.id.post_button).performClick();
            settle(1500);
            assertNotNull(reply(detail, "Test Fan  Or was it?"));

            // The first comment's comment_replies array holds both replies in the order sent.
            JSONArray replies = call("GET", API + "/v1/post/" + id, myToken(), null).getJSONObject("payload")
                    .getJSONObject("comments").getJSONArray("comments").getJSONObject(0).getJSONArray("comment_replies");
            // Confirms that this first comment is the one the second fan made, so the replies were
            // checked under the right comment.
            assertEquals(commentId, call("GET", API + "/v1/post/" + id, myToken(), null).getJSONObject("payload")
                    .getJSONObject("comments").getJSONArray("comments").getJSONObject(0).getString("id"));
            assertEquals("Not quite.", replies.getJSONObject(0).getString("message"));
            // to_user_id shows who each reply answered: first the second fan, then the seed user.
            assertEquals(sami.id, replies.getJSONObject(0).getString("to_user_id"));
            assertEquals("Or was it?", replies.getJSONObject(1).getString("message"));
            assertEquals(ME, replies.getJSONObject(1).getString("to_user_id"));
        } finally {
            rita.drop();
            sami.drop();
        }
    }

    /** F12: votes on a comment and on a reply; both are there when the post is opened again. */
    @Test
    public void F12() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        Fan sami = fan("Sami");
        try {
            String id = rita.post(new JSONObject().put("message", "Vote below.")).getString("id");
            String commentId = sami.call("POST", API + "/v1/post/" + id + "/comments",
                    new JSONObject().put("message", "Up me")).getJSONObject("payload").getString("id");
            // The first fan replies to the second fan's comment, giving a reply to vote on.
            rita.call("POST", API + "/v1/comment/" + commentId + "/replies", new JSONObject().put("message", "Down me"));
            ListView list = refreshedHome(activity);
            NewsFeedDetailFragment detail = open(activity, list, "Vote below.");
            comment(detail, "Sami Fan  Up me").findViewById(R.id.like_button).performClick();
            reply(detail, "Rita Fan  Down me").findViewById(R.id.dislike_button).performClick();
            // Both votes go out before one settle, as independent requests.
            settle(1500);

            activity.onBackPressed();
            settle(1500);
            // Reopening from the same list reloads the detail, so the votes must come from the
            // server.
            detail = open(activity, list, "Vote below.");
            assertVotes(comment(detail, "Sami Fan  Up me"), true, "1", false, "");
            assertVotes(reply(detail, "Rita Fan  Down me"), false, "", true, "1");
        } finally {
            rita.drop();
            sami.drop();
        }
    }

    /** F13: a comment's options: copy, report, and delete for the user's own comment and reply. */
    @Test
    public void F13() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            String id = rita.post(new JSONObject().put("message", "Options here.")).getString("id");
            String ritaComment = rita.call("POST", API + "/v1/post/" + id + "/comments",
                    new JSONObject().put("message", "Copy me")).getJSONObject("payload").getString("id");
            // The seed user's own comment and reply are made over HTTP with its token, so the
            // delete item must show for them.
            call("POST", API + "/v1/post/" + id + "/comments", myToken(), new JSONObject().put("message", "Delete me"));
            call("POST", API + "/v1/comment/" + ritaComment + "/replies", myToken(), new JSONObject().put("message", "Me too"));
            ListView list = refreshedHome(activity);
            NewsFeedDetailFragment detail = open(activity, list, "Options here.");

            // The options menu opens from a tap on the comment's message text; delete stays hidden
            // on another user's comment.
            PopupMenu menu = menuOf(comment(detail, "Rita Fan  Copy me").findViewById(R.id.message));
            assertFalse(menu.getMenu().findItem(R.id.delete).isVisible());
            choose(menu, R.id.copy);
            // The clipboard holds the message alone, without the author's name.
            assertEquals("Copy me", clipboard());
            assertNotNull(alertTexts("Comment Copied"));

            // Report goes through the chooser installed by installApps; the mail intent sits
            // inside it as EXTRA_INTENT.
            choose(menuOf(comment(detail, "Rita Fan  Copy me").findViewById(R.id.message)), R.id.abuse);
            Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("report-abuse@grandstand.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            // The subject carries the comment's server id.
            assertEquals("Abuse Report for Comment with ID: " + ritaComment, mail.getStringExtra(Intent.EXTRA_SUBJECT));

            menu = menuOf(comment(detail, "Test Fan  Delete me").findViewById(R.id.message));
            assertTrue(menu.getMenu().findItem(R.id.delete).isVisible());
            choose(menu, R.id.delete);
            menu = menuOf(reply(detail, "Test Fan  Me too").findViewById(R.id.message));
            choose(menu, R.id.delete);
            // Deleted items stay in place as "Comment Deleted." in light grey until the post is
            // loaded again.
            for (View deleted : List.of(comment(detail, "Test Fan  Comment Deleted."), reply(detail, "Test Fan  Comment Deleted."))) {
                assertEquals(activity.getColor(R.color.light_grey), ((TextView) deleted.findViewById(R.id.message)).getCurrentTextColor());
            }

            activity.onBackPressed();
            settle(1500);
            // After reopening, the deleted comment and reply are gone entirely and the other
            // user's comment remains.
            List<String> shown = AppStart.textsShown(open(activity, list, "Options here.").getView());
            assertTrue(shown.contains("Rita Fan  Copy me"));
            assertFalse(shown.contains("Test Fan  Delete me"));
            assertFalse(shown.contains("Test Fan  Me too"));
            assertFalse(shown.contains("Test Fan  Comment Deleted."));
        } finally {
            rita.drop();
        }
    }

    /** F14: the share menu: copy the link, mail it, text it, tweet it. */
    @Test
    public void F14() throws Exception {
        MainActivity activity = signedInHome();
        ListView list = home(activity).getListView();
        String message = "Comets vs Hawks tonight. Who's watching?";
        // The seed post's share link; its id is the same one the abuse subject in F15 carries.
        String url = "https://sportsclub.example/post/6";

        // Copy puts the link on the clipboard and raises the Link Copied alert.
        choose(menuOf(row(list, message).findViewById(R.id.post_action_share_button)), R.id.copy);
        assertEquals(url, clipboard());
        assertEquals(List.of("Link Copied", "The link for this post was copied successfully.", "OK"), alertTexts("Link Copied"));

        choose(menuOf(row(list, message).findViewById(R.id.post_action_share_button)), R.id.mail);
        // Mail goes through the chooser, so the mail intent is its EXTRA_INTENT, with the link in
        // the text.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I saw this on Pellevik...", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(url));

        choose(menuOf(row(list, message).findViewById(R.id.post_action_share_button)), R.id.text);
        // The text share is started directly, not through the chooser: an sms: URI with the
        // message in sms_body.
        Intent sms = nextStarted();
        assertEquals("sms:", sms.getDataString());
        assertEquals("I saw this on Pellevik: " + url, sms.getStringExtra("sms_body"));

        choose(menuOf(row(list, message).findViewById(R.id.post_action_share_button)), R.id.twitter);
        Intent tweet = nextStarted();
        // The tweet opens a web intent URL; the decoded text parameter must end with the share
        // sentence and the link.
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(tweet.getData().getQueryParameter("text").endsWith("Just saw this on @SampleFeed: " + url));
    }

    /** F15: the more menu: report any post; edit and delete only one's own. */
    @Test
    public void F15() throws Exception {
        MainActivity activity = signedInHome();
        // The user's own post is made over HTTP before the try, so its id exists for the cleanup
        // in finally.
        String id = call("POST", API + "/v1/post", myToken(), new JSONObject().put("message", "My own post.")).getJSONObject("payload").getString("id");
        try {
            ListView list = refreshedHome(activity);
            // On another user's post the more menu hides delete and edit.
            PopupMenu menu = menuOf(row(list, "Comets vs Hawks tonight. Who's watching?").findViewById(R.id.more_button));
            assertFalse(menu.getMenu().findItem(R.id.delete).isVisible());
            assertFalse(menu.getMenu().findItem(R.id.edit).isVisible());
            choose(menu, R.id.abuse);
            Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            // Report on a post uses a different address than report on a comment in F13.
            assertEquals("report-abuse@sportsfeed.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Abuse Report for Post with ID: 6", mail.getStringExtra(Intent.EXTRA_SUBJECT));

            // Edit on the user's own post opens the compose fragment; back returns to the feed.
            choose(menuOf(row(list, "My own post.").findViewById(R.id.more_button)), R.id.edit);
            assertTrue(activity.getFragmentManager().findFragmentByTag("compose") instanceof ComposeFragment);
            activity.onBackPressed();
            settle(1500);

            PostView mine = row(list, "My own post.");
            menu = menuOf(mine.findViewById(R.id.more_button));
            assertTrue(menu.getMenu().findItem(R.id.delete).isVisible());
            choose(menu, R.id.delete);
            assertEquals(List.of("Confirm Delete", "Are you sure you want to delete this post?", "Delete", "Cancel"), alertTexts("Confirm Delete"));
            // The first alert button confirms the delete.
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_button_1).performClick();
            settle(500);
            // The row hides after half a second, and after two more seconds the post has left the
            // adapter.
            assertEquals(View.GONE, mine.getVisibility());
            settle(2000);
            assertFalse(messages(list).contains("My own post."));
        } finally {
            // The post was normally deleted by the test already, so a failing delete is ignored
            // here.
            deleteQuietly(id);
        }
    }

    /** F16: tagged people: the self menu removes the user's tag; the list follows the others. */
    @Test
    public void F16() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        Fan sami = fan("Sami");
        // The seed user tags itself and both fans, so the card names the user and "2 others".
        String id = call("POST", API + "/v1/post", myToken(), new JSONObject().put("message", "With the crew.")
                .put("utags", new JSONArray().put(new JSONObject().put("id", ME))
                        .put(new JSONObject().put("id", rita.id)).put(new JSONObject().put("id", sami.id))))
                .getJSONObject("payload").getString("id");
        try {
            ListView list = refreshedHome(activity);
            PostView card = row(list, "With the crew.");
            assertTrue(AppStart.textsShown(card).containsAll(List.of("Test Fan", "and", "2 others")));
            // The others label opens the tagged-users fragment with a RecyclerView.
            card.findViewById(R.id.others).performClick();
            settle(2500);

            assertTrue(AppStart.textsShown(activity.getWindow().getDecorView()).contains("Tagged People"));
            RecyclerView people = activity.getFragmentManager().findFragmentByTag("tagged-users").getView().findViewById(R.id.recycler_view);
            View ritaRow = child(people, "Rita Fan");
            // A missing row is null; the list's shown texts go into the failure message.
            assertNotNull(AppStart.textsShown(people).toString(), ritaRow);
            assertEquals(R.drawable.crew_list_add, icon(ritaRow.findViewById(R.id.button)));
            // The follow button on a tagged person's row switches its icon from add to added once
            // the server answers.
            ritaRow.findViewById(R.id.button).performClick();
            settle(2000);
            assertEquals(R.drawable.crew_list_added, icon(child(people, "Rita Fan").findViewById(R.id.button)));

            // Tapping the user's own row opens a popup whose remove item untags the user.
            child(people, "Test Fan").performClick();
            choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.tagged_user_options_remove);
            settle(2000);
            // The self row is gone, two tagged people remain, and the card now names the first fan
            // and "1 other".
            assertNull(child(people, "Test Fan"));
            assertEquals(2, people.getAdapter().getItemCount());
            assertTrue(AppStart.textsShown(card).containsAll(List.of("Rita Fan", "and", "1 other")));
        } finally {
            // The post is deleted before the fans it tags are dropped.
            deleteQuietly(id);
            rita.drop();
            sami.drop();
        }
    }

    /**
     * F17: a post's media: a photo opens the lightbox, which draws the picture from the server; an
     * uploaded video opens the player, a link the browser.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void F17() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            // A 64x40 image filled with one colour gives a known pixel to look for once the
            // lightbox has drawn it.
            BufferedImage picture = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics paint = picture.getGraphics();
            paint.setColor(new java.awt.Color(0xC81E5A));
            paint.fillRect(0, 0, 64, 40);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            String photo = "https://s3.us-west-2.amazonaws.com/stub_uploads/f17-pier.png";
            // The PNG goes to the stub storage with a raw PUT, so the app can fetch it from the
            // photo URL.
            send("PUT", photo, null, "image/png", png.toByteArray());
            rita.post(new JSONObject().put("message", "Pier at dawn.").put("photo_url", photo));
            // A URL under the video host in the message text makes the post a video post with a
            // play overlay.
            rita.post(new JSONObject().put("message", "Clip: " + VIDEO + "pier-clip.m4v"));
            // source_link, source_name and photo_title make a link preview card.
            rita.post(new JSONObject().put("message", "Worth a read.").put("source_link", "https://sportsclub.example/news/gulls")
                    .put("source_name", "Sports Club").put("photo_title", "Gulls sign a new coach"));
            ListView list = refreshedHome(activity);

            row(list, "Pier at dawn.").findViewById(R.id.post_media).performClick();
            Intent lightbox = nextStarted();
            assertEquals(LightboxActivity.class.getName(), lightbox.getComponent().getClassName());
            assertEquals(photo, lightbox.getStringExtra("source_value"));
            // nextStarted only recorded the lightbox intent; the activity is built from it here so
            // its image view loads the photo.
            View image = Robolectric.buildActivity(LightboxActivity.class, lightbox).setup().get().findViewById(R.id.lightbox_image);
            settle(2000);
            // With native graphics the view is really drawn into a bitmap of its own size.
            Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            image.draw(new Canvas(drawn));
            // The centre pixel must be the fill colour with full alpha, as ARGB_8888 pixels carry
            // an alpha byte.
            assertEquals(0xFFC81E5A, drawn.getPixel(image.getWidth() / 2, image.getHeight() / 2));

            View clip = row(list, "Clip:").findViewById(R.id.post_media);
            assertEquals(View.VISIBLE, clip.findViewById(R.id.play_video).getVisibility());
            clip.performClick();
            Intent video = nextStarted();
            assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
            // The player gets the video URL exactly as it appears in the post.
            assertEquals(VIDEO + "pier-clip.m4v", video.getStringExtra("extra_video_url"));

            View link = row(list, "Worth a read.").findViewById(R.id.post_media);
            assertTrue(AppStart.textsShown(link).containsAll(List.of("Gulls sign a new coach", "Sports Club")));
            // A link post opens in the app's web fragment, not in the browser installed by
            // installApps.
            link.performClick();
            settle(1000);
            ArticleWebViewFragment web = (ArticleWebViewFragment) activity.getFragmentManager().findFragmentByTag("web");
            assertEquals("https://sportsclub.example/news/gulls", web.getUrl());
        } finally {
            rita.drop();
        }
    }

    /** F18: a link in a post opens in the app's browser; its share menu copies and mails the page. */
    @Test
    public void F18() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            rita.post(new JSONObject().put("message", "Tickets: https://sportsclub.example/tickets"));
            ListView list = refreshedHome(activity);
            // The message text holds a URLSpan made from the link; calling its onClick does what a
            // tap on the link does.
            TextView message = row(list, "Tickets:").getTitleView().findViewById(R.id.message);
            android.text.style.URLSpan[] links = ((android.text.Spanned) message.getText())
                    .getSpans(0, message.getText().length(), android.text.style.URLSpan.class);
            links[0].onClick(message);
            settle(1000);

            ArticleWebViewFragment web = (ArticleWebViewFragment) activity.getFragmentManager().findFragmentByTag("web");
            android.webkit.WebView page = web.getView().findViewById(R.id.webview);
            // The shadow WebView records the last URL it was asked to load.
            assertEquals("https://sportsclub.example/tickets", shadowOf(page).getLastLoadedUrl());

            choose(menuOf(web.getView().findViewById(R.id.share_button)), R.id.copy);
            assertEquals("https://sportsclub.example/tickets", clipboard());
            choose(menuOf(web.getView().findViewById(R.id.share_button)), R.id.mail);
            Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            // Mail from the web page uses its own subject line.
            assertEquals("URL from Sportvox", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            rita.drop();
        }
    }

    /** F19: a photo picked for a post shows its upload on the feed; the X cancels the upload. */
    @Test
    public void F19() throws Exception {
        MainActivity activity = signedInHome();
        // The storage permission is granted up front so picking a photo is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The gallery provider must exist before the picked content URI is opened.
        Gallery.install();
        activity.findViewById(R.id.open_media).performClick();
        settle(1500);
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.photo_choose);
        // The pick is started for a result, and its action must be GET_CONTENT.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result hands back the gallery photo's URI as the picked item.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Gallery.PHOTO));
        // Polls at most 5 s in 100 ms steps, up to 50 settles, until the user has a pending
        // upload, and only then leaves compose.
        for (int waited = 0; waited < 5000 && !AppSettings.getInstance().currentUser.hasPendingUploads(); waited += 100) {
            settle(100);
        }
        activity.onBackPressed();
        settle(300);

        UploadProgressView bar = home(activity).uploadProgressView;
        // The upload bar is attached straight to the home fragment's root view.
        assertEquals(home(activity).getView(), bar.getParent());
        // The upload id is kept so the server's job list can be checked before and after the
        // cancel.
        String uploadId = bar.upload.uploadId;
        assertTrue(pendingUploadIds().contains(uploadId));
        // The cancel X is the bar's ImageButton; every ImageButton child is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        settle(1500);
        // Cancelling removes the job on the server and drops the bar from the fragment and from
        // its parent.
        assertFalse(pendingUploadIds().contains(uploadId));
        assertNull(home(activity).uploadProgressView);
        assertNull(bar.getParent());
    }

    /** M01: a video uploaded to the media host plays; the close button ends the player. */
    @Test
    public void M01() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            // The fan puts a short byte array on the media host and gets back its URL.
            String videoUrl = rita.uploadVideo(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            rita.post(new JSONObject().put("message", "Watch this " + videoUrl));
            row(refreshedHome(activity), "Watch this").findViewById(R.id.post_media).performClick();
            Intent intent = nextStarted();

            // The player is built from the recorded intent, then given 2 s to load.
            ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
            settle(2000);
            // A hidden loading view and no alert mean the player took the video.
            assertEquals(View.GONE, player.get().findViewById(R.id.loading).getVisibility());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            player.get().findViewById(R.id.close).performClick();
            // The close button finishes the player activity.
            assertTrue(player.get().isFinishing());
        } finally {
            rita.drop();
        }
    }

    /** M01 with a video the media host does not have: the player's error alert. */
    @Test
    public void PLAY_VIDEO_missing_video_alerts() throws Exception {
        MainActivity activity = signedInHome();
        Fan rita = fan("Rita");
        try {
            // A URL under the video host whose file was never uploaded.
            rita.post(new JSONObject().put("message", "Lost clip " + VIDEO + "never-uploaded.m4v"));
            row(refreshedHome(activity), "Lost clip").findViewById(R.id.post_media).performClick();
            Robolectric.buildActivity(VideoPlayerActivity.class, nextStarted()).setup();
            settle(2000);
            // The player's error alert must show its title and message.
            assertTrue(AppStart.textsShown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                    .containsAll(List.of("Unable to Load", "Unable to play the video.")));
        } finally {
            rita.drop();
        }
    }

    // ---- the app ----

    private static final String VIDEO = "https://res.cloudinary.com/example-cloud/video/upload/";

    /** Signed in as the seed user at the previous start, the app opens on the home feed. */
    static MainActivity signedInHome() throws Exception {
        // The share chooser, messages app and browser must exist before the app starts intents for
        // them.
        installApps();
        AppStart.launch();
        settle(1000);
        // The seed user's login payload is handed to AppSettings as the app would store it after
        // signing in.
        AppSettings.getInstance().handleLogin(StubServerClient.signIn("test@pellevik.example", "password1"));
        // Clearing the static instance and calling init again makes AppSettings be built afresh
        // from the application, as at a new start.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        // The second launch is expected to open MainActivity on the home feed; 4 s lets the feed
        // load.
        MainActivity activity = (MainActivity) AppStart.launch();
        settle(4000);
        return activity;
    }

    /** The apps a phone has besides this one: the share chooser, a messages app and a browser. */
    static void installApps() {
        // The shadow package manager takes the extra activities so implicit intents resolve.
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
        // The messages app answers VIEW intents on the sms scheme.
        sms.addDataScheme("sms");
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        // The browser answers VIEW on https in the browsable category.
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        // Package and class names pair up by index with the filters below.
        String[][] names = {{"android", "com.android.internal.app.ChooserActivity"},
                {"com.example.messages", "com.example.messages.Compose"}, {"com.example.browser", "com.example.browser.Open"}};
        IntentFilter[] filters = {chooser, sms, browser};
        for (int i = 0; i < filters.length; i++) {
            ComponentName app = new ComponentName(names[i][0], names[i][1]);
            // Implicit starts only match activities whose filter has the default category, so each
            // filter gets it.
            filters[i].addCategory(Intent.CATEGORY_DEFAULT);
            // addActivityIfNotPresent keeps a second call from adding the same activity twice.
            apps.addActivityIfNotPresent(app);
            apps.addIntentFilterForActivity(app, filters[i]);
        }
    }

    static NewsFeedFragment home(MainActivity activity) {
        // The home feed is the fragment added under the tag "home".
        return (NewsFeedFragment) activity.getFragmentManager().findFragmentByTag("home");
    }

    /** Pulls the home feed to refresh (after the feed's 3 s pause between refreshes). */
    static ListView refreshedHome(MainActivity activity) throws Exception {
        // 3.1 s is past the feed's 3 s pause, so onRefresh is not skipped; then 2 s for the
        // answer.
        settle(3100);
        home(activity).onRefresh();
        settle(2000);
        // The list is fetched again after the refresh.
        return home(activity).getListView();
    }

    static NewsFeedPost post(ListView list, int position) {
        // Casts the adapter item; callers pass only positions that hold posts.
        return (NewsFeedPost) list.getAdapter().getItem(position);
    }

    static List<String> messages(ListView list) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items that are not posts, such as header rows, are skipped.
            if (list.getAdapter().getItem(i) instanceof NewsFeedPost) {
                messages.add(post(list, i).message);
            }
        }
        return messages;
    }

    /** The list row of the post whose message starts with the text, scrolled into view. */
    static PostView row(ListView list, String message) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NewsFeedPost && ((NewsFeedPost) item).message.startsWith(message)) {
                // setSelection scrolls the item into view and the short settle lays out its row.
                list.setSelection(i);
                settle(200);
                // Adapter position minus the first visible position gives the child index: item 7
                // with item 5 at the top is child 2.
                return (PostView) list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // The failure lists every message in the feed.
        throw new AssertionError("no post " + message + " in " + messages(list));
    }

    /** Taps the row of the post, as a finger on the list does. */
    static void click(ListView list, String message) throws Exception {
        PostView row = row(list, message);
        // performItemClick with the row's position and id goes through the list's item-click
        // listener, as a tap on the list does.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle(2000);
    }

    static NewsFeedDetailFragment open(MainActivity activity, ListView list, String message) throws Exception {
        click(list, message);
        // The detail fragment is found under "post-detail"; it is null if the tap did not open
        // one.
        return (NewsFeedDetailFragment) activity.getFragmentManager().findFragmentByTag("post-detail");
    }

    static PostView postView(Fragment detail) {
        // The post card inside a detail fragment's view.
        return detail.getView().findViewById(R.id.post);
    }

    /** The comment of the detail screen whose own text (name, two spaces, message) is given. */
    static PostCommentView comment(Fragment detail, String text) {
        // The text must equal the comment's message view exactly, unlike row, which matches a
        // prefix.
        return shown(find(detail.getView(), PostCommentView.class, text), detail, text);
    }

    static CommentReplyView reply(Fragment detail, String text) {
        // Same search as comment, but for reply views.
        return shown(find(detail.getView(), CommentReplyView.class, text), detail, text);
    }

    static <T> T shown(T found, Fragment screen, String text) {
        // A missing view fails with every text the screen shows, which makes the failure readable.
        if (found == null) {
            throw new AssertionError("no " + text + " in " + AppStart.textsShown(screen.getView()));
        }
        return found;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first search from the given view; the first view of the type whose message text
        // matches is returned.
        if (type.isInstance(view) && text.equals(((TextView) view.findViewById(R.id.message)).getText().toString())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree matches.
        return null;
    }

    /** The child row of a list showing the text. */
    static View child(ViewGroup list, String text) {
        // Only direct children that are laid out are searched, so a row scrolled off screen is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStart.textsShown(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void assertVotes(View votes, boolean up, String ups, boolean down, String downs) {
        Button like = votes.findViewById(R.id.like_button);
        Button dislike = votes.findViewById(R.id.dislike_button);
        // Both the selected state and the count text are checked for each button.
        assertEquals(up, like.isSelected());
        assertEquals(ups, like.getText().toString());
        assertEquals(down, dislike.isSelected());
        assertEquals(downs, dislike.getText().toString());
    }

    static int icon(View image) {
        // Compares by the drawable resource the image was created from, so callers pass R.drawable
        // ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Taps the view and gives back the popup menu it opens. */
    static PopupMenu menuOf(View view) throws Exception {
        // The click opens the popup, and the short settle lets it be shown before the latest one
        // is taken.
        view.performClick();
        settle(200);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu menu, int itemId) throws Exception {
        // Invokes the menu's item listener directly with the item, then gives the app 1.5 s for
        // what the item does.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle(1500);
    }

    /** The texts of the alert showing with this title (the feed may have put another over it). */
    static List<String> alertTexts(String title) {
        // Every shown dialog is searched because another alert may sit on top; only one still
        // showing with the title counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            List<String> texts = AppStart.textsShown(dialog.getWindow().getDecorView());
            if (dialog.isShowing() && texts.contains(title)) {
                return texts;
            }
        }
        // No showing alert with that title fails the test.
        throw new AssertionError("no alert " + title);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip, as text.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    static Intent nextStarted() {
        // Takes the next recorded activity intent, or null if none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Deletes the user's own post made for a test, unless the test deleted it already. */
    static void deleteQuietly(String postId) {
        try {
            // call throws AssertionError on a 4xx or 5xx answer, such as a post already deleted,
            // which is caught here.
            call("DELETE", API + "/v1/post/" + postId, myToken(), null);
        } catch (AssertionError | Exception alreadyGone) {
            // deleted by the job itself
        }
    }

    static String myToken() {
        // The current user's access token, sent as the raw Authorization value for the user's own
        // calls.
        return AppSettings.getInstance().currentUser.accessToken;
    }

    /** Lets real time pass for the servers' answers, and the app's clock with it for its delays. */
    static void settle(long millis) throws InterruptedException {
        // Each round moves the looper's clock 50 ms and sleeps 50 ms: settle(1500) is 30 rounds.
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // A last idle runs whatever is due once the time has passed.
        ShadowLooper.idleMainLooper();
    }

    /** The ids of the user's uploads the server has not completed. */
    static List<String> pendingUploadIds() throws Exception {
        // The server's list of the user's upload jobs not yet completed.
        JSONArray jobs = call("GET", API + "/v1/user/" + ME + "/upload/all", myToken(), null).getJSONArray("payload");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < jobs.length(); i++) {
            ids.add(jobs.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** The phone's photo gallery, holding one small JPEG. */
    public static final class Gallery extends ContentProvider {
        static final String AUTHORITY = "com.example.gallery";
        /**
         * The one photo URI the gallery answers for.
         */
        static final Uri PHOTO = Uri.parse("content://" + AUTHORITY + "/pier.jpg");

        static void install() throws Exception {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A blank 64x48 JPEG, made once per install.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            // Registers the provider under AUTHORITY so the content resolver finds it.
            Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
            // The supplier hands out a new stream on each open, so the app can read the photo more
            // than once.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(PHOTO, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG, so the app treats the pick as a photo.
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations hold no data and return null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the server, as other people ----

    /** A throwaway fan, registered and verified on the server, deleted by drop(). */
    static final class Fan {
        /**
         * The fan's user id on the server, used in URLs and in tags.
         */
        final String id;
        /**
         * The fan's client token, sent as the raw Authorization value on its calls.
         */
        final String token;

        Fan(String id, String token) {
            this.id = id;
            this.token = token;
        }

        JSONObject post(JSONObject body) throws Exception {
            // Returns the new post's payload, which includes its id.
            return call("POST", API + "/v1/post", body).getJSONObject("payload");
        }

        JSONObject call(String method, String url, JSONObject body) throws Exception {
            // Goes to the shared call with this fan's token as the Authorization value.
            return FeedJobsTest.call(method, url, token, body);
        }

        /** A call to the comments service, as this fan or with the given client token. */
        JSONObject comments(String method, String path, JSONObject body, String asToken) throws Exception {
            // The comments service takes an Authorization value built by SecurityUtil from a
            // client token, the fan's own unless asToken is given.
            String auth = SecurityUtil.generateAuthToken(Map.of("token", asToken == null ? token : asToken));
            return FeedJobsTest.call(method, "https://commenting-api.example" + path, auth, body);
        }

        /** Puts the bytes on the media host the way the app uploads a video; gives the video's URL. */
        String uploadVideo(byte[] video) throws Exception {
            // The media API first hands out a signed upload slot for the post directory.
            JSONObject slot = call("POST", "https://media.example/images/signature", new JSONObject().put("directory", "post"));
            String boundary = "feedjobs";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The slot's four fields become plain form parts, each opened by the boundary line.
            for (String field : List.of("public_id", "timestamp", "api_key", "signature")) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n"
                        + slot.get(field) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The file part follows with its own name and content type, then the raw bytes.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.m4v\"\r\n"
                    + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(video);
            // The closing boundary ends with two dashes.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // The multipart content type must name the same boundary; the answer's secure_url is
            // the video's address.
            return new JSONObject(send("POST", "https://api.cloudinary.com/v1_1/example-cloud/video/upload", null,
                    "multipart/form-data; boundary=" + boundary, body.toByteArray())).getString("secure_url");
        }

        void drop() throws Exception {
            // A DELETE on the user resource as this fan removes its account.
            call("DELETE", API + "/v2/user", null);
        }
    }

    static Fan fan(String firstName) throws Exception {
        // nanoTime makes each e-mail unique, so two fans with the same first name never clash.
        String email = firstName.toLowerCase() + System.nanoTime() + "@fans.example";
        // Registration is sent without Authorization and answers a reg_token.
        String regToken = call("POST", API + "/v2/user", null, new JSONObject().put("type", "EMAIL").put("email", email)
                .put("password", "password9").put("first_name", firstName).put("last_name", "Fan"))
                .getJSONObject("payload").getString("reg_token");
        // A VERIFY sign-in exchanges the reg_token for a login carrying the profile and a client
        // token.
        JSONObject login = call("POST", API + "/v2/token", null, new JSONObject().put("type", "VERIFY").put("token", regToken))
                .getJSONObject("payload");
        return new Fan(login.getJSONObject("profile").getJSONObject("user").getString("id"), login.getString("client_token"));
    }

    static JSONObject call(String method, String url, String authorization, JSONObject body) throws Exception {
        String answer = send(method, url, authorization, "application/json",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
        // An empty answer becomes an empty object, so bodiless answers such as a DELETE's do not
        // fail parsing.
        return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
    }

    static String send(String method, String url, String authorization, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", type);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // The status is read first to choose between the normal stream and the error stream.
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The error stream can be null, which gives an empty text.
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                // Any 4xx or 5xx fails with method, URL, status and body, so a test shows what the
                // server said.
                throw new AssertionError(method + " " + url + " -> " + status + " " + text);
            }
            return text;
        }
    }
}
