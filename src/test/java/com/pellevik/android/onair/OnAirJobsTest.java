/*
 * Robolectric tests that drive the On Air event screens and the coin purchases the way a user
 * would, then check what the screen, the realtime database and the servers hold afterwards. Each
 * test signs in through signedInHome, finds its way by the texts shown (findText, clickText, the
 * dialog helpers) and starts the event screen from the Intent the tapped view started. The
 * producer's side is played by writing Firebase paths and by opening OpenTok sessions that send
 * signals, and the server side is played through StubServerClient.send as a second client. The
 * @Before reset clears process-wide singletons first, and most actions are followed by settle
 * before anything is read.
 */
package com.pellevik.android.onair;

import static com.pellevik.android.AppStart.launch;
import static com.pellevik.android.AppStart.settle;
import static com.pellevik.android.AppStart.textsShown;
import static com.pellevik.android.StubServerClient.send;
import static com.pellevik.android.StubServerClient.signIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.utils.SecurityUtil;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The On Air and coin jobs: channels, events, the event screen with its live parts, coins. */
@RunWith(RobolectricTestRunner.class)
public class OnAirJobsTest {

    /**
     * Runs before every test, so nothing cached by a singleton or a static flag in one test
     * reaches the next. Without it, a FirebaseDatabase instance would carry the previous test's
     * data, and the once-only tips dialogs would not show again.
     */
    @Before
    public void freshProcess() {
        // Each test is a new process: the process-wide singletons of the last test are dropped.
        ReflectionHelpers.setStaticField(OnAirEventsManager.class, "instance", null);
        // Dropping the database and auth instances gives each test an empty realtime database and
        // no signed-in user.
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", null);
        ReflectionHelpers.setStaticField(PNService.class, "instance", null);
        // Setting these two flags back to false lets PubNub set up again and makes both "Tips"
        // dialogs show again, which the tests expect and dismiss with "OK".
        ReflectionHelpers.setStaticField(MainActivity.class, "initPubNub", false);
        ReflectionHelpers.setStaticField(OnAirChatVideoActivity.class, "hasShownTips", false);
        ReflectionHelpers.setStaticField(OnAirEventsFragment.class, "hasShownTips", false);
        // Empties the static CONNECTED map kept by Session, so no OpenTok session entries survive
        // into the next test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(Session.class, "CONNECTED").clear();
    }

    /** ONAIR-CHANNELS: slide menu "On Air" lists the channels; one going live moves under "LIVE！". */
    @Test
    public void ONAIR_CHANNELS() throws Exception {
        // Written before the app starts, so the first channel list shows ev1's channel among the
        // ordinary ones and not under "LIVE！".
        FirebaseDatabase.getInstance().getReference("events/ev1/status").setValue("preshow");
        MainActivity activity = signedInHome(TEST_USER);
        activity.findViewById(R.id.menu_on_air).performClick();
        settle(2000);
        Fragment channels = activity.getFragmentManager().findFragmentByTag(OnAirChannelFragment.TAG);
        // Compares the texts shown in order, so the assertion checks the position of each channel
        // as well as its presence.
        assertEquals(List.of("FEATURED", "Courtside", "Gulls TV"), textsShown(channels.getView()));

        // The producer puts ev1 on air: its channel moves up under "LIVE！".
        FirebaseDatabase.getInstance().getReference("events/ev1/status").setValue("live");
        // The half-second settle gives the app's listener on the status path time to re-sort the
        // list before it is read again.
        settle(500);
        // The live channel now comes first under its own heading, and the other two keep their
        // former relative order behind "FEATURED".
        assertEquals(List.of("LIVE！", "Gulls TV", "FEATURED", "Courtside"), textsShown(channels.getView()));
    }

    /** ONAIR-EVENTS: a channel tile lists its events, live first; a live row opens the event screen. */
    @Test
    public void ONAIR_EVENTS() throws Exception {
        MainActivity activity = signedInHome(TEST_USER);
        activity.findViewById(R.id.menu_on_air).performClick();
        settle(2000);
        clickText(activity.getWindow().getDecorView(), "Gulls TV");
        settle(2000);
        // The tips dialog shows on the first visit to a channel's events, because freshProcess
        // cleared OnAirEventsFragment's flag.
        assertEquals("Tips", dialogTexts().get(0));
        clickDialogButton("OK");

        Fragment events = activity.getFragmentManager().findFragmentByTag(OnAirEventsFragment.TAG);
        List<String> texts = textsShown(events.getView());
        // The first text shown is the channel's description, which sits above the event rows.
        assertEquals("Talks with the Harbor City Gulls.", texts.get(0));
        // Live events come first: the live "Pre-season Q&A" must show before the closed "Last
        // season's awards night". The list is in the message so a failure prints it.
        assertTrue(texts.toString(), texts.indexOf("Pre-season Q&A") < texts.indexOf("Last season's awards night"));

        clickText(events.getView(), "Pre-season Q&A");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnAirChatVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ev1", started.getStringExtra("extra_event_id"));
        // The default passed in is true, so this assertion only passes if the Intent carries the
        // extra with the value false.
        assertFalse(started.getBooleanExtra("extra_event_closed", true));
    }

    /** ONAIR-LIVECOUNT: the menu's On Air icon follows the broadcasts the producer marks live. */
    @Test
    public void ONAIR_LIVECOUNT() throws Exception {
        MainActivity activity = signedInHome(TEST_USER);
        TextView onAir = activity.findViewById(R.id.menu_on_air);
        // drawableLeft yields the resource id the left icon was made from, so the icons are told
        // apart by resource and not by pixels.
        assertEquals(R.drawable.menu_icon_on_air_no_live, drawableLeft(onAir));

        // The broadcasts of one producer account sit under this path. The test flips one
        // broadcast's status and watches the menu icon follow.
        String broadcasts = "activeBroadcasts/Q8mKURa67OenItalVAwMQYKLpc62";
        FirebaseDatabase.getInstance().getReference(broadcasts + "/gulls-qa/status").setValue("live");
        settle(300);
        assertEquals(R.drawable.menu_icon_on_air, drawableLeft(onAir));
        // Setting the status to "closed" makes the icon go back to the no-live one, so the icon
        // follows the value in the database in both directions.
        FirebaseDatabase.getInstance().getReference(broadcasts + "/gulls-qa/status").setValue("closed");
        settle(300);
        assertEquals(R.drawable.menu_icon_on_air_no_live, drawableLeft(onAir));
    }

    /** ONAIR-BANNER: the home feed's banner shows the events; a tap opens one through its channel. */
    @Test
    public void ONAIR_BANNER() throws Exception {
        MainActivity activity = signedInHome(TEST_USER);
        List<String> texts = textsShown(activity.getWindow().getDecorView());
        // containsAll ignores order: the banner only needs to show the event name, its channel and
        // the LIVE label somewhere on the home screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Pre-season Q&A", "Gulls TV", "LIVE")));

        Intent started = bannerTap(activity, "Pre-season Q&A");
        assertEquals("ev1", started.getStringExtra("extra_event_id"));
        // A banner tap fills in the channel id as well as the event id, which opening the event
        // through its channel needs.
        assertEquals("ch1", started.getStringExtra("extra_channel_id"));
        OnAirChatVideoActivity event = Robolectric.buildActivity(OnAirChatVideoActivity.class, started).setup().get();
        settle(2000);
        assertTrue(textsShown(event.getWindow().getDecorView()).contains("Ask the coach anything."));
    }

    /**
     * ONAIR-WATCH: the event screen joins the stage: the fan record is written, the host's stream
     * shows, "get in line" appears while live; the producer's "finishEvent" closes it.
     */
    @Test
    public void ONAIR_WATCH() throws Exception {
        // The broadcast record must exist and be live before the event screen opens, because the
        // screen reads it when it joins.
        broadcast("admin1", "gulls-qa", "live");
        // A host client connects to the stage session and publishes, so the event screen has a
        // host stream to subscribe to.
        Session host = producerSession("ev1-stage", "host");
        host.publish(new Publisher.Builder(RuntimeEnvironment.getApplication()).name("Coach").build());

        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        assertEquals("Tips", dialogTexts().get(0));
        clickDialogButton("OK");
        List<String> texts = textsShown(event.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Pre-season Q&A", "Ask the coach anything.")));
        Map<?, ?> fans = (Map<?, ?>) valueAt("activeBroadcasts/admin1/gulls-qa/activeFans");
        // The fan record is keyed by the signed-in user's uid, and the set comparison shows that
        // it is the only fan on the stage.
        assertEquals(Set.of(FirebaseAuth.getInstance().getCurrentUser().getUid()), fans.keySet());
        ViewGroup hostView = event.findViewById(R.id.host_subscriber_view);
        assertEquals(View.VISIBLE, hostView.getVisibility());
        // A GLSurfaceView inside the host container is taken as the sign that the host's video is
        // being rendered.
        assertNotNull(findView(hostView, GLSurfaceView.class));
        assertEquals(View.VISIBLE, event.findViewById(R.id.iv_get_in_line).getVisibility());

        // Off air on the producer's side hides "get in line"; finishEvent shows the closed event.
        FirebaseDatabase.getInstance().getReference("events/ev1/status").setValue("closed");
        settle(300);
        assertEquals(View.GONE, event.findViewById(R.id.iv_get_in_line).getVisibility());
        // The host sends the finishEvent signal on the same session the screen joined. After it
        // the subscriber views go and the closed-event picture shows.
        host.sendSignal("finishEvent", "");
        settle(500);
        assertEquals(View.GONE, event.findViewById(R.id.subscriber_views).getVisibility());
        assertEquals(View.VISIBLE, event.findViewById(R.id.video_indicator).getVisibility());
        event.findViewById(R.id.event_image).performClick();
        // With the event finished but no archive yet, a tap on the picture only shows this status
        // message.
        assertEquals("Replay not available yet", statusBarText(event));
        host.disconnect();
    }

    /** ONAIR-WATCH, full event: with 1000 fans on the stage and no HLS the user is told it is full. */
    @Test
    public void ONAIR_WATCH_eventFull() throws Exception {
        broadcast("admin1", "gulls-qa", "live");
        Map<String, Object> fans = new HashMap<>();
        // Fills the stage with 1000 made-up fans, fan0 to fan999. That count is what this test
        // uses to make the event full.
        for (int i = 0; i < 1000; i++) {
            fans.put("fan" + i, Map.of("id", "fan" + i));
        }
        FirebaseDatabase.getInstance().getReference("activeBroadcasts/admin1/gulls-qa/activeFans").setValue(fans);
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        assertEquals("This event is full. Please try again later.", statusBarText(event));
        // Still 1000 after the screen opened, so the user was not added to the fans of a full
        // event.
        assertEquals(1000, ((Map<?, ?>) valueAt("activeBroadcasts/admin1/gulls-qa/activeFans")).size());
    }

    /** ONAIR-WATCH, full event with HLS: the user is not told it is full; the live stream plays. */
    @Test
    public void ONAIR_WATCH_eventFull_hls() throws Exception {
        // With HLS on, a full stage is not a bar: the app plays this stream URL in its video view
        // instead.
        String hlsUrl = "https://s3.us-west-2.amazonaws.com/stub_media/gulls-qa-live.m3u8";
        broadcast("admin1", "gulls-qa", "live");
        // These writes come after broadcast because broadcast replaces the whole record,
        // hlsEnabled false included. Written in the other order, they would be wiped out.
        FirebaseDatabase.getInstance().getReference("activeBroadcasts/admin1/gulls-qa/hlsEnabled").setValue(true);
        FirebaseDatabase.getInstance().getReference("activeBroadcasts/admin1/gulls-qa/hlsUrl").setValue(hlsUrl);
        Map<String, Object> fans = new HashMap<>();
        for (int i = 0; i < 1000; i++) {
            fans.put("fan" + i, Map.of("id", "fan" + i));
        }
        FirebaseDatabase.getInstance().getReference("activeBroadcasts/admin1/gulls-qa/activeFans").setValue(fans);
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        assertEquals(View.VISIBLE, event.findViewById(R.id.videoViewLayout).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.videoViewProgressBar).getVisibility());
        // The app logs each played URL under the "replayVideo" tag, and the last entry must be the
        // HLS URL written above.
        List<ShadowLog.LogItem> played = ShadowLog.getLogsForTag("replayVideo");
        assertEquals(hlsUrl, played.get(played.size() - 1).msg);
    }

    /** ONAIR-REPLAY: a closed event shows its end picture; a tap plays the archive. */
    @Test
    public void ONAIR_REPLAY() throws Exception {
        // The event is read from the server first, so the vote counts expected on screen are
        // whatever the server holds, not fixed numbers.
        Map<String, Object> onServer = serverEvent("ch1", "ev3");
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Last season's awards night");
        assertEquals(View.VISIBLE, event.findViewById(R.id.video_indicator).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.videoViewLayout).getVisibility());
        // Closed events still show the vote counts.
        assertEquals(count(onServer, "likes"), ((TextView) event.findViewById(R.id.throw_fireball)).getText().toString());
        assertEquals(count(onServer, "dislikes"), ((TextView) event.findViewById(R.id.throw_sleep)).getText().toString());

        // A tap on the end picture starts the archive: the video layout shows, the picture layout
        // goes, and the progress bar is gone once playback starts.
        event.findViewById(R.id.event_image).performClick();
        settle(1500);
        assertEquals(View.VISIBLE, event.findViewById(R.id.videoViewLayout).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.event_image_layout).getVisibility());
        assertEquals(View.GONE, event.findViewById(R.id.videoViewProgressBar).getVisibility());
    }

    /** ONAIR-VOTE: a fireball and a sleep reach the server; the counts come back; a repeat is refused. */
    @Test
    public void ONAIR_VOTE() throws Exception {
        // The counts before the votes are the baseline. The fireball click and the sleep click
        // should each raise one of them by exactly 1.
        Map<String, Object> before = serverEvent("ch1", "ev3");
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Last season's awards night");
        TextView fireball = event.findViewById(R.id.throw_fireball);
        TextView sleep = event.findViewById(R.id.throw_sleep);
        fireball.performClick();
        sleep.performClick();
        settle(1000);
        Map<String, Object> onServer = serverEvent("ch1", "ev3");
        // Gson reads untyped JSON numbers as Double, hence the cast to double. For example, 7.0
        // likes before must be 8.0 after.
        assertEquals((double) before.get("likes") + 1, onServer.get("likes"));
        assertEquals((double) before.get("dislikes") + 1, onServer.get("dislikes"));

        // The producer mirrors the server's counts into the realtime database: the buttons follow.
        FirebaseDatabase.getInstance().getReference("events/ev3/likes").setValue(onServer.get("likes"));
        FirebaseDatabase.getInstance().getReference("events/ev3/dislikes").setValue(onServer.get("dislikes"));
        settle(300);
        assertEquals(count(onServer, "likes"), fireball.getText().toString());
        assertEquals(count(onServer, "dislikes"), sleep.getText().toString());

        fireball.performClick();
        settle(1000);
        assertEquals("You have already voted.", statusBarText(event));
        assertEquals(onServer.get("likes"), serverEvent("ch1", "ev3").get("likes"));
    }

    /** ONAIR-CHAT: the chat shows the event's comments, sends one, and gets another fan's by push. */
    @Test
    public void ONAIR_CHAT() throws Exception {
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Last season's awards night");
        View root = event.getWindow().getDecorView();
        EditText editor = event.findViewById(R.id.chat_composer_editor);

        // Sending with an empty editor is refused with a toast and sends nothing.
        event.findViewById(R.id.chat_composer_send_button).performClick();
        assertEquals("Please say something...", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces are trimmed before sending: only "What a night!" shows, and the
        // editor is cleared afterwards.
        editor.setText("  What a night!  ");
        event.findViewById(R.id.chat_composer_send_button).performClick();
        settle(1000);
        assertTrue(textsShown(root).contains("What a night!"));
        assertEquals("", editor.getText().toString());

        // Another fan writes in the same event; the push brings it in.
        JSONObject maya = signIn("maya@pellevik.example", "password2");
        String auth = SecurityUtil.generateAuthToken(new HashMap<>(Map.of("token", maya.getString("client_token"))));
        // The comment is posted to channel ev3, the event the screen has open. The app only learns
        // of it by push.
        send("POST", "https://comments.pellevik.com/api/v1/comments", new JSONObject()
                .put("channel_id", "ev3").put("text", "Best night of the year").toString(), auth);
        settle(3000);
        List<String> texts = textsShown(root);
        // The pushed comment shows below the user's own, so the list keeps the order in which
        // comments arrived.
        assertTrue(texts.toString(), texts.indexOf("What a night!") < texts.indexOf("Best night of the year"));
    }

    /**
     * ONAIR-SUPERCHAT-BAR: another fan's two running super chats fill the bar (Jonas's in the seed
     * has run out), each chip filled to its height; a tap on one shows it in the panel. Every
     * super-chat row in the chat keeps its own colours.
     */
    @Test
    public void ONAIR_SUPERCHAT_BAR() throws Exception {
        // Auth header for TEST_USER, who buys and posts both super chats, so the viewer opening
        // the event (MAYA) sees another fan's chats.
        String auth = SecurityUtil.generateAuthToken(
                new HashMap<>(Map.of("token", signIn(TEST_USER[0], TEST_USER[1]).getString("client_token"))));
        // Each pair is a product id and the text of the chat it pays for.
        for (String[] sc : new String[][] {{"sc10", "Go Gulls!"}, {"sc50", "Fifty for the Gulls!"}}) {
            // A super chat is ordered first, and the order_no from the reply ties the comment to
            // that payment through its meta_data.
            String orderNo = new JSONObject(send("POST", "https://comments.pellevik.com/api/v1/orders", new JSONObject()
                    .put("business_type", "super_chat").put("product_ids", new JSONArray(List.of(sc[0]))).toString(), auth))
                    .getJSONObject("order").getString("order_no");
            send("POST", "https://comments.pellevik.com/api/v1/comments", new JSONObject().put("channel_id", "ev1")
                    .put("text", sc[1]).put("meta_data", new JSONObject(Map.of("product_id", sc[0], "order_no", orderNo))).toString(), auth);
        }

        // openEvent already dismissed the channel tips, so this "OK" closes the event screen's own
        // tips dialog.
        OnAirChatVideoActivity event = openEvent(MAYA, "Gulls TV", "Pre-season Q&A");
        clickDialogButton("OK");
        // Header and content colours of Jonas's, "Go Gulls!" (sc10) and the sc50 row.
        List<Integer> rowColours = List.of(0xFF163a69, 0xFF1f4e8c, 0xFF163a69, 0xFF1f4e8c, 0xFF7f0000, 0xFFb71c1c);
        ViewGroup list = event.findViewById(R.id.messages_list);
        assertEquals(rowColours, superRowColours(list));
        assertEquals(View.VISIBLE, event.findViewById(R.id.super_chat_bar).getVisibility());
        ViewGroup buttons = event.findViewById(R.id.process_coin_container);
        // Two chips in the bar, one per running super chat. The seeded one has run out and gets
        // none.
        assertEquals(2, buttons.getChildCount());
        ViewGroup chip = (ViewGroup) buttons.getChildAt(0);
        assertTrue(chip.getHeight() > 0);
        // The chip's first child is as tall as the chip, which is what "filled to its height" is
        // checked as.
        assertEquals(chip.getHeight(), chip.getChildAt(0).getHeight());
        chip.performClick();
        View panel = event.findViewById(R.id.super_chat_show);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel shows the chip's price, the sender's name and the text.
        assertTrue(textsShown(panel).toString(), textsShown(panel).containsAll(List.of("10 COINS", "Test Fan", "Go Gulls!")));
        // The colours are read again after the tap, which checks that showing the panel does not
        // recolour the rows in the list.
        assertEquals(rowColours, superRowColours(list));
    }

    /**
     * ONAIR-FANLINE: "get in line" puts the fan backstage with a preview, the producer calls them
     * on stage, and "disconnect" takes them off again.
     */
    @Test
    public void ONAIR_FANLINE() throws Exception {
        broadcast("admin1", "gulls-qa", "live");
        // The producer is connected to both sessions: backstage signals move the fan along the
        // line, and the stage session takes them off.
        Session producerBackstage = producerSession("ev1-backstage", "producer");
        Session producerStage = producerSession("ev1-stage", "producer");
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        clickDialogButton("OK");

        // getInLine also grants camera and mic, so the status bar can say at once that the fan is
        // in line.
        getInLine(event, "Video Call-In");
        assertEquals("You are in line. Please wait to be called on stage.", statusBarText(event));
        settle(2000);
        Map<?, ?> fans = (Map<?, ?>) valueAt("activeBroadcasts/admin1/gulls-qa/activeFans");
        // Takes the first fan record there is, which works because this user is the only fan
        // written in this test.
        Map<?, ?> me = (Map<?, ?>) fans.values().iterator().next();
        assertEquals("Test Fan", me.get("name"));
        // The snapshot is the preview picture the fan sends when going backstage.
        assertNotNull(me.get("snapshot"));

        // The signals go in this order: joinBackstage, then joinHost, then joinHostNow. The status
        // bar says "live on air" only after the last one.
        producerBackstage.sendSignal("joinBackstage", "");
        settle(300);
        assertEquals("You are backstage", statusBarText(event));
        producerBackstage.sendSignal("joinHost", "");
        settle(300);
        producerBackstage.sendSignal("joinHostNow", "");
        settle(2500);
        assertEquals("You are live on air", statusBarText(event));
        // Once on air, the fan's own record carries onStage true.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) valueAt("activeBroadcasts/admin1/gulls-qa/activeFans/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid())).get("onStage"));
        assertEquals(View.VISIBLE, event.findViewById(R.id.fan_subscriber_view).getVisibility());

        // The producer takes the fan off the stage: the fan is back to "get in line".
        producerStage.sendSignal("disconnect", "");
        settle(300);
        assertEquals(View.GONE, event.findViewById(R.id.fan_subscriber_view).getVisibility());
        assertEquals(View.VISIBLE, event.findViewById(R.id.iv_get_in_line).getVisibility());
        assertEquals(Boolean.FALSE, ((Map<?, ?>) valueAt("activeBroadcasts/admin1/gulls-qa/activeFans/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid())).get("onStage"));
        producerBackstage.disconnect();
        producerStage.disconnect();
    }

    /** ONAIR-FANLINE, no camera or mic: the fan is told why they cannot get in line. */
    @Test
    public void ONAIR_FANLINE_permissionsDenied() throws Exception {
        broadcast("admin1", "gulls-qa", "live");
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        clickDialogButton("OK");
        // Taps "get in line" and picks video without the getInLine helper, because here the
        // permissions are refused.
        event.findViewById(R.id.iv_get_in_line).performClick();
        clickDialogItem("Video Call-In");
        ShadowActivity.PermissionsRequest asked = shadowOf(event).getLastRequestedPermission();
        // Both requested permissions are answered as denied, in the order the activity asked for
        // them.
        event.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle(300);
        assertEquals(event.getString(R.string.unable_to_get_in_line), dialogTexts().get(0));
        // No name was written under the fan's record, so a refused fan never reached the line.
        assertNull(valueAt("activeBroadcasts/admin1/gulls-qa/activeFans/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/name"));
    }

    /** ONAIR-FANLINE, paid: 50 coins are ordered from the balance before the fan gets in line. */
    @Test
    public void ONAIR_FANLINE_paid() throws Exception {
        // ev2 belongs to a second producer and costs coins to join. Its status is set to live as
        // well, because the screen reads both paths.
        broadcast("admin2", "comets-fanline", "live");
        FirebaseDatabase.getInstance().getReference("events/ev2/status").setValue("live");
        // The server balance before joining. Getting in line must cost exactly 50 coins, for
        // example 200 before and 150 after.
        int coins = balance(TEST_USER);
        OnAirChatVideoActivity event = openFromBanner(TEST_USER, "Comets courtside fan line");
        clickDialogButton("OK");

        getInLine(event, "Video Call-In");
        settle(1500);
        assertEquals("You are in line. Please wait to be called on stage.", statusBarText(event));
        // Read from the payment service, not the screen, so the charge is confirmed at its source.
        assertEquals(coins - 50, balance(TEST_USER));
    }

    /**
     * ONAIR-FANLINE, audio only: a fan in line without camera has a fan record with their stream
     * id.
     */
    @Test
    public void ONAIR_FANLINE_audioOnly() throws Exception {
        broadcast("admin1", "gulls-qa", "live");
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        clickDialogButton("OK");

        getInLine(event, "Audio Only");
        settle(2000);
        Map<?, ?> me = (Map<?, ?>) valueAt("activeBroadcasts/admin1/gulls-qa/activeFans/"
                + FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertNotNull(me.toString(), me.get("streamId"));
        assertEquals("Test Fan", me.get("name"));
    }

    /**
     * ONAIR-FANLINE, join again: left in line, back, "join again" cancelled: the next start holds
     * no line.
     */
    @Test
    public void ONAIR_FANLINE_joinAgainCancelled() throws Exception {
        broadcast("admin1", "gulls-qa", "live");
        Intent open = bannerTap(signedInHome(TEST_USER), "Pre-season Q&A");
        // The first event screen is kept as a controller so the test can drive its lifecycle by
        // hand.
        ActivityController<OnAirChatVideoActivity> first =
                Robolectric.buildActivity(OnAirChatVideoActivity.class, open).setup();
        settle(3000);
        clickDialogButton("OK");
        getInLine(first.get(), "Video Call-In");
        // Leaving while still in line is the setup for the "join again" question on the next
        // start.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        settle(500);

        // A second screen opened with the same Intent finds the user recorded as in line and asks
        // whether to join again.
        Robolectric.buildActivity(OnAirChatVideoActivity.class, open).setup();
        settle(3000);
        assertEquals("Event Is Live", dialogTexts().get(0));
        clickDialogButton("Cancel");

        // Dropping AppSettings and loading it again reads what was saved to storage. After
        // "Cancel", no event is saved as one the user is in line for.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        assertEquals(Set.of(), AppSettings.getInstance().inlineEvents);
    }

    /** ONAIR-TOPMSG / WEBVIEW: the event's top message opens its link in the in-app browser. */
    @Test
    public void ONAIR_TOPMSG_WEBVIEW() throws Exception {
        OnAirChatVideoActivity event = openEvent(TEST_USER, "Gulls TV", "Pre-season Q&A");
        clickDialogButton("OK");
        // The top message is read from the event's data and shows as plain text in this view.
        TextView top = event.findViewById(R.id.topm_tv);
        assertEquals("Meet the coach at the pier on Sunday", top.getText().toString());
        top.performClick();
        Intent started = shadowOf(event).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView webView = findView(browser.getWindow().getDecorView(), WebView.class);
        // The browser's WebView must have loaded the message's link, read through the Robolectric
        // shadow.
        assertEquals("http://sportsclub.example/", shadowOf(webView).getLastLoadedUrl());
    }

    /** COINS-BUY: "My Coins" shows the balance and packs; a bought pack is verified and credited. */
    @Test
    public void COINS_BUY() throws Exception {
        // The balance from the server is the baseline that the screen and the server are both
        // compared to.
        int before = balance(TEST_USER);
        MainActivity activity = signedInHome(TEST_USER);
        activity.findViewById(R.id.menu_my_coins).performClick();
        settle(2000);
        View coins = activity.getFragmentManager().findFragmentByTag("My Coins").getView();
        TextView balance = coins.findViewById(R.id.balance_amount);
        assertEquals(String.valueOf(before), balance.getText().toString());
        // Each pack shows its coin amount and its price, checked here as three pairs.
        assertTrue(textsShown(coins).containsAll(List.of("100", "$0.99", "550", "$4.99", "1200", "$9.99")));

        // Without a purchase in Play the flow is cancelled: nothing changes.
        clickText(coins, "550");
        coins.findViewById(R.id.buy_button).performClick();
        settle(1000);
        assertEquals(String.valueOf(before), balance.getText().toString());
        assertEquals(before, balance(TEST_USER));

        // Queues a purchase of coins_550 with its token. The next buy completes, is verified and
        // adds 550, for example 300 before and 850 after.
        BillingClient.queuePurchaseForTest("coins_550", "purchase-token-550");
        coins.findViewById(R.id.buy_button).performClick();
        settle(1500);
        assertEquals(String.valueOf(before + 550), balance.getText().toString());
        assertEquals(before + 550, balance(TEST_USER));
    }

    /**
     * COINS-TOPUP: a fan short of coins for a paid fan line tops up the gap, returns with the new
     * balance, and the order goes through.
     */
    @Test
    public void COINS_TOPUP() throws Exception {
        broadcast("admin2", "comets-fanline", "live");
        FirebaseDatabase.getInstance().getReference("events/ev2/status").setValue("live");
        // MAYA does not have the 50 coins the paid line costs, so getting in line sends her to the
        // top-up screen.
        OnAirChatVideoActivity event = openFromBanner(MAYA, "Comets courtside fan line");
        clickDialogButton("OK");

        getInLine(event, "Audio Only");
        settle(1500);
        ShadowActivity.IntentForResult topUp = shadowOf(event).getNextStartedActivityForResult();
        // Request code 10, and extra_lack 10 is the shortfall. With 140 after a 100-coin top-up,
        // she had 40, and 50 - 40 = 10.
        assertEquals(10, topUp.requestCode);
        assertEquals(10, topUp.intent.getIntExtra("extra_lack", -1));

        BillingClient.queuePurchaseForTest("coins_100", "purchase-token-100");
        LackBalanceChargeActivity charge = Robolectric.buildActivity(LackBalanceChargeActivity.class, topUp.intent)
                .setup().get();
        settle(1500);
        charge.findViewById(R.id.buy_button).performClick();
        settle(1500);
        // Once the purchase is verified the top-up screen finishes itself with RESULT_OK and the
        // new balance.
        assertTrue(charge.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
        Intent result = shadowOf(charge).getResultIntent();
        // 140 = 40 held before + 100 bought.
        assertEquals(140, result.getIntExtra("extra_new_balance", -1));

        // Hands the top-up's result back to the event screen, which then places the 50-coin order:
        // 140 - 50 = 90 on the server.
        shadowOf(event).receiveResult(topUp.intent, Activity.RESULT_OK, result);
        settle(1500);
        assertEquals("You are in line. Please wait to be called on stage.", statusBarText(event));
        assertEquals(90, balance(MAYA));
    }

    // ---- steps of the user ----

    private static OnAirChatVideoActivity openEvent(String[] user, String channel, String eventName) throws Exception {
        // Signs in, opens On Air, then the channel. It dismisses the channel tips and taps the
        // event row, then builds the event screen from the Intent that tap started.
        MainActivity activity = signedInHome(user);
        activity.findViewById(R.id.menu_on_air).performClick();
        settle(2000);
        clickText(activity.getWindow().getDecorView(), channel);
        settle(2000);
        // Dismisses the channel's tips dialog, which shows on every first visit after
        // freshProcess. The event screen's own tips dialog is left for the caller.
        clickDialogButton("OK");
        Fragment events = activity.getFragmentManager().findFragmentByTag(OnAirEventsFragment.TAG);
        clickText(events.getView(), eventName);
        Intent started = shadowOf(activity).getNextStartedActivity();
        OnAirChatVideoActivity event = Robolectric.buildActivity(OnAirChatVideoActivity.class, started).setup().get();
        settle(3000);
        return event;
    }

    /**
     * Opens an event through the home banner. No dialog is dismissed here, so the caller handles
     * the event screen's tips.
     */
    private static OnAirChatVideoActivity openFromBanner(String[] user, String eventName) throws Exception {
        Intent started = bannerTap(signedInHome(user), eventName);
        OnAirChatVideoActivity event = Robolectric.buildActivity(OnAirChatVideoActivity.class, started).setup().get();
        settle(3000);
        return event;
    }

    /** Swipes the home banner to the event's page and taps its picture; returns what it starts. */
    private static Intent bannerTap(MainActivity activity, String eventName) throws Exception {
        // Swipes page by page, from page 0 up, until the event's text is visible or the pages run
        // out, waiting briefly after each swipe so the page can lay out.
        View root = activity.getWindow().getDecorView();
        ViewPager pager = findView(root, ViewPager.class);
        for (int i = 0; i < pager.getAdapter().getCount() && findText(root, eventName) == null; i++) {
            pager.setCurrentItem(i, false);
            settle(200);
        }
        // If the text never showed, findText returns null and the loop below throws a
        // NullPointerException.
        View page = findText(root, eventName);
        // Climbs from the text up to the pager's direct child, which is the page, so the tap goes
        // to that page's picture and not another page's.
        while (page.getParent() != pager) {
            page = (View) page.getParent();
        }
        page.findViewById(R.id.banner_image).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The floating "get in line" button, the choice, and the system's yes to camera and mic. */
    private static void getInLine(OnAirChatVideoActivity event, String choice) throws Exception {
        // Taps "get in line" and picks a choice from the list dialog, which makes the activity ask
        // for permissions.
        event.findViewById(R.id.iv_get_in_line).performClick();
        clickDialogItem(choice);
        String[] asked = shadowOf(event).getLastRequestedPermission().requestedPermissions;
        // The grant goes to the application first, so later checks of the permissions pass. Then
        // the activity is told the result directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The two-entry grant array matches the two permissions asked for: camera and mic.
        event.onRequestPermissionsResult(shadowOf(event).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle(500);
    }

    private static String statusBarText(Activity activity) {
        // Fails the test unless the status bar shows. Otherwise it returns the first visible text
        // in it.
        ViewGroup bar = activity.findViewById(R.id.status_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        return textsShown(bar).get(0);
    }

    // ---- the producer's side: the realtime database and the stage, as the On Air back office ----

    private static Map<String, Object> serverEvent(String channelId, String eventId) throws Exception {
        // Fetches a channel's events as a JSON array and lets Gson parse each one into a map.
        // Returns null when no event has this id.
        List<Map<String, Object>> list = new Gson().fromJson(send("GET",
                "https://api.arena.example/api/event/get-events-by-channelid/" + channelId, null, null),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
        for (Map<String, Object> e : list) {
            if (eventId.equals(e.get("id"))) {
                return e;
            }
        }
        return null;
    }

    private static String count(Map<String, Object> event, String key) {
        // Through longValue the Double from Gson becomes a whole number, so "12.0" never reaches
        // the comparison.
        return String.valueOf(((Number) event.get(key)).longValue());
    }

    /** The producer's broadcast record of an event, with the producer at the desk. */
    private static void broadcast(String adminId, String fanUrl, String status) {
        // Builds the whole broadcast record. setValue replaces everything at that path, so any
        // fans or HLS fields written before are dropped.
        Map<String, Object> b = new HashMap<>();
        b.put("status", status);
        b.put("producerActive", true);
        b.put("hlsEnabled", false);
        FirebaseDatabase.getInstance().getReference("activeBroadcasts/" + adminId + "/" + fanUrl).setValue(b);
    }

    /** A producer-side client of an OpenTok session, its connection saying who it is. */
    private static Session producerSession(String sessionId, String userType) {
        // Connects as a second client to the named session. The token carries the user type as
        // URL-encoded JSON in connection_data, so the app can tell host from producer.
        Session session = new Session.Builder(RuntimeEnvironment.getApplication(), "key", sessionId).build();
        session.connect("T1==" + userType + "&connection_data="
                + URLEncoder.encode("{\"userType\":\"" + userType + "\"}", StandardCharsets.UTF_8));
        return session;
    }

    /**
     * Reads a database path once. The anonymous listener writes into a one-element array, because
     * a captured local must be effectively final.
     */
    private static Object valueAt(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the main looper's queued work so the listener has been called before the value is
        // returned. Null means no data, a cancel, or no callback.
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    // ---- the app's start, as in StartJobsTest ----

    private static final String[] TEST_USER = {"test@pellevik.example", "password1"};
    /**
     * Each user is {email, password}, passed to signIn as user[0] and user[1].
     */
    private static final String[] MAYA = {"maya@pellevik.example", "password2"};

    /** The user signed in on an earlier run: the next start reads the saved profile, goes home. */
    private static MainActivity signedInHome(String[] user) throws Exception {
        // The first launch gets AppSettings ready. The login is then saved, and AppSettings is
        // rebuilt from storage, so the second launch starts as a returning user and goes home.
        launch();
        AppSettings.getInstance().handleLogin(signIn(user[0], user[1]));
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        MainActivity activity = (MainActivity) launch();
        settle(3000);
        return activity;
    }

    // ---- what the user sees and taps ----

    private static TextView findText(View view, String text) {
        // An invisible view hides its whole subtree. The search goes depth-first, children in
        // order, and returns the first exact match of the text.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as findText but by class, and without the visibility check, so hidden
     * views are found too.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text where a finger would: on the nearest view that takes the tap. */
    private static void clickText(View root, String text) {
        // The message lists everything shown, so a missing text shows what was there instead.
        TextView found = findText(root, text);
        assertNotNull("no \"" + text + "\" in " + textsShown(root), found);
        View target = found;
        // Climbs to the nearest ancestor with a click listener. If there is none, it stops at the
        // top view and clicks that.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** The dialog on top, among those still showing. */
    private static Dialog dialogShown() {
        // Walks from the most recently shown dialog backwards and skips dismissed ones, so an "OK"
        // always goes to the dialog on top.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog showing");
    }

    private static List<String> dialogTexts() {
        return textsShown(dialogShown().getWindow().getDecorView());
    }

    private static void clickDialogButton(String text) throws InterruptedException {
        clickText(dialogShown().getWindow().getDecorView(), text);
        // A short settle after each dialog tap lets the dismissal and whatever it starts go
        // through.
        settle(100);
    }

    private static void clickDialogItem(String text) throws InterruptedException {
        ListView list = findView(dialogShown().getWindow().getDecorView(), ListView.class);
        // Compares each adapter item's string form with the text and clicks every item that
        // matches, passing its position as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        settle(100);
    }

    /** The header and content background colours of each super-chat row, top to bottom. */
    private static List<Integer> superRowColours(ViewGroup list) {
        List<Integer> colours = new ArrayList<>();
        // Rows without a super-chat header are skipped. Each super row adds two colours, so three
        // rows give six entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            View header = list.getChildAt(i).findViewById(R.id.list_super_header);
            if (header != null) {
                // The backgrounds are read as ColorDrawable. A row drawn with another kind of
                // drawable would throw a ClassCastException here.
                colours.add(((ColorDrawable) header.getBackground()).getColor());
                colours.add(((ColorDrawable) list.getChildAt(i).findViewById(R.id.list_super_comment).getBackground()).getColor());
            }
        }
        return colours;
    }

    private static int drawableLeft(TextView view) {
        // Index 0 of getCompoundDrawables is the left drawable. Its shadow reports the resource id
        // it was created from.
        return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    // ---- the servers, as another client ----

    /** The user's coins as the payment service holds them. */
    private static int balance(String[] user) throws Exception {
        // Signs the user in again as a separate client and asks the payment service for the user's
        // own record, so the balance does not depend on what the app shows.
        String auth = SecurityUtil.generateAuthToken(
                new HashMap<>(Map.of("token", signIn(user[0], user[1]).getString("client_token"))));
        return new JSONObject(send("GET", "https://comments.pellevik.com/api/v1/users/me", null, auth)).getInt("balance");
    }
}
