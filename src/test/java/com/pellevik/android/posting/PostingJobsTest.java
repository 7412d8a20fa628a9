package com.pellevik.android.posting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.social.TwitterLoginActivity;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.Venue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The posting jobs: from the home feed's composer to the feed. */
@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {

    private MainActivity activity;

    /** P01: type a text, "Post"; the composer closes and the post heads the home feed. */
    @Test
    public void P01() throws Exception {
        NewsFeedFragment home = signedInHome();
        home.getView().findViewById(R.id.what_is_on_your_mind).performClick();
        settle(500);
        typeAndPost("First whistle in ten minutes!");

        assertNull(activity.getFragmentManager().findFragmentByTag("compose"));
        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("First whistle in ten minutes!", post.message);
        assertTrue(feedShown(home).contains("First whistle in ten minutes!"));
        deleteMine(post);
    }

    /** P01 checks: the counter turns pink past 500; empty and too long posts are refused. */
    @Test
    public void P01_checks() throws Exception {
        signedInHome().getView().findViewById(R.id.what_is_on_your_mind).performClick();
        settle(500);
        View compose = composer().getView();
        TextView counter = compose.findViewById(R.id.character_count);

        typeAndPost("   ");
        assertEquals(activity.getString(R.string.post_empty_body), alert(activity.getString(R.string.post_empty_title)).get(1));

        char[] longText = new char[501];
        Arrays.fill(longText, 'a');
        ((EditText) compose.findViewById(R.id.compose)).setText(new String(longText));
        assertEquals("501", counter.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.pink), counter.getCurrentTextColor());
        activity.findViewById(R.id.right_button).performClick();
        settle(500);
        assertEquals(activity.getString(R.string.post_long_body), alert(activity.getString(R.string.post_long_title)).get(1));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("compose"));
    }

    /** P02: the home feed's camera button, "take photo", the camera's picture goes up to S3 and
     * the post carries it. */
    @Test
    public void P02() throws Exception {
        NewsFeedFragment home = signedInHome();
        byte[] jpeg = jpeg();
        Intent camera = pickFromMediaMenu(home, R.id.photo_take, MediaStore.ACTION_IMAGE_CAPTURE);
        writeCameraOutput(camera, jpeg);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle(4000);
        assertEquals(View.VISIBLE, composer().getView().findViewById(R.id.upload_layout).getVisibility());
        // One picture or video a post: the camera button now refuses.
        composer().getView().findViewById(R.id.camera).performClick();
        assertEquals(activity.getString(R.string.one_picture_body), alert(activity.getString(R.string.one_picture_title)).get(1));

        typeAndPost("Seats with a view");

        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Seats with a view", post.message);
        assertTrue(post.photoUrl, post.photoUrl.startsWith("https://s3.us-west-2.amazonaws.com/stub_uploads/"));
        assertTrue(StubServerClient.send("GET", post.photoUrl, null).length() > 0);
        deleteMine(post);
    }

    /** P03: "take video", the clip goes up to Cloudinary; the post links it as its video. */
    @Test
    public void P03() throws Exception {
        NewsFeedFragment home = signedInHome();
        Intent camera = pickFromMediaMenu(home, R.id.video_take, MediaStore.ACTION_VIDEO_CAPTURE);
        writeCameraOutput(camera, "a small clip standing in for an mp4".getBytes());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle(5000);
        View compose = composer().getView();
        assertEquals(View.VISIBLE, compose.findViewById(R.id.video_indicator).getVisibility());

        typeAndPost("Watch this dunk");

        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Watch this dunk", post.message);
        assertTrue(post.sourceLink, post.sourceLink.startsWith("https://res.cloudinary.com/example-cloud/video/upload/"));
        assertEquals("a small clip standing in for an mp4", StubServerClient.send("GET", post.sourceLink, null));
        deleteMine(post);
    }

    /** P03 check: a clip over the 10983040-byte limit is refused before it is sent. */
    @Test
    public void P03_too_large() throws Exception {
        NewsFeedFragment home = signedInHome();
        Intent camera = pickFromMediaMenu(home, R.id.video_take, MediaStore.ACTION_VIDEO_CAPTURE);
        writeCameraOutput(camera, new byte[10983041]);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle(3000);

        assertEquals("Your video file is too large to upload.", alert("Error").get(1));
        assertEquals(View.GONE, composer().getView().findViewById(R.id.upload_layout).getVisibility());
    }

    /** P04: "Add tags", tap a team, Done; the post is tagged with it. */
    @Test
    public void P04() throws Exception {
        NewsFeedFragment home = signedInHome();
        home.getView().findViewById(R.id.what_is_on_your_mind).performClick();
        settle(500);
        composer().getView().findViewById(R.id.team_tags).performClick();
        settle(2000);
        Fragment tags = activity.getFragmentManager().findFragmentByTag("team-tags");
        tapRow(tags.getView().findViewById(android.R.id.list), "Valley Hawks");
        activity.findViewById(R.id.right_button).performClick();
        settle(1000);
        assertEquals("Valley Hawks", ((TextView) composer().getView().findViewById(R.id.team_tags)).getText().toString());

        typeAndPost("Hawks by ten");

        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Hawks by ten", post.message);
        assertEquals("Valley Hawks", post.teams.get(0).name);
        deleteMine(post);
    }

    /** P05: "Add people", type a name, tap the match, again for a second; the post tags both users. */
    @Test
    public void P05() throws Exception {
        NewsFeedFragment home = signedInHome();
        home.getView().findViewById(R.id.what_is_on_your_mind).performClick();
        settle(500);
        composer().getView().findViewById(R.id.people_tags).performClick();
        settle(1000);
        Fragment people = activity.getFragmentManager().findFragmentByTag("people-tags");
        EditText field = people.getView().findViewById(R.id.crew_complete);
        field.append("Jon");
        settle(2000);
        tapRow(people.getView().findViewById(android.R.id.list), "Jonas Berg");
        // The typed query went with the pick: only the tokens (their commas) are left.
        assertEquals("", field.getText().toString().replace(",", "").trim());
        field.append("May");
        settle(2000);
        tapRow(people.getView().findViewById(android.R.id.list), "Maya Lindqvist");
        activity.findViewById(R.id.right_button).performClick();
        settle(1000);
        assertEquals("Jonas Berg...", ((TextView) composer().getView().findViewById(R.id.people_tags)).getText().toString());

        typeAndPost("Road trip with Jonas");

        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Road trip with Jonas", post.message);
        assertEquals("3", post.userTags.get(0).userId);
        assertEquals("2", post.userTags.get(1).userId);
        assertTrue(feedShown(home).contains("Jonas Berg"));
        deleteMine(post);
    }

    /** P06: the phone may tell its location and was last 8.6 km from Metro Arena, 9.1 km from Harbor
     * City Stadium (whose degrees are nearer); the home feed's check-in button lists the venues
     * nearby, nearest first; tap one; the post is a check-in there. */
    @Test
    public void P06() throws Exception {
        NewsFeedFragment home = signedInHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.74);
        here.setLongitude(-122.33);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        home.getView().findViewById(R.id.open_check_in).performClick();
        settle(2000);
        ListView venues = activity.getFragmentManager().findFragmentByTag("checkin").getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Metro Arena", "5 Center Square, Metro City", "Harbor City Stadium", "1 Pier Road, Harbor City",
                "The Pier Sports Bar", "3 Pier Road, Harbor City"), AppStart.textsShown(venues));
        tapRow(venues, "Metro Arena");
        settle(1000);
        assertTrue(composer().getView().findViewById(R.id.checkin).isSelected());

        typeAndPost("Courtside tonight");

        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Metro Arena", post.venueName);
        assertTrue(post.isCheckin);
        assertTrue(feedShown(home).contains("Metro Arena"));
        deleteMine(post);
    }

    /** P06 without a location: check-in's search around the app's fallback centre (-33.85,151.21,
     * across the 180th meridian) lists the matches nearest first by great-circle distance; tapping
     * one checks the post in there. */
    @Test
    public void P06_search() throws Exception {
        signedInHome().getView().findViewById(R.id.open_check_in).performClick();
        settle(2000);
        Fragment checkin = activity.getFragmentManager().findFragmentByTag("checkin");
        ((SearchView) checkin.getView().findViewById(R.id.search_view)).setQuery("a", true);
        settle(2000);
        ListView venues = checkin.getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < venues.getAdapter().getCount(); i++) {
            names.add(((Venue) venues.getAdapter().getItem(i)).venueName);
        }
        assertEquals(Arrays.asList("Metro Arena", "The Pier Sports Bar", "Harbor City Stadium", "Ridgefield Stadium"), names);
        tapRow(venues, "Metro Arena");
        settle(1000);
        assertTrue(composer().getView().findViewById(R.id.checkin).isSelected());
    }

    /**
     * P06 with no last fix: the phone may tell its location but knows none yet; check-in opens and
     * its spinner goes away.
     */
    @Test
    public void P06_no_fix() throws Exception {
        NewsFeedFragment home = signedInHome();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.getView().findViewById(R.id.open_check_in).performClick();
        settle(2000);
        View checkin = activity.getFragmentManager().findFragmentByTag("checkin").getView();
        assertNotEquals("spinner still shown", View.VISIBLE, checkin.findViewById(R.id.loading).getVisibility());
    }

    /**
     * P07: Facebook hands off to its login screen; with a Facebook token the account is linked and
     * cross-posting is on. Twitter hands off to TwitterLoginActivity; its "connected" result turns
     * cross-posting on. The post goes up and Facebook's share dialog is handed the post.
     */
    @Test
    public void P07() throws Exception {
        NewsFeedFragment home = signedInHome();
        home.getView().findViewById(R.id.what_is_on_your_mind).performClick();
        settle(500);
        View compose = composer().getView();

        compose.findViewById(R.id.facebook).performClick();
        assertEquals(FacebookActivity.class.getName(), nextStartedForResult().intent.getComponent().getClassName());
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-test-fan", "stub-facebook-app", "fb-1",
                Arrays.asList("public_profile", "publish_actions"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3_600_000L), new Date(), null));
        compose.findViewById(R.id.facebook).performClick();
        settle(1500);
        assertTrue(compose.findViewById(R.id.facebook).isSelected());
        assertTrue(AppSettings.getInstance().currentUser.hasFacebookAuth);

        compose.findViewById(R.id.twitter).performClick();
        ShadowActivity.IntentForResult twitter = nextStartedForResult();
        assertEquals(TwitterLoginActivity.class.getName(), twitter.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(twitter.intent, 1000, null);
        assertTrue(compose.findViewById(R.id.twitter).isSelected());

        typeAndPost("Sharing this everywhere");

        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Sharing this everywhere", post.message);
        assertEquals(FacebookActivity.class.getName(), nextStartedForResult().intent.getComponent().getClassName());
        deleteMine(post);
        sendAs("test@pellevik.example", "password1", "DELETE", "https://api.example/v2/settings/facebook", null);
    }

    /** P08: a post's share menu, "Repost", "Post"; the feed now starts with my share of it, with
     * the tagged people of the post it shares. */
    @Test
    public void P08() throws Exception {
        NewsFeedFragment home = signedInHome();
        repost(home, "Comets vs Hawks tonight. Who's watching?");
        assertEquals("Repost", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, composer().getView().findViewById(R.id.camera).getVisibility());

        typeAndPost("");
        pullToRefresh(home);

        NewsFeedPost share = home.feedModel.posts.allItems.get(0);
        assertEquals("6", share.sharedPostId);
        assertEquals("Test Fan", share.posterName);
        deleteMine(share);

        // A post that tags people: the repost carries them.
        repost(home, "Ready for the season with @Maya.");
        assertEquals("Maya Lindqvist", ((TextView) composer().getView().findViewById(R.id.people_tags)).getText().toString());
        typeAndPost("");
        pullToRefresh(home);
        share = home.feedModel.posts.allItems.get(0);
        assertEquals("4", share.sharedPostId);
        assertEquals("2", share.userTags.get(0).userId);
        deleteMine(share);
    }

    /**
     * P08 errors: a poster who blocked me: the blocked alert; a post deleted while the repost was
     * written: "Post Deleted". Either way the composer closes.
     */
    @Test
    public void P08_errors() throws Exception {
        NewsFeedFragment home = signedInHome();
        sendAs("jonas@pellevik.example", "password3", "PUT", "https://api.example/v1/user/3/blocks/1", null);
        try {
            repost(home, "Comets vs Hawks tonight. Who's watching?");
            typeAndPost("Count me in");
        } finally {
            sendAs("jonas@pellevik.example", "password3", "DELETE", "https://api.example/v1/user/3/blocks/1", null);
        }
        assertNull(composer());
        Dialog blocked = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            blocked = dialog.findViewById(R.id.blocked_message) != null ? dialog : blocked;
        }
        assertTrue(blocked.isShowing());
        blocked.findViewById(R.id.button).performClick();

        String id = sendAs("maya@pellevik.example", "password2", "POST", "https://api.example/v1/post",
                "{\"message\":\"Parade at noon, bring scarves.\"}").getJSONObject("payload").getString("id");
        pullToRefresh(home);
        repost(home, "Parade at noon, bring scarves.");
        sendAs("maya@pellevik.example", "password2", "DELETE", "https://api.example/v1/post/" + id, null);
        typeAndPost("See you there");
        assertEquals("The post you tried to share no longer exists.", alert("Post Deleted").get(1));
        assertNull(composer());
    }

    /** P09: my post's more menu, "Edit", change the text, "Post"; the feed shows the new text. */
    @Test
    public void P09() throws Exception {
        NewsFeedFragment home = signedInHome();
        // A post of mine from another device, tagged with the Gulls.
        sendAs("test@pellevik.example", "password1", "POST", "https://api.example/v1/post",
                "{\"message\":\"Warming up for the derby.\",\"tags\":[{\"id\":1001,\"name\":\"Harbor City Gulls\"}]}");
        pullToRefresh(home);
        postCell(home, "Warming up for the derby.").findViewById(R.id.more_button).performClick();
        clickMenuItem(R.id.edit);
        settle(500);
        EditText text = composer().getView().findViewById(R.id.compose);
        assertEquals("Warming up for the derby.", text.getText().toString());
        assertEquals("Harbor City Gulls", ((TextView) composer().getView().findViewById(R.id.team_tags)).getText().toString());

        typeAndPost("Warming up for the derby. Tickets booked!");
        settle(3000);

        List<String> edited = AppStart.textsShown(postCell(home, "Warming up for the derby. Tickets booked!"));
        assertTrue(edited.contains("Warming up for the derby. Tickets booked!"));
        NewsFeedPost post = home.feedModel.posts.allItems.get(0);
        assertEquals("Warming up for the derby. Tickets booked!", post.message);
        assertEquals("Harbor City Gulls", post.teams.get(0).name);
        deleteMine(post);
    }

    // ---- helpers ----

    /**
     * AppStart.settle, with the main looper's clock moving along: the feed's list is laid out on
     * the next frame, and the app's delayed steps (the feed's 1.2 s insert) come due.
     */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The test fan signed in on an earlier run, the app started again on the home feed. */
    private NewsFeedFragment signedInHome() throws Exception {
        activity = launchSignedIn("test@pellevik.example", "password1");
        return (NewsFeedFragment) activity.getFragmentManager().findFragmentByTag("home");
    }

    /**
     * As HOME-LAUNCH: the user signed in on an earlier run (the saved profile is read at the next
     * start); the app is started again and its home feed has loaded.
     */
    public static MainActivity launchSignedIn(String email, String password) throws Exception {
        // Granted when the app was installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // A new process holds no Facebook session and no FileProvider roots (the singletons of
        // the libraries outlive a test, and each test has its own files folder).
        AccessToken.setCurrentAccessToken(null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        AppStart.launch();
        settle(1000);
        AppSettings.getInstance().handleLogin(StubServerClient.signIn(email, password));
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        MainActivity activity = (MainActivity) AppStart.launch();
        NewsFeedFragment home = null;
        for (int waited = 0; waited < 15000 && (home == null || home.getListView().getCount() == 0); waited += 500) {
            settle(500);
            home = (NewsFeedFragment) activity.getFragmentManager().findFragmentByTag("home");
        }
        settle(500);
        return activity;
    }

    private ComposeFragment composer() {
        return (ComposeFragment) activity.getFragmentManager().findFragmentByTag("compose");
    }

    /** The post's share button, "Repost": the composer opens on it. */
    private void repost(NewsFeedFragment home, String message) throws Exception {
        postCell(home, message).findViewById(R.id.post_action_share_button).performClick();
        clickMenuItem(R.id.repost);
        settle(500);
    }

    /** Types the text in the open composer and taps the navigation bar's "Post". */
    private void typeAndPost(String text) throws Exception {
        ((EditText) composer().getView().findViewById(R.id.compose)).setText(text);
        TextView post = activity.findViewById(R.id.right_button);
        assertEquals("Post", post.getText().toString());
        post.performClick();
        settle(4000);
    }

    /** The texts shown once the user has scrolled the feed back to its top. */
    private List<String> feedShown(NewsFeedFragment home) throws Exception {
        home.getListView().setSelection(0);
        settle(200);
        return shown();
    }

    private List<String> shown() {
        return AppStart.textsShown(activity.getWindow().getDecorView());
    }

    /** Title and message of the alert shown with that title. */
    public static List<String> alert(String title) {
        List<List<String>> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            List<String> texts = AppStart.textsShown(dialog.getWindow().getDecorView());
            if (!texts.isEmpty() && texts.get(0).equals(title)) {
                return texts.subList(0, 2);
            }
            shown.add(texts);
        }
        throw new AssertionError("no alert " + title + " in " + shown);
    }

    /** The home feed's camera button opens the composer with its media menu; taps the item. The
     * camera permission was given earlier; a camera app is installed. Returns the camera intent. */
    private Intent pickFromMediaMenu(NewsFeedFragment home, int item, String action) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cameraApp, filter);

        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        home.getView().findViewById(R.id.open_media).performClick();
        // The composer taps its camera button itself half a second after it opens.
        for (int waited = 0; waited < 5000 && ShadowPopupMenu.getLatestPopupMenu() == before; waited += 250) {
            settle(250);
        }
        clickMenuItem(item);
        Intent camera = nextStartedForResult().intent;
        assertEquals(action, camera.getAction());
        return camera;
    }

    /** What the camera app does: writes its capture where EXTRA_OUTPUT names. */
    private void writeCameraOutput(Intent camera, byte[] bytes) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(activity.getExternalFilesDir(null), output.getLastPathSegment());
        Files.write(file.toPath(), bytes);
    }

    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private ShadowActivity.IntentForResult nextStartedForResult() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    private static void clickMenuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** A request to the backend as the user of the e-mail (another device); the answer's body. */
    public static JSONObject sendAs(String email, String password, String method, String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", StubServerClient.signIn(email, password).getString("client_token"));
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(method + " " + url, connection.getResponseCode() < 300);
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The test leaves the feed as it found it: the fan deletes the post (from another device). */
    private static void deleteMine(NewsFeedPost post) throws Exception {
        deletePost("test@pellevik.example", "password1", post);
    }

    public static void deletePost(String email, String password, NewsFeedPost post) throws Exception {
        sendAs(email, password, "DELETE", "https://api.example/v1/post/" + post.serverId, null);
    }

    /** Scrolls the feed down to the post with that text, as the user does (older pages load on
     * the way); its cell. */
    private static View postCell(NewsFeedFragment home, String text) throws Exception {
        ListView list = home.getListView();
        for (int pages = 0; pages < 5; pages++) {
            for (int p = 0; p < list.getCount(); p++) {
                if (text.equals(((NewsFeedPost) list.getItemAtPosition(p)).message)) {
                    list.setSelection(p);
                    settle(200);
                    return list.getChildAt(p - list.getFirstVisiblePosition());
                }
            }
            list.setSelection(list.getCount() - 1);
            settle(2000);
        }
        throw new AssertionError("no post " + text);
    }

    /** The user pulls the feed down once the last refresh is over three seconds old. */
    private static void pullToRefresh(NewsFeedFragment home) throws Exception {
        settle(3200);
        home.onRefresh();
        settle(2000);
    }

    /** Taps the list row showing the text, as a finger does. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppStart.textsShown(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + AppStart.textsShown(list));
    }
}
