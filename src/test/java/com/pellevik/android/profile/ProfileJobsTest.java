/*
 * Robolectric tests that drive the app's profile screens the way a user would, and then check both
 * the views and what the backend holds. Each test starts with home(), which signs in a fixed
 * account and relaunches the app on its home feed. The test then moves through the screens with
 * helpers such as profileOf, ownProfile and editForm, and taps views or popup items directly.
 * After each tap, AppStart.settle lets queued work and network replies run before any assertion.
 * api() reads and changes server state with the signed-in user's token, so it needs home() first.
 * Tests that change the server undo their change in a finally block, so later tests see the same
 * starting data.
 */
package com.pellevik.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.FreshServer;
import com.pellevik.android.RealTabHost;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.profile.edit.CropImageActivity;
import com.pellevik.android.profile.edit.EditProfileFragment;
import com.pellevik.android.social.TwitterLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/** The profile jobs (PR01-PR18): profiles, crews, photos and posts, and editing the own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ProfileJobsTest {

    /** PR01: a tap on a poster in the home feed opens that user's profile: cover, tabs. */
    @Test
    public void PR01() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = profileOf(activity, "Jonas Berg");
        assertNotNull(profile);
        // The texts the AppStart helper reports for the profile's view tree must include the name,
        // the location, the team line and all three tab labels; the failure message prints the
        // whole list.
        List<String> texts = AppStart.textsShown(profile.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Jonas Berg", "Ridgefield", "Rams and Hawks", "CREW", "PHOTOS", "POSTS")));
    }

    /**
     * PR01 unknown user: a pellevik://user/ link to an id the server doesn't know shows the
     * load-error alert.
     */
    @Test
    public void PR01_unknown_user() throws Exception {
        // home() runs first so that a user is signed in and AppSettings is reinitialised. A second
        // MainActivity is then built from a VIEW intent for a user link, as if the link were
        // opened from outside the app.
        home();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("pellevik://user/999999"))).setup().get();
        // The profile load for an id the server does not know has to fail and raise its alert
        // within this wait.
        AppStart.settle(4000);
        // Even though the load fails, the profile fragment is already on top.
        assertTrue(top(activity) instanceof ProfileFragment);
        // Comparing lists checks order as well as content: the title, then the message, then the
        // button label.
        assertEquals(List.of("Unable to Load",
                "Something went wrong while loading. Please try again.", "OK"),
                shownTexts(ShadowDialog.getLatestDialog()));
    }

    /** PR02: the cover button adds Jonas to my crew and takes him out again. */
    @Test
    public void PR02() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = profileOf(activity, "Jonas Berg");
        Button follow = profile.getView().findViewById(R.id.profile_follow_button);
        // Before any tap, the button's left compound drawable is the add-to-crew icon, so user 3
        // starts outside the crew.
        assertEquals(R.drawable.profile_add_to_crew_icon, leftIcon(follow));

        // The finally block deletes the follow of user 3 even when an assertion fails, so the next
        // test starts with user 3 unfollowed.
        try {
            follow.performClick();
            AppStart.settle(2000);
            assertEquals(R.drawable.profile_in_crew_icon, leftIcon(follow));
            // Ids come back as JSON strings. Matching the quoted form "3" avoids a false hit on
            // ids such as 13 or 30 in the raw text.
            assertTrue(api("GET", "/v1/user/1/followed/ids", null).contains("\"3\""));

            // A second tap on the same button must undo the follow; both the icon and the server
            // list are checked again.
            follow.performClick();
            AppStart.settle(2000);
            assertEquals(R.drawable.profile_add_to_crew_icon, leftIcon(follow));
            assertFalse(api("GET", "/v1/user/1/followed/ids", null).contains("\"3\""));
        } finally {
            api("DELETE", "/v1/user/1/followed/3", null);
        }
    }

    /** PR03: the more menu blocks Jonas after a confirm; the cover button then offers to unblock. */
    @Test
    public void PR03() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = profileOf(activity, "Jonas Berg");
        // The activity's right toolbar button opens the profile's more popup, and menuItem reads
        // that popup. While user 3 is not blocked, only the block item is visible.
        activity.findViewById(R.id.right_button).performClick();
        assertTrue(menuItem(R.id.profile_more_block).isVisible());
        assertFalse(menuItem(R.id.profile_more_unblock).isVisible());
        // The tap goes through the popup's click listener; it must raise a confirm alert before
        // anything reaches the server.
        tapMenuItem(R.id.profile_more_block);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Block Jonas Berg?", ((TextView) confirm.findViewById(R.id.alert_title)).getText().toString());
        try {
            // alert_button_1 is the confirming button of the app's alert layout; the block is only
            // sent after it is pressed.
            confirm.findViewById(R.id.alert_button_1).performClick();
            AppStart.settle(2000);
            Button button = profile.getView().findViewById(R.id.profile_follow_button);
            assertEquals("BLOCKED", button.getText().toString());
            assertTrue(api("GET", "/v1/user/1/blocks/ids", null).contains("\"3\""));

            // Once user 3 is blocked, the cover button reads BLOCKED, and tapping it asks to
            // unblock instead of following.
            button.performClick();
            AlertDialog unblock = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Unblock this user?", ((TextView) unblock.findViewById(R.id.alert_title)).getText().toString());
            unblock.findViewById(R.id.alert_button_1).performClick();
            AppStart.settle(2000);
            // After the unblock is confirmed, the button goes back to its CREW label and the
            // server list no longer holds id 3.
            assertEquals("CREW", button.getText().toString());
            assertFalse(api("GET", "/v1/user/1/blocks/ids", null).contains("\"3\""));
        } finally {
            api("DELETE", "/v1/user/1/blocks/3", null);
        }
    }

    /** PR04: "Report" in the more menu hands an abuse report e-mail to a mail app. */
    @Test
    public void PR04() throws Exception {
        MainActivity activity = home();
        profileOf(activity, "Jonas Berg");
        activity.findViewById(R.id.right_button).performClick();
        tapMenuItem(R.id.profile_more_abuse);
        // chosen() takes the chooser intent the app started and unwraps the mail intent inside it.
        // This depends on home() having registered the system chooser.
        Intent mail = chosen(activity);
        assertEquals("report-abuse@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject ends with the profile's user id, 3, so the report names the user by id
        // rather than by display name.
        assertEquals("Abuse Report for User with ID: 3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** PR05: Jonas's crew, in the CREW tab under his cover and from the more menu's "Jonas's Crew". */
    @Test
    public void PR05() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = profileOf(activity, "Jonas Berg");
        // row() finds the name TextView and climbs to the RecyclerView row that holds it; null
        // here means the CREW tab did not list that user.
        View row = row(profile.getView(), "Maya Lindqvist");
        assertNotNull("Maya in Jonas's crew tab", row);

        activity.findViewById(R.id.right_button).performClick();
        // The menu title is built from the profile owner's first name.
        assertEquals("Jonas's Crew", menuItem(R.id.profile_more_crew).getTitle().toString());
        tapMenuItem(R.id.profile_more_crew);
        AppStart.settle(2000);
        // The more-menu item pushes a separate crews fragment, which is read from the fragment
        // container rather than by tag.
        Fragment crews = top(activity);
        assertTrue(crews instanceof CrewsFragment);
        assertNotNull(row(crews.getView(), "Maya Lindqvist"));
    }

    /** PR06: my crew in the CREW tab of my profile: take Maya out, then add her back from "Added me". */
    @Test
    public void PR06() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = ownProfile(activity);
        View view = profile.getView();
        assertEquals("MY CREW (2)", ((TextView) view.findViewById(R.id.my_crew)).getText().toString());
        assertNotNull(row(view, "Harbor City Gulls"));
        try {
            // The row's button takes user 2 out of my crew; after the server replies, the header
            // drops to 1.
            row(view, "Maya Lindqvist").findViewById(R.id.button).performClick();
            AppStart.settle(3000);
            assertEquals("MY CREW (1)", ((TextView) view.findViewById(R.id.my_crew)).getText().toString());
            assertFalse(api("GET", "/v1/user/1/followed/ids", null).contains("\"2\""));

            // "Added me" switches the same recycler to my followers. User 2 still follows me, so
            // the row shows the add icon (checked through the drawable's resource id).
            view.findViewById(R.id.added_me).performClick();
            AppStart.settle(2000);
            View maya = row(view, "Maya Lindqvist");
            assertEquals(R.drawable.crew_list_add, shadowOf(((ImageView) maya.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
            maya.findViewById(R.id.button).performClick();
            AppStart.settle(3000);
            assertEquals("MY CREW (2)", ((TextView) view.findViewById(R.id.my_crew)).getText().toString());
            assertTrue(api("GET", "/v1/user/1/followed/ids", null).contains("\"2\""));
        } finally {
            // PUT re-adds the follow of user 2 whatever happened above, so the crew count is 2
            // again for other tests.
            api("PUT", "/v1/user/1/followed/2", null);
        }
    }

    /**
     * PR06, added me pages: "Added me" scrolled to its end lists all my followers (six pages), and
     * "Waiting..." closes.
     */
    @Test
    public void PR06_added_me_pages() throws Exception {
        // The expected follower set starts with the one follower in the base data; each new
        // account below adds its name.
        Set<String> followers = new HashSet<>(List.of("Maya Lindqvist"));
        try {
            // Creates 100 accounts, so together with the existing follower 101 names must appear.
            // This is more than one page, so the list has to load further pages while scrolling.
            for (int i = 1; i <= 100; i++) {
                String email = "follower" + i + "@fans.example";
                // POST /v2/user registers an email account. Its display name is "Follower" plus
                // the loop number, which matches the text added to the set.
                StubServerClient.send("POST", "https://api.example/v2/user", new JSONObject().put("type", "EMAIL").put("email", email)
                        .put("password", "password1").put("first_name", "Follower").put("last_name", String.valueOf(i)).toString());
                // Signing in as the new account gives its user id and client token, so the follow
                // of user 1 is made by that account rather than by the test user.
                JSONObject login = StubServerClient.signIn(email, "password1");
                StubServerClient.send("PUT", "https://api.example/v1/user/" + login.getJSONObject("profile").getJSONObject("user").getString("id")
                        + "/followed/1", null, login.getString("client_token"));
                followers.add("Follower " + i);
            }
            View view = ownProfile(home()).getView();
            view.findViewById(R.id.added_me).performClick();
            AppStart.settle(2000);
            RecyclerView list = view.findViewById(R.id.crew_recycler);
            Set<String> shown = new HashSet<>();
            // Scrolls one list height at a time and collects the shown texts. It stops when a pass
            // adds nothing new; before starts at -1 so the first pass always runs. With totals of
            // 10, 20, 20 the loop ends after the third pass.
            for (int before = -1; shown.size() > before; ) {
                before = shown.size();
                shown.addAll(AppStart.textsShown(list));
                // Scrolling toward the end is what asks for the next page; the settle after it
                // lets that page arrive and bind.
                list.scrollBy(0, list.getHeight());
                AppStart.settle(1000);
            }
            // After removeAll, only names that were never shown remain, and the failure message
            // lists them.
            followers.removeAll(shown);
            assertTrue("not listed: " + followers, followers.isEmpty());
            // The latest dialog is the "Waiting..." one opened by a page load; it must be
            // dismissed once loading ends.
            assertFalse("Waiting... still shown", ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Runs in finally, so the server is reset even when an assertion fails partway through
            // the 100 accounts.
            FreshServer.reset();
        }
    }

    /** PR07: "Add crew": the leaderboard and my teams as suggestions, and my Facebook friends. */
    @Test
    public void PR07() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = ownProfile(activity);
        View view = profile.getView();
        // "Add crew" fills the recycler with suggestions: a leaderboard entry plus my teams.
        view.findViewById(R.id.add_my_crew).performClick();
        AppStart.settle(2000);
        List<String> texts = AppStart.textsShown(view.findViewById(R.id.crew_recycler));
        assertTrue(texts.toString(), texts.containsAll(List.of("Leaderboard", "Top Pellevik", "Harbor City Gulls", "Metro Comets")));

        // The Facebook view shows a friend count; the signed-in test account yields zero.
        view.findViewById(R.id.facebook).performClick();
        AppStart.settle(2000);
        assertEquals("You have 0 friends on Pellevik", ((TextView) view.findViewById(R.id.facebook_label)).getText().toString());

        // Switches back to suggestions before looking for the team row, since the Facebook view
        // replaced the list contents.
        view.findViewById(R.id.suggestions).performClick();
        AppStart.settle(1000);
        row(view, "Metro Comets").performClick();
        AppStart.settle(2000);
        // The class is compared by simple name, so the test does not need the fragment's class.
        assertEquals("SuggestedUsersFragment", top(activity).getClass().getSimpleName());
    }

    /** PR08: the PHOTOS tab of the Gulls (reached from Maya's share) shows their photo; a tap opens the post. */
    @Test
    public void PR08() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = profileOf(activity, "Harbor City Gulls");
        // Tab indexes are 0 CREW, 1 PHOTOS, 2 POSTS; tab() waits after the tap, and this extra
        // settle gives the photos time to load.
        tab(profile, 1);
        AppStart.settle(2000);
        // find() returns the first visible PhotosView. It is treated as a ViewGroup so its first
        // cell can be tapped.
        PhotosView cells = find(profile.getView(), PhotosView.class);
        assertNotNull("photo grid", cells);
        View cell = ((ViewGroup) cells).getChildAt(0);
        cell.performClick();
        AppStart.settle(2000);
        // The opened post is the fragment now on top; its text identifies which post was opened.
        assertTrue(AppStart.textsShown(top(activity).getView()).contains("Training camp opens Monday. See you at the pier!"));
    }

    /** PR09: the POSTS tab of Jonas's profile lists his posts; a tap opens one. */
    @Test
    public void PR09() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = profileOf(activity, "Jonas Berg");
        tab(profile, 2);
        AppStart.settle(2000);
        List<String> texts = AppStart.textsShown(profile.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Comets vs Hawks tonight. Who's watching?", "Early at the stadium.")));
        ListView list = find(profile.getView(), ListView.class);
        // Clicks list position 1 through the shadow, which calls the list's item-click listener as
        // a real tap would.
        shadowOf(list).performItemClick(1);
        AppStart.settle(2000);
        assertEquals("NewsFeedDetailFragment", top(activity).getClass().getSimpleName());
    }

    /** PR10: the chat button on Jonas's profile opens the private chat with him. */
    @Test
    public void PR10() throws Exception {
        MainActivity activity = home();
        profileOf(activity, "Jonas Berg");
        activity.findViewById(R.id.mid_right_button).performClick();
        AppStart.settle(2000);
        // The chat is a separate activity, so it is read from the started-intent queue and never
        // built. Its extras carry the partner's id, name and chat id.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("userId"));
        assertEquals("Jonas Berg", chat.getStringExtra("userName"));
        assertNotNull(chat.getStringExtra("pubnubID"));
    }

    /**
     * PR11: my profile link: the share button sends it; the link row of the profile form claims a
     * new name, which the next share sends.
     */
    @Test
    public void PR11() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = ownProfile(activity);
        activity.findViewById(R.id.right_button).performClick();
        // The share button on my own profile sends a fixed sentence that ends in my current
        // profile link slug, testfan.
        assertEquals("Check out my fan profile. Add me to your crew on Crewbase: http://profile.vanity.example/testfan",
                chosen(activity).getStringExtra(Intent.EXTRA_TEXT));

        // On my own profile the cover button opens my edit menu instead of following; the basics
        // item opens the profile form.
        profile.getView().findViewById(R.id.profile_follow_button).performClick();
        tapMenuItem(R.id.profile_edit_basics);
        AppStart.settle(1000);
        top(activity).getView().findViewById(R.id.profile_link).performClick();
        try {
            // started() checks that the next started intent targets the link screen and builds
            // that activity from it.
            GenerateProfileUrlActivity claim = started(activity, GenerateProfileUrlActivity.class);
            EditText name = claim.findViewById(R.id.name_edit);
            assertEquals("testfan", name.getText().toString());
            name.setText("fan-seven");
            assertEquals("pellevik.com/fan-seven", ((TextView) claim.findViewById(R.id.name_preview)).getText().toString());
            // With the nine characters of fan-seven typed, the counter reads 11.
            assertEquals("11", ((TextView) claim.findViewById(R.id.count_down)).getText().toString());
            // Saving goes through the toolbar's menu item; a successful claim finishes the link
            // screen.
            saveMenu(claim);
            AppStart.settle(2000);
            assertTrue(claim.isFinishing());
            assertTrue(api("GET", "/v1/user/vanity", null).contains("fan-seven"));

            // Back returns from the form to my profile, whose share button must now send the new
            // slug.
            activity.onBackPressed();
            AppStart.settle(1000);
            activity.findViewById(R.id.right_button).performClick();
            assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith("/fan-seven"));
        } finally {
            // Puts the slug back to testfan, which PR12 and later tests expect in the share text.
            api("PUT", "/v1/user/vanity", "{\"slug\":\"testfan\"}");
        }
    }

    /** PR11 checks: a name taken by another fan is refused with its alert; an empty one is not sent. */
    @Test
    public void PR11_taken_or_empty_name() throws Exception {
        MainActivity activity = home();
        editForm(activity).getView().findViewById(R.id.profile_link).performClick();
        GenerateProfileUrlActivity claim = started(activity, GenerateProfileUrlActivity.class);
        EditText name = claim.findViewById(R.id.name_edit);

        // Counts the dialogs shown so far, so the check below can tell that the empty name raised
        // no new alert.
        int dialogs = ShadowDialog.getShownDialogs().size();
        name.setText("");
        saveMenu(claim);
        AppStart.settle(500);
        // With an empty name, the screen neither finishes nor shows a dialog, and no request is
        // made.
        assertFalse(claim.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A slug held by another account is refused by the server; the screen stays open and shows
        // the taken-name alert.
        name.setText("maya");
        saveMenu(claim);
        AppStart.settle(2000);
        assertFalse(claim.isFinishing());
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("That name is already taken. Please choose another."));
        // The server still holds the old slug, so the refused claim changed nothing.
        assertTrue(api("GET", "/v1/user/vanity", null).contains("testfan"));
    }

    /** PR12: "MY RALLY" on my cover opens my menu: basics, settings, teams, FAQs, share my profile. */
    @Test
    public void PR12() throws Exception {
        MainActivity activity = home();
        ProfileFragment profile = ownProfile(activity);
        Button rally = profile.getView().findViewById(R.id.profile_follow_button);
        assertEquals("MY RALLY", rally.getText().toString());
        // Menu item ids are stored as strings so each can share a row with its expected fragment
        // name; they are parsed back to ints when tapped.
        String[][] items = {{"" + R.id.profile_edit_basics, "EditProfileFragment"},
                {"" + R.id.profile_edit_settings, "SettingsFragment"},
                {"" + R.id.profile_edit_teams, "TeamsFragment"},
                {"" + R.id.profile_edit_faqs, "SettingsWebViewFragment"}};
        // Each pass opens the menu from the same button, checks the pushed fragment, then goes
        // back. The back step must land on the profile again, or the next tap would miss the
        // button.
        for (String[] item : items) {
            rally.performClick();
            tapMenuItem(Integer.parseInt(item[0]));
            AppStart.settle(1000);
            assertEquals(item[1], top(activity).getClass().getSimpleName());
            activity.onBackPressed();
            AppStart.settle(1000);
            assertTrue(top(activity) instanceof ProfileFragment);
        }
        rally.performClick();
        // The last item shares my profile; its text ends with the slug that PR11 restores.
        tapMenuItem(R.id.profile_edit_share_mine);
        assertTrue(chosen(activity).getStringExtra(Intent.EXTRA_TEXT).endsWith("/testfan"));
    }

    /** PR13: the profile form saves my location, bio, website and gender; my cover shows them. */
    @Test
    public void PR13() throws Exception {
        MainActivity activity = home();
        View form = editForm(activity).getView();
        assertEquals("Test", ((EditText) form.findViewById(R.id.first_name)).getText().toString());
        try {
            ((EditText) form.findViewById(R.id.location_edit)).setText("Metro City");
            ((EditText) form.findViewById(R.id.bio)).setText("Comets all the way");
            ((EditText) form.findViewById(R.id.website)).setText("fans.example/test");
            // Picks the female gender option, which the server stores as FEMALE.
            form.findViewById(R.id.gender_female).performClick();
            // On the form, the right toolbar button saves. A successful save pops back to my
            // profile.
            activity.findViewById(R.id.right_button).performClick();
            AppStart.settle(3000);
            assertTrue(top(activity) instanceof ProfileFragment);
            String me = api("GET", "/v1/user/1", null);
            assertTrue(me, me.contains("\"location\":\"Metro City\"") && me.contains("\"headline\":\"Comets all the way\"")
                    && me.contains("\"self_url\":\"http://fans.example/test\"") && me.contains("\"gender\":\"FEMALE\""));
            List<String> cover = AppStart.textsShown(top(activity).getView());
            // The cover shows the website in upper case, so the check uses the upper-cased text.
            assertTrue(cover.toString(), cover.containsAll(List.of("Metro City", "Comets all the way", "FANS.EXAMPLE/TEST")));
        } finally {
            // A single PUT restores the location and bio, deletes the website and unsets the
            // gender.
            api("PUT", "/v2/user/", "{\"location\":\"Harbor City\",\"headline\":\"Season ticket holder\","
                    + "\"delete_self_url\":\"true\",\"gender\":\"UNSET\"}");
        }
    }

    /** PR13 checks: no save without both names; a bad website is cleared; a birthday under 13 is refused. */
    @Test
    public void PR13_checks() throws Exception {
        MainActivity activity = home();
        View form = editForm(activity).getView();

        ((EditText) form.findViewById(R.id.last_name)).setText("");
        // With the last name empty, saving is refused locally with an alert and the form stays on
        // top.
        activity.findViewById(R.id.right_button).performClick();
        AppStart.settle(500);
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Please enter your full name."));
        assertTrue(top(activity) instanceof EditProfileFragment);

        EditText website = form.findViewById(R.id.website);
        website.setText("not a url");
        // Calls the focus-loss listener directly, as if focus had left the field. An invalid
        // website is cleared and an alert is shown.
        website.getOnFocusChangeListener().onFocusChange(website, false);
        assertEquals("", website.getText().toString());
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Websites must be a valid URL."));

        form.findViewById(R.id.birthday).performClick();
        AppStart.settle(500);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets January 1 of the year five years ago, which makes the user about five, below the
        // limit of 13.
        picker.updateDate(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 5, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(500);
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog())
                .contains("You must be at least 13 years of age. Please refer to our Terms of Service."));
        // The refused date leaves the birthday label at its earlier value.
        assertEquals("April, 12 1990", ((TextView) form.findViewById(R.id.birthday)).getText().toString());
        // The refused save never reached the server, which still has the original last name.
        assertTrue(api("GET", "/v1/user/1", null).contains("\"last_name\":\"Fan\""));
    }

    /**
     * PR13 link: a website typed without a scheme, httpbin.org, is saved; my cover shows it whole.
     */
    @Test
    public void PR13_link_without_scheme() throws Exception {
        MainActivity activity = home();
        View form = editForm(activity).getView();
        try {
            ((EditText) form.findViewById(R.id.website)).setText("httpbin.org");
            activity.findViewById(R.id.right_button).performClick();
            AppStart.settle(3000);
            assertTrue(top(activity) instanceof ProfileFragment);
            List<String> cover = AppStart.textsShown(top(activity).getView());
            // The cover shows the whole host name, upper-cased.
            assertTrue(cover.toString(), cover.contains("HTTPBIN.ORG"));
        } finally {
            api("PUT", "/v2/user/", "{\"delete_self_url\":\"true\"}");
        }
    }

    /** PR14: the avatar of the form: a photo from the gallery, cropped, uploaded; my profile takes it. */
    @Test
    public void PR14() throws Exception {
        MainActivity activity = home();
        EditProfileFragment edit = editForm(activity);
        // Writes a JPEG into the app's cache folder and returns a file Uri for it, which the
        // picker result hands back.
        Uri photo = galleryImage();
        // The user record before the change, used below to prove that the image URL is new.
        String before = api("GET", "/v1/user/1", null);

        edit.getView().findViewById(R.id.user_upload).performClick();
        tapMenuItem(R.id.photo_choose);
        // The photo item starts a GET_CONTENT picker for a result; the test answers it itself
        // instead of running a picker.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult feeds the picked Uri to the activity's result handling, which then starts
        // the crop screen.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        // Robolectric does not run started activities on its own, so the crop screen is built here
        // from the intent the app sent.
        CropImageActivity crop =
                Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.crop_image_save).performClick();
        // Saving the crop sets the screen's own CROPPED result code, not RESULT_OK.
        assertEquals(CropImageActivity.CROPPED, shadowOf(crop).getResultCode());
        // Passes that code back to the main activity with no data intent, as the crop screen did.
        shadowOf(activity).receiveResult(cropIntent, CropImageActivity.CROPPED, null);
        // The long wait covers the upload and the profile update.
        AppStart.settle(12000);

        String after = api("GET", "/v1/user/1", null);
        // The greedy .* before the key means the last image_url in the text is captured. If the
        // key is missing, the whole string comes back unchanged and the next check fails.
        String image = after.replaceAll(".*\"image_url\":\"([^\"]*)\".*", "$1");
        // The new URL must be a storage URL that did not appear in the earlier record.
        assertTrue(image, image.startsWith("https://s3.us-west-2.amazonaws.com/") && !before.contains(image));
        // The signed-in user's in-memory record must also carry the new URL, not only the server.
        assertEquals(image, AppSettings.getInstance().currentUser.user.imageUrl);
    }

    /**
     * PR14 back: the crop screen is left with Back; nothing is uploaded, no alert, the avatar stops
     * loading.
     */
    @Test
    public void PR14_crop_back() throws Exception {
        MainActivity activity = home();
        View avatar = editForm(activity).getView().findViewById(R.id.user_upload);
        String before = api("GET", "/v1/user/1", null)
                .replaceAll(".*\"image_url\":\"([^\"]*)\".*", "$1");
        // The dialog count before cancelling, so the test can show that no alert follows.
        int dialogs = ShadowDialog.getShownDialogs().size();

        avatar.performClick();
        tapMenuItem(R.id.photo_choose);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage()));
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity crop =
                Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Back on the crop screen sets RESULT_CANCELED, which is passed on to the main activity
        // unchanged.
        crop.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_CANCELED, null);
        AppStart.settle(5000);

        // The image URL on the server is the same as before, so nothing was uploaded.
        assertEquals(before, api("GET", "/v1/user/1", null)
                .replaceAll(".*\"image_url\":\"([^\"]*)\".*", "$1"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // find() only returns visible views, so null means no progress bar is showing under the
        // avatar.
        assertNull("avatar still loading", find(avatar, ProgressBar.class));
    }

    /** PR15: the cover photo row: a photo from the gallery is uploaded as my profile background. */
    @Test
    public void PR15() throws Exception {
        MainActivity activity = home();
        EditProfileFragment edit = editForm(activity);
        Uri photo = galleryImage();
        // Grants external-storage read before the pick, so any permission check on this path
        // passes instead of prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        edit.getView().findViewById(R.id.cover_photo).performClick();
        tapMenuItem(R.id.photo_choose);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The upload progress dialog is already showing as soon as the result is handled, before
        // any settle.
        assertTrue(shownTexts(ShadowDialog.getLatestDialog()).contains("uploading, please wait..."));
        AppStart.settle(12000);

        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Upload successful."));
        String me = api("GET", "/v1/user/1", null);
        // The server now has a storage URL as my profile background.
        assertTrue(me, me.contains("\"background_url\":\"https://s3.us-west-2.amazonaws.com/"));
    }

    /** PR16: the e-mail row: a bad address is refused; a good one is confirmed and sent. */
    @Test
    public void PR16() throws Exception {
        MainActivity activity = home();
        // The email row opens a screen whose input field has the same id as the row, so both
        // arguments are R.id.email.
        EditText email = editRow(activity, R.id.email, R.id.email);
        View submit = top(activity).getView().findViewById(R.id.submit);
        email.setText("not-an-email");
        // An address that is not valid is refused locally, with no confirm and no request.
        submit.performClick();
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Please enter a valid email."));

        // An address already used by another account passes the local check and the confirm, and
        // is then refused by the server.
        email.setText("maya@pellevik.example");
        submit.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_button_1).performClick();
        AppStart.settle(2000);
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog())
                .contains("This email address is associated with an existing Pellevik account."));

        // A new address asks for confirmation that quotes it, before anything is sent.
        email.setText("new-test@pellevik.example");
        submit.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shownTexts(confirm).contains("Are you sure you want to change your email to new-test@pellevik.example"));
        try {
            confirm.findViewById(R.id.alert_button_1).performClick();
            AppStart.settle(2000);
            assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Email confirmation sent!"));
            // After the confirmation alert, the email screen has closed and the form is on top
            // again.
            assertTrue(top(activity) instanceof EditProfileFragment);
            assertTrue(api("GET", "/v1/user/1", null).contains("\"email\":\"new-test@pellevik.example\""));
        } finally {
            // Sets the address back to the one home() signs in with, so later tests can still sign
            // in.
            api("POST", "/v2/user/email", "{\"email\":\"test@pellevik.example\"}");
        }
    }

    /** PR17: the password row: short or unmatched passwords are refused, a wrong current one too; then it changes. */
    @Test
    public void PR17() throws Exception {
        MainActivity activity = home();
        EditText password = editRow(activity, R.id.password, R.id.password);
        View form = top(activity).getView();
        EditText old = form.findViewById(R.id.password_old);
        EditText confirm = form.findViewById(R.id.password_confirm);
        // The current-password field is shown for this signed-in email account.
        assertEquals(View.VISIBLE, old.getVisibility());

        // "short" is refused as an invalid password before the match check or any request.
        password.setText("short");
        confirm.setText("short");
        form.findViewById(R.id.submit).performClick();
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Invalid Password"));

        // Two valid but different new passwords are refused as not matching.
        password.setText("password7");
        confirm.setText("password8");
        form.findViewById(R.id.submit).performClick();
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Passwords don't match"));

        // With matching new passwords but a wrong current one, the server refuses; the
        // new-password field still holds password7.
        old.setText("wrong-password");
        confirm.setText("password7");
        form.findViewById(R.id.submit).performClick();
        AppStart.settle(2000);
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("The current password was invalid, please try again."));

        // password1 is the password home() signs in with, so this attempt succeeds.
        old.setText("password1");
        try {
            form.findViewById(R.id.submit).performClick();
            AppStart.settle(2000);
            assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog()).contains("Password Updated!"));
            assertTrue(top(activity) instanceof EditProfileFragment);
            // Signing in with the new password proves that the server changed it.
            assertNotNull(StubServerClient.signIn("test@pellevik.example", "password7"));
        } finally {
            // Changes the password back to password1, which home() uses in every test.
            api("PUT", "/v2/password", "{\"current_password\":\"password7\",\"new_password\":\"password1\"}");
        }
    }

    /** PR18: the Twitter and Facebook rows of the form hand off to their sign-in screens. */
    @Test
    public void PR18() throws Exception {
        MainActivity activity = home();
        View form = editForm(activity).getView();
        assertEquals("Connect Twitter", ((TextView) form.findViewById(R.id.twitter_hint)).getText().toString());
        assertEquals("Connect Facebook", ((TextView) form.findViewById(R.id.facebook_hint)).getText().toString());

        form.findViewById(R.id.twitter_link).performClick();
        // Twitter is started for a result; only the target class is checked, and the sign-in
        // screen is not run.
        ShadowActivity.IntentForResult twitter = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TwitterLoginActivity.class.getName(), twitter.intent.getComponent().getClassName());

        form.findViewById(R.id.facebook_link).performClick();
        AppStart.settle(500);
        // Facebook goes through startActivity after a short settle. Its screen class is given as a
        // string since it is not imported here.
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
    }

    /** PR18 unlink: a linked Facebook account is disconnected after a confirm. */
    @Test
    public void PR18_unlink() throws Exception {
        MainActivity activity = home();
        // Links a Facebook token through the API before the form opens, so the form first shows
        // the linked state.
        api("PUT", "/v2/settings/facebook", "{\"token\":\"fb-token-of-test\"}");
        try {
            View form = editForm(activity).getView();
            assertEquals("Connected", ((TextView) form.findViewById(R.id.facebook_hint)).getText().toString());
            assertEquals(View.VISIBLE, form.findViewById(R.id.facebook_login).getVisibility());

            // On a linked account, the row asks to disconnect instead of starting sign-in.
            form.findViewById(R.id.facebook_link).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shownTexts(confirm).contains("Disconnect Facebook"));
            confirm.findViewById(R.id.alert_button_1).performClick();
            AppStart.settle(2000);
            assertEquals("Connect Facebook", ((TextView) form.findViewById(R.id.facebook_hint)).getText().toString());
            // The server flag goes false once the disconnect is confirmed.
            assertTrue(api("GET", "/v1/user/1", null).contains("\"facebook\":false"));
        } finally {
            // Removes the link even if the test failed before disconnecting.
            api("DELETE", "/v2/settings/facebook", null);
        }
    }

    // ---- helpers ----

    /**
     * As HOME-LAUNCH: a first start logged out, then test@pellevik.example signed in as on an
     * earlier run, and the app started again, on its home feed.
     */
    static MainActivity home() throws Exception {
        // A new process holds no FileProvider roots (the library's cache outlives a test, and each
        // test has its own files folder).
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The first launch runs with no stored login, as on a fresh install.
        AppStart.launch();
        // Stores the login returned by the sign-in call, as the app does when a user signs in.
        AppSettings.getInstance().handleLogin(StubServerClient.signIn("test@pellevik.example", "password1"));
        // Clearing the singleton and running init again makes AppSettings reload the stored login,
        // as a new process would.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        // The second launch starts signed in and lands on the home feed after the wait.
        MainActivity activity = (MainActivity) AppStart.launch();
        AppStart.settle(4000);
        // A device always has the system's chooser, which the share and report jobs hand to.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // The chooser has to answer ACTION_CHOOSER in the default category, or the share and
        // report intents would resolve to nothing.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        return activity;
    }

    /** Taps the poster's badge in the home feed and waits for the profile. */
    static ProfileFragment profileOf(MainActivity activity, String posterName) throws Exception {
        posterBadge(activity, posterName).performClick();
        AppStart.settle(3000);
        // The profile is found by its "profile" tag; null comes back if no profile fragment was
        // added.
        return (ProfileFragment) activity.getFragmentManager().findFragmentByTag("profile");
    }

    /** Opens the slide menu and taps my name, and waits for my profile. */
    static ProfileFragment ownProfile(MainActivity activity) throws Exception {
        // The left toolbar button opens the slide menu; the wait lets it show before the tap.
        activity.findViewById(R.id.left_button).performClick();
        AppStart.settle(500);
        // The search is limited to the left menu, since profile_name may also appear elsewhere on
        // screen.
        activity.findViewById(R.id.layout_left_menu).findViewById(R.id.profile_name).performClick();
        AppStart.settle(3000);
        return (ProfileFragment) activity.getFragmentManager().findFragmentByTag("profile");
    }

    /** From my profile, MY RALLY > basics, then the given row of the form; the field of the screen it opens. */
    static EditText editRow(MainActivity activity, int rowId, int fieldId) throws Exception {
        editForm(activity).getView().findViewById(rowId).performClick();
        AppStart.settle(1000);
        // The row's screen is pushed on top, and the field is looked up in that new fragment.
        return top(activity).getView().findViewById(fieldId);
    }

    /** From my profile (slide menu), MY RALLY > basics: the profile form. */
    static EditProfileFragment editForm(MainActivity activity) throws Exception {
        ProfileFragment profile = ownProfile(activity);
        profile.getView().findViewById(R.id.profile_follow_button).performClick();
        tapMenuItem(R.id.profile_edit_basics);
        AppStart.settle(1000);
        // The cast fails if the basics item did not put the profile form on top.
        return (EditProfileFragment) top(activity);
    }

    /** A photo in the gallery (a JPEG file the picker hands back). */
    static Uri galleryImage() throws Exception {
        // The file name is fixed, so each call overwrites the last image in the cache folder.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-photo.jpg");
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                // Red rises with x, green with y, and blue stays at 0x40, which gives the JPEG
                // real content. At x=300, y=200, red is 300*255/600 = 127 and green is 200*255/400
                // = 127 in integer division.
                image.setRGB(x, y, (x * 255 / 600) << 16 | (y * 255 / 400) << 8 | 0x40);
            }
        }
        ImageIO.write(image, "jpg", file);
        return Uri.fromFile(file);
    }

    /** Taps the tab of the profile at this index (CREW, PHOTOS, POSTS). */
    static void tab(ProfileFragment profile, int index) throws Exception {
        TabWidget tabs = profile.getView().findViewById(android.R.id.tabs);
        // Taps the tab view itself, so the tab host's own change handling runs as on a real tap.
        tabs.getChildTabViewAt(index).performClick();
        AppStart.settle(2000);
    }

    /** The fragment on top of the screen stack. */
    static Fragment top(MainActivity activity) {
        // Every pushed screen replaces the fragment in this container, so the one found here is
        // the one showing.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The item of the popup menu last shown. */
    static MenuItem menuItem(int id) {
        // Reads the latest popup; if the expected popup was never shown, this is an older popup or
        // null.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    /** Taps the item of the popup menu last shown. */
    static void tapMenuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener with the real MenuItem, without going through the
        // popup's views.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    /** Taps "save" in the toolbar of the profile link screen. */
    static void saveMenu(GenerateProfileUrlActivity claim) {
        Toolbar toolbar = claim.findViewById(R.id.toolbar);
        // performIdentifierAction runs the toolbar's handling for the save item, as a tap on it
        // would.
        toolbar.getMenu().performIdentifierAction(R.id.save, 0);
    }

    /** Starts the activity that the app asked for last, with its intent. */
    static <T extends Activity> T started(MainActivity activity, Class<T> cls) {
        // Taking the next started intent removes it from the queue, so a second call sees the one
        // after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent that the app last handed to the chooser (a device always has one). */
    static Intent chosen(MainActivity activity) {
        // This also consumes the started intent; the wrapped intent sits in EXTRA_INTENT of the
        // chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("chooser shown", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The texts of a dialog's view. */
    static List<String> shownTexts(Dialog dialog) {
        assertNotNull("dialog shown", dialog);
        // The decor view holds the whole window, so title, message and button texts are all
        // included.
        return AppStart.textsShown(dialog.getWindow().getDecorView());
    }

    // Index 0 of getCompoundDrawables is the left drawable, and its shadow reports the resource id
    // it was created from.
    static int leftIcon(Button button) {
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The row of a list showing this name. */
    static View row(View root, String name) {
        View view = findText(root, name, R.id.name);
        // Climbs from the name's TextView until its parent is a RecyclerView, so the result is the
        // whole row. Null comes back when no visible name matches.
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The first visible view of this class under root. */
    static <T> T find(View view, Class<T> cls) {
        // A view that is INVISIBLE or GONE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The root is checked before its children, so this is a depth-first search in child order.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A call to the backend as the signed-in user (what the server now holds). */
    static String api(String method, String path, String json) throws Exception {
        // Talks to the same backend host as the app, using the caller's method and path.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.example" + path).openConnection();
        connection.setRequestMethod(method);
        // Uses the signed-in user's access token from AppSettings, so home() must have run first.
        connection.setRequestProperty("Authorization", AppSettings.getInstance().currentUser.accessToken);
        connection.setRequestProperty("Content-Type", "application/json");
        // A body is only written when json is given; GET and DELETE calls pass null.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For a status of 400 or above, HttpURLConnection throws on getInputStream, which fails
        // the calling test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The badge in the header of a feed post by the given poster. */
    static View posterBadge(MainActivity activity, String posterName) {
        // The feed is the first visible ListView of the fragment on top.
        ListView feed = find(top(activity).getView(), ListView.class);
        TextView name = findText(feed, posterName, R.id.name);
        // Moves the list one position at a time and idles the main looper so the new rows are
        // bound. It stops when the name shows up or the list ends.
        for (int i = 1; name == null && i < feed.getCount(); i++) {
            feed.setSelection(i);
            ShadowLooper.idleMainLooper();
            name = findText(feed, posterName, R.id.name);
        }
        assertNotNull("no post by " + posterName, name);
        // The badge sits next to the name in the same post header, so it is looked up from the
        // name's parent.
        return ((View) name.getParent()).findViewById(R.id.badge);
    }

    /** The first visible TextView with this id and text, or null. */
    static TextView findText(View view, String text, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The id must match as well as the text, so the same words in a post body are not picked.
        // contentEquals also works for styled text.
        if (view instanceof TextView && view.getId() == id && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
