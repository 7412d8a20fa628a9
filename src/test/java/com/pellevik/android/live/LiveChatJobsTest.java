package com.pellevik.android.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.opentok.android.Connection;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.common.NSDate;
import com.pellevik.android.media.VideoPlayerActivity;
import com.pellevik.android.channelchat.activity.ChannelChatActivity;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.utils.SecurityUtil;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.teams.TeamAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The live streaming jobs (publish with tags and crew, watch, archive) and the chat jobs (private
 * chat, its PubNub channel, the chat dialogs list), run as the seed user test@pellevik.example.
 * The other side of a live stream is played by the test with its own OpenTok Session on the same
 * session id, and other users act through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatJobsTest {

    private static final String API = "https://api.example";
    private static final String COMMENTS = "https://commenting-api.example";
    private static final String[] TEST_USER = {"test@pellevik.example", "password1"};
    private static final String[] MAYA = {"maya@pellevik.example", "password2"};

    /** The app's timers (Rx computation scheduler) run on this clock, moved by the test. */
    private final TestScheduler clock = new TestScheduler();
    private final List<Session> sessions = new ArrayList<>();
    private ActivityController<MainActivity> homeScreen;
    private ShadowActivity.IntentForResult pending;
    private Activity pendingFrom;

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(PNService.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "initPubNub", false);
    }

    @org.junit.After
    public void leave() {
        RxJavaHooks.reset();
        for (Session session : sessions) {
            session.disconnect();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * LIVE-PUBLISH: the feed's live button opens the camera preview; "Go Live" posts the stream, a
     * viewer joining is counted and gets the totals, their vote shows; Stop sends the totals and
     * opens the archive summary.
     */
    @Test
    public void LIVE_PUBLISH() throws Exception {
        MainActivity home = signedInHome(TEST_USER);
        LivePublisherActivity live = openPublisher(home);
        assertEquals(1, ((FrameLayout) live.findViewById(R.id.live_preview)).getChildCount());

        EditText happening = live.findViewById(R.id.live_starter_happening_editor);
        happening.setText("Warm-up at the arena");
        assertEquals("120", text(live, R.id.live_starter_count_down));
        live.findViewById(R.id.live_start).performClick();
        settle(1500);
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_publishing_layout).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.live_starter_layout).getVisibility());
        JSONObject post = latestPost("1");
        assertEquals("Warm-up at the arena", post.getString("message"));

        // A viewer joins: counted, and told the stream's limit and totals; their vote shows.
        List<String> heard = new ArrayList<>();
        Session viewer = session(post.getString("video_stream_session_id"), heard);
        settle(300);
        assertEquals("1", text(live, R.id.live_viewers_count));
        assertTrue(heard.toString(), heard.containsAll(List.of("sessionLimit=10", "total_viewers=1",
                "total_current_viewers=1", "total_upvotes=0")));
        viewer.sendSignal("vote", "up");
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        settle(300);
        assertEquals("1", text(live, R.id.live_publishing_up_count));
        assertEquals("9:55", text(live, R.id.live_publishing_count_down));

        live.findViewById(R.id.live_publishing_stop).performClick();
        settle(1500);
        post = latestPost("1");
        assertEquals(1, post.getInt("video_stream_stats_subscriber_count"));
        assertEquals(1, post.getInt("video_stream_karma_upvotes"));
        assertEquals(5, post.getInt("video_stream_stats_duration"));
        assertTrue(post.getString("video_stream_archive_id").startsWith("http"));
        Intent archive = shadowOf(live).getNextStartedActivity();
        assertEquals(LiveArchivePreviewActivity.class.getName(), archive.getComponent().getClassName());
        assertTrue(live.isFinishing());
    }

    /** LIVE-PUBLISH, camera and mic refused for good: the app offers the phone's settings. */
    @Test
    public void LIVE_PUBLISH_refused() throws Exception {
        LivePublisherActivity live = publisherAsking(signedInHome(TEST_USER));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        answerPermissions(live, PackageManager.PERMISSION_DENIED);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(live).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * LIVE-TAGS: "Add tags" lists the teams; two picked in turn come back to the preview,
     * whose button names the first, and the live post carries both.
     */
    @Test
    public void LIVE_TAGS() throws Exception {
        LivePublisherActivity live = openPublisher(signedInHome(TEST_USER));
        live.findViewById(R.id.live_starter_add_tags).performClick();
        LiveAddTagsActivity tags = startedForResult(live, LiveAddTagsActivity.class);
        ListView list = tags.findViewById(R.id.live_tags_list);
        List<String> teams = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            teams.add(((TeamAdapter) list.getAdapter()).getTeam(i).name);
        }
        assertEquals(5, teams.size());

        list.performItemClick(null, teams.indexOf("Metro Comets"), 0);
        list.performItemClick(null, teams.indexOf("Valley Hawks"), 0);
        done(tags);
        assertEquals("Metro Comets...", text(live, R.id.live_starter_add_tags));

        live.findViewById(R.id.live_start).performClick();
        settle(1500);
        JSONArray onServer = latestPost("1").getJSONArray("tags");
        assertEquals(2, onServer.length());
        assertEquals(2001, onServer.getJSONObject(0).getInt("id"));
        assertEquals(2002, onServer.getJSONObject(1).getInt("id"));
    }

    /**
     * LIVE-CREW: "Notify crew" searches people by name as the user types; the one picked comes
     * back to the preview and is tagged in the live post.
     */
    @Test
    public void LIVE_CREW() throws Exception {
        LivePublisherActivity live = openPublisher(signedInHome(TEST_USER));
        live.findViewById(R.id.live_starter_notify_crew).performClick();
        LivePickCrewActivity crew = startedForResult(live, LivePickCrewActivity.class);
        CrewCompletionView field = crew.findViewById(R.id.crew_complete);
        field.getText().insert(field.getSelectionStart(), "maya");
        settle(1500);
        ListView list = crew.findViewById(R.id.live_crew_list);
        assertEquals(List.of("Maya Lindqvist"), AppStart.textsShown(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        done(crew);
        assertEquals("Maya Lindqvist", text(live, R.id.live_starter_notify_crew));

        live.findViewById(R.id.live_start).performClick();
        settle(1500);
        JSONArray tagged = latestPost("1").getJSONArray("utags");
        assertEquals(1, tagged.length());
        assertEquals("2", tagged.getJSONObject(0).getString("id"));
    }

    /**
     * LIVE-WATCH: Maya's live post in the feed opens her stream under the overlay; her totals
     * and time limit show, the viewer's up-vote reaches her, and her stop opens the summary.
     */
    @Test
    public void LIVE_WATCH() throws Exception {
        List<String> mayaHeard = new ArrayList<>();
        Session maya = goLiveAs(MAYA, "Pier warm-up, join in", mayaHeard);
        MainActivity home = signedInHome(TEST_USER);
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        tapPost(home, "Pier warm-up, join in");
        Intent started = shadowOf(home).getNextStartedActivity();
        LiveSubscriberActivity watch = Robolectric.buildActivity(LiveSubscriberActivity.class, started).setup().get();
        settle(1500);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.live_subscriber_playing).getVisibility());
        assertEquals(View.GONE, watch.findViewById(R.id.live_subscriber_connecting).getVisibility());
        assertTrue(((ViewGroup) watch.findViewById(R.id.live_subscriber_playing)).getChildCount() > 1);
        assertEquals("Maya Lindqvist", text(watch, R.id.live_subscriber_poster_name));
        assertEquals("Pier warm-up, join in", text(watch, R.id.live_subscriber_message));

        // Maya's side tells the newcomer the limit, the totals and when the stream began.
        maya.sendSignal("sessionLimit", "10");
        maya.sendSignal("total_upvotes", "3");
        maya.sendSignal("total_downvotes", "1");
        maya.sendSignal("creation_time", String.format("%f", NSDate.currentTimeIntervalSinceReferenceDate() - 30));
        settle(300);
        clock.triggerActions();
        settle(300);
        assertEquals("3", text(watch, R.id.live_subscriber_up_count));
        assertEquals("1", text(watch, R.id.live_subscriber_down_count));
        assertTrue(text(watch, R.id.live_subscriber_countdown), List.of("9:30", "9:29")
                .contains(text(watch, R.id.live_subscriber_countdown)));

        watch.findViewById(R.id.live_subscriber_up_count).performClick();
        settle(300);
        assertTrue(mayaHeard.toString(), mayaHeard.contains("vote=up"));
        assertEquals("4", text(watch, R.id.live_subscriber_up_count));

        maya.disconnect();
        settle(300);
        Intent archive = shadowOf(watch).getNextStartedActivity();
        assertEquals(LiveArchivePreviewActivity.class.getName(), archive.getComponent().getClassName());
        assertTrue(watch.isFinishing());
    }

    /** LIVE-WATCH, turned: the phone turned while watching leaves Maya one viewer connection, not two. */
    @Test
    public void LIVE_WATCH_turned() throws Exception {
        Session maya = goLiveAs(MAYA, "Pier warm-up, join in", new ArrayList<>());
        AtomicInteger viewers = connectionsOpen(maya);
        MainActivity home = signedInHome(TEST_USER);
        tapPost(home, "Pier warm-up, join in");
        ActivityController<LiveSubscriberActivity> watch =
                Robolectric.buildActivity(LiveSubscriberActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settle(1500);
        RuntimeEnvironment.setQualifiers("+land");
        watch.recreate();
        settle(1500);
        assertEquals(1, viewers.get());
    }

    /** LIVE-WATCH, closed before connecting: the closed screen leaves Maya no viewer connection. */
    @Test
    public void LIVE_WATCH_closed_before_connect() throws Exception {
        Session maya = goLiveAs(MAYA, "Pier warm-up, join in", new ArrayList<>());
        AtomicInteger viewers = connectionsOpen(maya);
        MainActivity home = signedInHome(TEST_USER);
        tapPost(home, "Pier warm-up, join in");
        // The token request waits on the test's clock, so its answer cannot come before the tap.
        RxJavaHooks.setOnIOScheduler(scheduler -> clock);
        ActivityController<LiveSubscriberActivity> watch =
                Robolectric.buildActivity(LiveSubscriberActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        watch.get().findViewById(R.id.live_close).performClick();
        assertTrue(watch.get().isFinishing());
        watch.pause().stop().destroy();
        clock.triggerActions();
        settle(1500);
        assertEquals(0, viewers.get());
    }

    /**
     * LIVE-ARCHIVE: at the end of the user's own live stream the summary shows its totals; replay
     * waits until the server has the archive (polled every 10 s), then plays it; share offers the
     * post's link.
     */
    @Test
    public void LIVE_ARCHIVE() throws Exception {
        LivePublisherActivity live = openPublisher(signedInHome(TEST_USER));
        ((EditText) live.findViewById(R.id.live_starter_happening_editor)).setText("Pier warm-up, join in");
        live.findViewById(R.id.live_start).performClick();
        settle(1500);
        clock.advanceTimeBy(95, TimeUnit.SECONDS);
        live.findViewById(R.id.live_publishing_stop).performClick();
        settle(1500);
        String postId = latestPost("1").getString("id");
        Intent started = shadowOf(live).getNextStartedActivity();
        LiveArchivePreviewActivity archive = Robolectric.buildActivity(LiveArchivePreviewActivity.class, started)
                .setup().get();
        settle(500);
        View root = archive.getWindow().getDecorView();
        assertTrue(AppStart.textsShown(root).toString(), AppStart.textsShown(root).containsAll(List.of(
                "Pier warm-up, join in", "Viewed:0 / Duration:1:35", "0", "Replay not available yet")));
        assertFalse(archive.findViewById(R.id.live_archive_replay).isEnabled());

        // The stop gave the server the archive; the next poll finds it.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        settle(500);
        assertEquals("Replay", text(archive, R.id.live_archive_replay));
        assertTrue(archive.findViewById(R.id.live_archive_replay).isEnabled());

        archive.findViewById(R.id.live_archive_share).performClick();
        Intent chooser = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I saw this on Pellevik:https://sportsclub.example/post/" + postId,
                share.getStringExtra(Intent.EXTRA_TEXT));

        archive.findViewById(R.id.live_archive_replay).performClick();
        Intent player = shadowOf(archive).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getExtras().toString(), player.getExtras().toString().contains("archive-"));
        assertTrue(archive.isFinishing());
    }

    /**
     * PCHAT: the chat button on Maya's profile opens the chat with her history; an empty message
     * is refused, a sent one shows and reaches her, and her answer comes in by push.
     */
    @Test
    public void PCHAT() throws Exception {
        MainActivity home = signedInHome(TEST_USER);
        posterBadge(home, "Maya Lindqvist").performClick();
        settle(3000);
        home.findViewById(R.id.mid_right_button).performClick();
        settle(1500);
        Intent started = shadowOf(home).getNextStartedActivity();
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, started).setup().get();
        settle(1500);
        View root = chat.getWindow().getDecorView();
        assertEquals("Maya Lindqvist", text(chat, R.id.title));
        assertTrue(AppStart.textsShown(root).toString(), AppStart.textsShown(root).contains("Going to the game Sunday?"));

        chat.findViewById(R.id.chat_composer_send_button).performClick();
        assertEquals("Please say something...", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.chat_composer_editor)).setText("Yes, see you there");
        chat.findViewById(R.id.chat_composer_send_button).performClick();
        settle(1500);
        assertTrue(AppStart.textsShown(root).contains("Yes, see you there"));
        String mayaAuth = commentsAuth(MAYA);
        assertTrue(send("GET", COMMENTS + "/api/v1/private_chat?peer_user_id=1", mayaAuth, null)
                .contains("Yes, see you there"));

        send("POST", COMMENTS + "/api/v1/private_chat", mayaAuth,
                new JSONObject().put("to_user_id", "1").put("text", "Bring the flag!").toString());
        settle(3000);
        List<String> texts = AppStart.textsShown(root);
        assertTrue(texts.toString(), texts.indexOf("Yes, see you there") < texts.indexOf("Bring the flag!"));
    }

    /**
     * CHANNELCHAT: the feed's chat button lists the user's chats, newest first, with the last
     * message and an unread mark; a row opens the chat, delete hides it on the server.
     */
    @Test
    public void CHANNELCHAT() throws Exception {
        String jonasAuth = commentsAuth(new String[] {"jonas@pellevik.example", "password3"});
        send("POST", COMMENTS + "/api/v1/private_chat", jonasAuth,
                new JSONObject().put("to_user_id", "1").put("text", "See you at the stadium").toString());
        MainActivity home = signedInHome(TEST_USER);
        home.findViewById(R.id.chat_button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        ChannelChatActivity dialogs = Robolectric.buildActivity(ChannelChatActivity.class, started).setup().get();
        settle(1500);
        ListView list = dialogs.findViewById(R.id.channel_dialog_list);
        View row = list.getChildAt(0);
        assertEquals(List.of("Jonas Berg", "See you at the stadium"), AppStart.textsShown(row).subList(0, 2));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dialog_unread_bubble).getVisibility());
        assertTrue(AppStart.textsShown(list).contains("Maya Lindqvist"));

        row.findViewById(R.id.message_content).performClick();
        Intent chat = shadowOf(dialogs).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("userId"));
        assertEquals("Jonas Berg", chat.getStringExtra("userName"));

        row.findViewById(R.id.button_delete).performClick();
        settle(1500);
        assertFalse(AppStart.textsShown(list).contains("Jonas Berg"));
        assertTrue(AppStart.textsShown(list).contains("Maya Lindqvist"));
        String onServer = send("GET", COMMENTS + "/api/v1/private_chat/dialogs", commentsAuth(TEST_USER), null);
        assertFalse(onServer, onServer.contains("Jonas Berg"));
    }

    /**
     * PUBNUB-RT: the signed-in app listens on the user's chat channel; after a spell in the
     * background it listens again, so a new message still updates the feed's chat count.
     */
    @Test
    public void PUBNUB_RT() throws Exception {
        MainActivity home = signedInHome(TEST_USER);
        TextView unread = home.findViewById(R.id.chat_unread_bubble);
        int before = Integer.parseInt(unread.getText().toString());

        homeScreen.pause().stop();
        settle(500);
        homeScreen.start().resume();
        settle(1500);
        send("POST", COMMENTS + "/api/v1/private_chat", commentsAuth(MAYA),
                new JSONObject().put("to_user_id", "1").put("text", "Kick-off at noon").toString());
        settle(3000);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals(String.valueOf(before + 1), unread.getText().toString());
    }

    // ---- steps of the user ----

    /** The badge of the first post by the named user in the home feed, scrolled into view. */
    private static View posterBadge(MainActivity home, String posterName) {
        ListView feed = ((ListFragment) home.getFragmentManager().findFragmentByTag("home")).getListView();
        for (int i = 0; i < feed.getCount(); i++) {
            feed.setSelection(i);
            ShadowLooper.idleMainLooper();
            for (int c = 0; c < feed.getChildCount(); c++) {
                TextView name = feed.getChildAt(c).findViewById(R.id.name);
                if (name != null && name.isShown() && posterName.contentEquals(name.getText())) {
                    return ((View) name.getParent()).findViewById(R.id.badge);
                }
            }
        }
        throw new AssertionError("no post by " + posterName);
    }

    /** Taps the home feed's row of the post with the message. */
    private static void tapPost(MainActivity home, String message) throws Exception {
        ListView list = ((ListFragment) home.getFragmentManager().findFragmentByTag("home")).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NewsFeedPost && message.equals(((NewsFeedPost) item).message)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no post " + message);
    }

    /** The screen the activity started for a result, built from the intent it started. */
    private <T extends Activity> T startedForResult(Activity from, Class<T> type) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        clock.triggerActions();
        settle(1000);
        shadowOf(screen).setCallingActivity(from.getComponentName());
        pending = started;
        pendingFrom = from;
        return screen;
    }

    /** The toolbar's Done, and its result back to the screen that asked. */
    private void done(Activity screen) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.done, 0));
        assertTrue(screen.isFinishing());
        shadowOf(pendingFrom).receiveResult(pending.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        settle(300);
    }

    /** The feed's live button, then the system's yes to camera and mic. */
    private LivePublisherActivity openPublisher(MainActivity home) throws Exception {
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        LivePublisherActivity live = publisherAsking(home);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(shadowOf(live).getLastRequestedPermission().requestedPermissions);
        answerPermissions(live, PackageManager.PERMISSION_GRANTED);
        settle(300);
        return live;
    }

    /** The feed's live button: the publisher, asking for camera and mic. */
    private static LivePublisherActivity publisherAsking(MainActivity home) {
        home.findViewById(R.id.open_live).performClick();
        return Robolectric.buildActivity(LivePublisherActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The system's one answer to every permission the activity last asked for. */
    private static void answerPermissions(Activity activity, int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ---- the other side of a live stream ----

    /** A client of the OpenTok session that notes the signals it hears as "type=data". */
    private Session session(String sessionId, List<String> heard) {
        Session session = new Session.Builder(RuntimeEnvironment.getApplication(), "key", sessionId).build();
        session.setSignalListener((Session s, String type, String data, Connection from) -> heard.add(type + "=" + data));
        session.connect("T1==viewer-" + sessionId);
        sessions.add(session);
        return session;
    }

    /** The other clients' connections open on the session, as its connection listener hears them. */
    private static AtomicInteger connectionsOpen(Session session) {
        AtomicInteger open = new AtomicInteger();
        session.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session s, Connection connection) {
                open.incrementAndGet();
            }

            @Override
            public void onConnectionDestroyed(Session s, Connection connection) {
                open.decrementAndGet();
            }
        });
        return open;
    }

    /**
     * The user goes live as the app does it (stream, OpenTok session, published camera, live
     * post); the session notes the signals it hears.
     */
    private Session goLiveAs(String[] user, String message, List<String> heard) throws Exception {
        JSONObject login = StubServerClient.signIn(user[0], user[1]);
        String token = login.getString("client_token");
        String userId = login.getJSONObject("profile").getJSONObject("user").getString("id");
        String sessionId = new JSONObject(send("POST", API + "/v2/user/" + userId + "/upload/stream", token, "{}"))
                .getJSONObject("payload").getString("sessionid");
        Session session = session(sessionId, heard);
        settle(100);
        session.publish(new Publisher.Builder(RuntimeEnvironment.getApplication()).name(user[0]).build());
        send("POST", API + "/v1/post", token, new JSONObject().put("message", message)
                .put("video_stream_session_id", sessionId).toString());
        return session;
    }

    // ---- the app's start, as in StartJobsTest.HOME_LAUNCH ----

    /**
     * The user signed in on an earlier run (whose screen has ended): the next start reads the
     * saved profile and goes home; its controller is kept in homeScreen.
     */
    private MainActivity signedInHome(String[] user) throws Exception {
        ActivityController<MainActivity> earlier = launch();
        settle(1000);
        AppSettings.getInstance().handleLogin(StubServerClient.signIn(user[0], user[1]));
        earlier.pause().stop().destroy();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        homeScreen = launch();
        settle(4000);
        return homeScreen.get();
    }

    /** The launcher activity (MainActivity), started as AppStart.launch() does. */
    private static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Lets real time pass for the servers' answers, and the main looper's clock with it. */
    private static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    // ---- the servers, as another client ----

    /** The newest post of the user, as the server holds it. */
    private static JSONObject latestPost(String userId) throws Exception {
        return new JSONObject(send("GET", API + "/v2/feed/profile/" + userId, null, null))
                .getJSONObject("payload").getJSONArray("posts").getJSONObject(0);
    }

    /** The comments service's Authorization for the user (SecurityUtil's token of the client token). */
    private static String commentsAuth(String[] user) throws Exception {
        String token = StubServerClient.signIn(user[0], user[1]).getString("client_token");
        return SecurityUtil.generateAuthToken(new HashMap<>(Map.of("token", token)));
    }

    private static String send(String method, String url, String authorization, String json) throws Exception {
        return StubServerClient.send(method, url, json, authorization);
    }
}
