package com.pellevik.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.common.UserUploadImageView;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.onboarding.OnboardingAddMoreFragment;
import com.pellevik.android.onboarding.OnboardingOptionsFragment;
import com.pellevik.android.onboarding.OnboardingTeamFragment;
import com.pellevik.android.profile.edit.CropImageActivity;
import com.pellevik.android.settings.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The account jobs: sign-in (e-mail, Facebook, Google), sign-up, password reset, sign-out,
 * account deletion, profile completion with its photo, and onboarding (team, options, more
 * teams, crew, Facebook friends). Each starts from the launcher and goes through the app's own
 * screens; the server's state is read back directly.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String API = "https://api.example";

    private MainActivity activity;

    // ---- sign-in and sign-up ----

    /** AUTH-SIGNIN-EMAIL: cover → "Sign In" → e-mail and password → the home feed. */
    @Test
    public void AUTH_SIGNIN_EMAIL() throws Exception {
        View form = signInScreen().getView();
        signIn(form, "test@pellevik.example", "password1");
        AppStart.settle(4000);
        assertTrue(fragment("home") instanceof NewsFeedFragment);
        assertEquals("1", AppSettings.getInstance().currentUser.user.userId);
        assertTrue(shown().contains("Comets vs Hawks tonight. Who's watching?"));
    }

    /** The form's own check and the server's answer to a wrong password, each as an alert. */
    @Test
    public void AUTH_SIGNIN_EMAIL_errors() throws Exception {
        View form = signInScreen().getView();
        signIn(form, "test@pellevik", "password1");
        assertEquals(List.of("Please enter a valid email address.", "OK"), alert());

        signIn(form, "test@pellevik.example", "wrong-password");
        AppStart.settle(1500);
        assertTrue(alert().contains("Password was incorrect, please try again."));
        assertTrue(fragment("signin").isVisible());
        assertTrue(form.findViewById(R.id.signin_email).isEnabled());
    }

    /** AUTH-FACEBOOK: "Continue with Facebook" hands off to Facebook; its token signs a new user up. */
    @Test
    public void AUTH_FACEBOOK() throws Exception {
        signUpWithFacebook("fb-" + System.nanoTime());
        Intent handOff = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", handOff.getComponent().getClassName());
        assertTrue(fragment("completeprofile") instanceof CompleteProfileFragment);
        assertTrue(shown().contains("Facebook Fan"));
        JSONObject me = server("GET", "/v1/user/" + myId(), null).getJSONObject("payload");
        assertEquals("facebook", me.getJSONObject("user").getString("registerType"));
        assertTrue(me.getBoolean("facebook_login"));
    }

    /** Back from Facebook's screen: its SDK reports the cancel, and the app says so. */
    @Test
    public void AUTH_FACEBOOK_cancel() throws Exception {
        coverLastPage().getView().findViewById(R.id.custom_login_facebook_button).performClick();
        Intent handOff = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(handOff, Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login canceled.", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment("register").isVisible());
    }

    /** AUTH-GOOGLE: the Sign In screen's Google button hands off to Google; its ID token signs up. */
    @Test
    public void AUTH_GOOGLE() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Fragment signIn = signInScreen();
        signIn.getView().findViewById(R.id.custom_login_google_button).performClick();
        ShadowActivity.IntentForResult handOff = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100011, handOff.requestCode);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, handOff.intent).create().get();
        Intent playServices = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", playServices.getAction());
        assertEquals("com.google.android.gms", playServices.getPackage());

        // What the sign-in result handler does with the account's ID token.
        String subject = "g-" + System.nanoTime(), email = newEmail();
        ReflectionHelpers.callInstanceMethod(signIn, "loginWithGoogle",
                ClassParameter.from(String.class, googleIdToken(subject, email)));
        AppStart.settle(2000);
        assertTrue(fragment("completeprofile") instanceof CompleteProfileFragment);
        assertTrue(shown().contains("Astrid Fjell"));
        assertEquals("google", server("GET", "/v1/user/" + myId(), null)
                .getJSONObject("payload").getJSONObject("user").getString("registerType"));
        // The next sign-in brings a new ID token for the same account.
        JSONObject again = new JSONObject().put("type", "GOOGLE").put("token", googleIdToken(subject, email));
        assertEquals(myId(), server("POST", "/v2/user", again.toString(), null).getJSONObject("payload")
                .getJSONObject("profile").getJSONObject("user").getString("id"));
    }

    /** A token that is no ID token signs no one in; an address that has an account gets the alert. */
    @Test
    public void AUTH_GOOGLE_errors() throws Exception {
        Fragment signIn = signInScreen();
        ReflectionHelpers.callInstanceMethod(signIn, "loginWithGoogle", ClassParameter.from(String.class, "google-token"));
        AppStart.settle(1500);
        assertTrue(fragment("signin").isVisible());
        assertNull(fragment("completeprofile"));

        ReflectionHelpers.callInstanceMethod(signIn, "loginWithGoogle",
                ClassParameter.from(String.class, googleIdToken("g-" + System.nanoTime(), "test@pellevik.example")));
        AppStart.settle(1500);
        assertTrue(alert().contains("Your email address is associated with an existing Pellevik account."));
    }

    /**
     * AUTH-SIGNUP: last cover page → "Sign up using email" → form → verified at once → Complete
     * Profile. The first name keeps the trailing space autocomplete leaves; it is stored without.
     */
    @Test
    public void AUTH_SIGNUP() throws Exception {
        View form = signUpScreen();
        String email = newEmail();
        fillSignUp(form, "Nora ", "Quist", email, "Goal2024!x");
        form.findViewById(R.id.submit).performClick();
        AppStart.settle(2500);
        assertTrue(fragment("completeprofile") instanceof CompleteProfileFragment);
        assertTrue(shown().contains("Nora Quist"));
        assertTrue(AppSettings.getInstance().currentUser.hasntOnboarded);

        JSONObject user = StubServerClient.signIn(email, "Goal2024!x").getJSONObject("profile").getJSONObject("user");
        assertEquals("Nora", user.getString("first_name"));
    }

    /** The form names its first missing field; an address already in use gets the server's alert. */
    @Test
    public void AUTH_SIGNUP_errors() throws Exception {
        View form = signUpScreen();
        form.findViewById(R.id.submit).performClick();
        assertTrue(alert().contains("Please enter a first name."));

        fillSignUp(form, "Test", "Again", "test@pellevik.example", "password9");
        form.findViewById(R.id.submit).performClick();
        AppStart.settle(1500);
        assertTrue(alert().contains("This email is already associated with an account. If it is yours, try logging in."));
        assertEquals(View.VISIBLE, form.findViewById(R.id.form).getVisibility());
    }

    /** AUTH-FORGOT: Sign In → "Forgot" → e-mail → "Email Sent!", back on Sign In. */
    @Test
    public void AUTH_FORGOT() throws Exception {
        signInScreen().getView().findViewById(R.id.forgot_button).performClick();
        AppStart.settle(500);
        View form = fragment("forgotpassword").getView();
        ((EditText) form.findViewById(R.id.email)).setText("maya@pellevik.example");
        form.findViewById(R.id.reset).performClick();
        AppStart.settle(1500);
        assertEquals(List.of("Email Sent!", "Please check your email to reset your password.", "OK"), alert());
        assertNull(fragment("forgotpassword"));
        assertTrue(fragment("signin").isVisible());
    }

    /**
     * Reset for an address with no account, then Back at once: Sign In stays, with the server's
     * alert.
     */
    @Test
    public void AUTH_FORGOT_backWhilePending() throws Exception {
        signInScreen().getView().findViewById(R.id.forgot_button).performClick();
        AppStart.settle(500);
        View form = fragment("forgotpassword").getView();
        ((EditText) form.findViewById(R.id.email))
                .setText("nobody" + System.nanoTime() + "@pellevik.example");
        form.findViewById(R.id.reset).performClick();
        activity.onBackPressed();
        AppStart.settle(1500);
        assertEquals(List.of("Error", "This email has not been associated with a Pellevik account. "
                + "Try a different e-mail, or login with Facebook.", "OK"), alert());
        assertNull(fragment("forgotpassword"));
        assertTrue(fragment("signin").isVisible());
    }

    // ---- signed in: settings ----

    /** AUTH-LOGOUT: Menu → Settings → "Sign Out": the alert, the cover, and the token is void. */
    @Test
    public void AUTH_LOGOUT() throws Exception {
        launchSignedIn(StubServerClient.signIn("test@pellevik.example", "password1"));
        String token = AppSettings.getInstance().currentUser.accessToken;
        settingsRow("Sign Out");
        AppStart.settle(1500);

        assertEquals(activity.getString(R.string.logout_title), alert().get(0));
        assertTrue(fragment("register") instanceof CoverScreenFragment);
        assertEquals(AppSettings.LoginState.LOGGED_OUT, AppSettings.getInstance().loginState);
        assertEquals("INVALID_CLIENT_TOKEN", server("GET", "/v1/user/vanity", null, token)
                .getJSONObject("status").getString("err_code"));
    }

    /** ACCT-DELETE: Settings → "Delete Account" → tick the box → Delete: the account is gone. */
    @Test
    public void ACCT_DELETE() throws Exception {
        String email = newEmail();
        JSONObject payload = registerOnServer(email);
        server("PUT", "/v2/user/onboarded", null, payload.getString("client_token"));
        launchSignedIn(StubServerClient.signIn(email, "password1"));
        settingsRow("Delete Account");

        Dialog confirm = ShadowDialog.getLatestDialog();
        View delete = confirm.findViewById(R.id.alert_button_1);
        assertFalse(delete.isEnabled());
        confirm.findViewById(R.id.checkbox_confirm).performClick();
        delete.performClick();
        AppStart.settle(2000);

        assertEquals(activity.getString(R.string.delete_title), alert().get(0));
        assertTrue(fragment("register") instanceof CoverScreenFragment);
        JSONObject body = new JSONObject().put("type", "EMAIL").put("email", email).put("password", "password1");
        assertEquals("BAD_EMAIL", server("POST", "/v2/token", body.toString(), null)
                .getJSONObject("status").getString("err_code"));
    }

    // ---- a new user: profile completion ----

    /** PROFILE-COMPLETE: a new user signs in → location, birthday → Next → Skip the photo → onboarding. */
    @Test
    public void PROFILE_COMPLETE() throws Exception {
        View form = completeProfileScreen();
        ((EditText) form.findViewById(R.id.location)).setText("Ridgefield");
        pickBirthday(form, 1995, 5, 15);
        assertEquals("June, 15 1995", ((TextView) form.findViewById(R.id.birthday)).getText().toString());

        activity.findViewById(R.id.right_button).performClick();
        assertEquals("Want to set a profile photo?", alert().get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_1).performClick(); // Skip
        AppStart.settle(3000);

        assertTrue(fragment(OnboardingTeamFragment.FRAG_NAME) instanceof OnboardingTeamFragment);
        JSONObject me = server("GET", "/v1/user/" + myId(), null).getJSONObject("payload");
        assertEquals("Ridgefield", me.getJSONObject("user").getString("location"));
        assertTrue(me.getString("birthday").startsWith("1995-06-15"));
    }

    /** A birthday less than 13 years ago is refused. */
    @Test
    public void PROFILE_COMPLETE_under13() throws Exception {
        View form = completeProfileScreen();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        pickBirthday(form, year - 10, 0, 1);
        assertEquals(List.of("Sorry!", "You must be at least 13 years of age. Please refer to our Terms of Service.", "OK"), alert());
        assertEquals("", ((TextView) form.findViewById(R.id.birthday)).getText().toString());
    }

    /** PROFILE-PHOTO: photo → "Choose" → gallery result → crop → upload to S3 → the avatar is set. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void PROFILE_PHOTO() throws Exception {
        View form = completeProfileScreen();
        form.findViewById(R.id.upload).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.photo_choose, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto()));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        AppStart.settle(200);
        cropper.findViewById(R.id.crop_image_save).performClick();
        assertTrue(cropper.isFinishing());
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        AppStart.settle(9000);

        JSONObject user = server("GET", "/v1/user/" + myId(), null).getJSONObject("payload").getJSONObject("user");
        String imageUrl = user.getString("image_url");
        assertTrue(imageUrl.startsWith("https://s3.us-west-2.amazonaws.com/"));
        assertEquals(imageUrl, AppSettings.getInstance().currentUser.user.imageUrl);
        byte[] stored = download(imageUrl);
        assertTrue(stored.length > 100 && (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8); // a JPEG
        assertTrue(((UserUploadImageView) form.findViewById(R.id.upload)).isRegistered);
    }

    /** "Take": the camera permission is asked first; granted, the camera gets the app's file to write, then crop reads it. */
    @Test
    public void PROFILE_PHOTO_camera() throws Exception {
        View upload = completeProfileScreen().findViewById(R.id.upload);
        upload.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.photo_take, 0);
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction()); // not the camera

        // INTERNET, a normal permission the app also checks, is granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        upload.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.photo_take, 0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pellevik.android.provider", output.getAuthority());

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(output.toString(), crop.getStringExtra(CropImageActivity.SRC_URI));
    }

    // ---- a new user: onboarding ----

    /** ONB-TEAM: after Complete Profile, "I AM A FAN OF": search, tap a team → its allegiance. */
    @Test
    public void ONB_TEAM() throws Exception {
        OnboardingTeamFragment teams = onboardingTeams();
        ((SearchView) teams.getView().findViewById(R.id.search_view)).setQuery("otter", false);
        AppStart.settle(500);
        ListView list = teams.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of("LAKESIDE OTTERS"), AppStart.textsShown(list.getAdapter().getView(0, null, list)));
        clickRow(list, 0);
        AppStart.settle(1500);

        assertTrue(fragment(OnboardingOptionsFragment.TAG) instanceof OnboardingOptionsFragment);
        assertEquals(List.of(1003), allegiances());
    }

    /** ONB-OPTIONS: after the pick, onboarding is complete on the server; "try again" goes back to the teams. */
    @Test
    public void ONB_OPTIONS() throws Exception {
        View options = onboardingOptions("Harbor City Gulls");
        assertTrue(AppStart.textsShown(options).containsAll(List.of("Harbor City Gulls", "Fly high, Gulls!")));
        assertFalse(server("GET", "/v1/user/" + myId(), null).getJSONObject("payload").getBoolean("hasntOnboarded"));
        assertFalse(AppSettings.getInstance().currentUser.hasntOnboarded);

        options.findViewById(R.id.try_again).performClick();
        AppStart.settle(500);
        assertTrue(fragment(OnboardingTeamFragment.FRAG_NAME).isVisible());
    }

    /** ONB-ADDMORE: "add more" → suggestions of the same league → select one → Next → both teams held. */
    @Test
    public void ONB_ADDMORE() throws Exception {
        onboardingOptions("Harbor City Gulls").findViewById(R.id.add_more).performClick();
        AppStart.settle(2000);
        View addMore = fragment(OnboardingAddMoreFragment.TAG).getView();
        assertTrue(AppStart.textsShown(addMore).contains("Since you are a fan of Harbor City Gulls"));
        ListView list = addMore.findViewById(android.R.id.list);
        View rams = rowWithText(list, "Ridgefield Rams");
        rams.findViewById(R.id.button).performClick();
        activity.findViewById(R.id.right_button).performClick();
        AppStart.settle(2000);

        assertNotNull(fragment("onboarding-suggestions"));
        assertEquals(List.of(1001, 1002), allegiances());
    }

    /** "add more" → Next → "ADD MY CREW" → Back: the suggestions load again and the spinner goes. */
    @Test
    public void ONB_ADDMORE_back() throws Exception {
        onboardingOptions("Harbor City Gulls").findViewById(R.id.add_more).performClick();
        AppStart.settle(2000);
        activity.findViewById(R.id.right_button).performClick();
        AppStart.settle(1000);
        assertNotNull(fragment("onboarding-suggestions"));
        activity.onBackPressed();
        AppStart.settle(2000);

        View addMore = fragment(OnboardingAddMoreFragment.TAG).getView();
        assertEquals(View.GONE, addMore.findViewById(R.id.loading).getVisibility());
        ListView list = addMore.findViewById(android.R.id.list);
        rowWithText(list, "Ridgefield Rams");
    }

    /** ONB-CREW: "movin' on" → suggested users → follow one → Done → followed, onboarded, home. */
    @Test
    public void ONB_CREW() throws Exception {
        RecyclerView users = crewScreen(onboardingOptions("Harbor City Gulls"));
        crewRowWithName(users, "Maya Lindqvist").findViewById(R.id.button).performClick();
        activity.findViewById(R.id.right_button).performClick();
        AppStart.settle(3000);

        assertTrue(fragment("home") instanceof NewsFeedFragment);
        assertEquals(List.of("2"), followed());
        assertFalse(server("GET", "/v1/user/" + myId(), null).getJSONObject("payload").getBoolean("hasntOnboarded"));
    }

    /** ONB-SOCIAL: a Facebook user's crew step leads to "Facebook Friends", all preselected → Done → followed. */
    @Test
    public void ONB_SOCIAL() throws Exception {
        String friend = facebookFriendsScreen();

        View social = fragment("onboarding-social").getView();
        RecyclerView friends = social.findViewById(R.id.recycler_view);
        int count = friends.getAdapter().getItemCount();
        assertEquals(activity.getResources().getQuantityString(R.plurals.you_have_friends_on_pellevik, count, count),
                ((TextView) social.findViewById(R.id.label)).getText().toString());
        activity.findViewById(R.id.right_button).performClick();
        AppStart.settle(3000);

        assertTrue(fragment("home") instanceof NewsFeedFragment);
        assertTrue(followed().containsAll(List.of("2", friend)));
        assertEquals(1 + count, followed().size());
    }

    /**
     * ONB-SOCIAL, turned: the phone turned on "Facebook Friends" makes the screen again from its
     * users, and onboarding starts over.
     */
    @Test
    public void ONB_SOCIAL_turned() throws Exception {
        facebookFriendsScreen();
        assertNotNull(fragment("onboarding-social"));
        MainActivity before = activity;
        RuntimeEnvironment.setQualifiers("+land");
        activity.recreate();

        AppStart.settle(3000);
        activity = MainActivity.getInstance();
        assertTrue(before.isDestroyed());
        assertTrue(fragment(OnboardingTeamFragment.FRAG_NAME) instanceof OnboardingTeamFragment);
    }

    // ---- helpers: screens ----

    private void launch() throws Exception {
        activity = (MainActivity) AppStart.launch();
        AppStart.settle(1500);
    }

    /** A user signed in on an earlier run (as in HOME-LAUNCH): the saved profile is read at this start. */
    private void launchSignedIn(JSONObject loginPayload) throws Exception {
        AppStart.launch();
        AppSettings.getInstance().handleLogin(loginPayload);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        activity = (MainActivity) AppStart.launch();
        AppStart.settle(3000);
    }

    private Fragment signInScreen() throws Exception {
        launch();
        fragment("register").getView().findViewById(R.id.signin).performClick();
        AppStart.settle(500);
        return fragment("signin");
    }

    /** The cover's last page, swiped to. */
    private Fragment coverLastPage() throws Exception {
        launch();
        Fragment cover = fragment("register");
        ((ViewPager) cover.getView().findViewById(R.id.view_pager)).setCurrentItem(4, false);
        AppStart.settle(500);
        for (Fragment page : cover.getChildFragmentManager().getFragments()) {
            if (page instanceof TutorialLastFragment) {
                return page;
            }
        }
        throw new AssertionError("no last cover page");
    }

    /**
     * Last cover page → "Continue with Facebook", which hands off to Facebook's screen; then what
     * the Facebook callback does with the token it gets back: Complete Profile for a new user.
     */
    private void signUpWithFacebook(String facebookToken) throws Exception {
        Fragment last = coverLastPage();
        last.getView().findViewById(R.id.custom_login_facebook_button).performClick();
        ReflectionHelpers.callInstanceMethod(last, "loginWithFacebook", ClassParameter.from(String.class, facebookToken));
        AppStart.settle(2000);
    }

    private View signUpScreen() throws Exception {
        coverLastPage().getView().findViewById(R.id.signup_using_email).performClick();
        AppStart.settle(500);
        return fragment(SignUpFragment.TAG).getView();
    }

    /** A user registered (not yet onboarded) signs in by e-mail and lands on Complete Profile. */
    private View completeProfileScreen() throws Exception {
        String email = newEmail();
        registerOnServer(email);
        View form = signInScreen().getView();
        signIn(form, email, "password1");
        AppStart.settle(2000);
        return fragment("completeprofile").getView();
    }

    /** Complete Profile → Next → "Skip" the photo: onboarding starts. */
    private void skipProfile() throws Exception {
        activity.findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_1).performClick();
        AppStart.settle(3000);
    }

    /** A new user's first onboarding screen, after Complete Profile. */
    private OnboardingTeamFragment onboardingTeams() throws Exception {
        completeProfileScreen();
        skipProfile();
        return (OnboardingTeamFragment) fragment(OnboardingTeamFragment.FRAG_NAME);
    }

    /** A new user picks the named team on the first onboarding screen; the options screen's view. */
    private View onboardingOptions(String team) throws Exception {
        onboardingTeams();
        return pickTeam(team);
    }

    private View pickTeam(String team) throws Exception {
        ListView list = ((ListFragment) fragment(OnboardingTeamFragment.FRAG_NAME)).getListView();
        clickRow(list, positionOf(list, team.toUpperCase()));
        AppStart.settle(2000);
        return fragment(OnboardingOptionsFragment.TAG).getView();
    }

    /** Options → "movin' on": the suggested users' list. */
    private RecyclerView crewScreen(View options) throws Exception {
        options.findViewById(R.id.movin_on).performClick();
        AppStart.settle(2000);
        return fragment("onboarding-suggestions").getView().findViewById(R.id.recycler_view);
    }

    /**
     * A Facebook friend is on Pellevik; a new Facebook user's onboarding (Gulls, Maya followed)
     * reaches "Facebook Friends". Returns the friend's id.
     */
    private String facebookFriendsScreen() throws Exception {
        String friend = facebookSignUp("fb-friend-" + System.nanoTime()).getJSONObject("profile")
                .getJSONObject("user").getString("id");
        signUpWithFacebook("fb-me-" + System.nanoTime());
        skipProfile();
        RecyclerView users = crewScreen(pickTeam("Harbor City Gulls"));
        crewRowWithName(users, "Maya Lindqvist").findViewById(R.id.button).performClick();
        activity.findViewById(R.id.right_button).performClick();
        AppStart.settle(2500);
        return friend;
    }

    /** Menu → Settings → the row with the given text. */
    private void settingsRow(String name) throws Exception {
        activity.findViewById(R.id.left_button).performClick();
        activity.findViewById(R.id.menu_settings).performClick();
        AppStart.settle(1000);
        ListView list = ((SettingsFragment) fragment("settings")).getListView();
        clickRow(list, positionOf(list, name));
    }

    private static void signIn(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.signin_email).performClick();
    }

    private static void fillSignUp(View form, String first, String last, String email, String password) {
        ((EditText) form.findViewById(R.id.first_name)).setText(first);
        ((EditText) form.findViewById(R.id.last_name)).setText(last);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
    }

    /** Taps the birthday field and sets the date in the picker it opens. */
    private static void pickBirthday(View form, int year, int month, int day) throws Exception {
        form.findViewById(R.id.birthday).performClick();
        AppStart.settle(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(300);
    }

    private Fragment fragment(String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private List<String> shown() {
        return AppStart.textsShown(activity.getWindow().getDecorView());
    }

    /** The texts of the alert on top. */
    private static List<String> alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return AppStart.textsShown(dialog.getWindow().getDecorView());
    }

    private static int positionOf(ListView list, String text) {
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            if (AppStart.textsShown(list.getAdapter().getView(k, null, list)).contains(text)) {
                return k;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /** The shown row of a ListView that has the given text. */
    private static View rowWithText(ListView list, String text) {
        for (int k = 0; k < list.getChildCount(); k++) {
            if (AppStart.textsShown(list.getChildAt(k)).contains(text)) {
                return list.getChildAt(k);
            }
        }
        throw new AssertionError("no row " + text + " in " + list.getChildCount() + " rows");
    }

    private static View crewRowWithName(RecyclerView list, String name) {
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView nameView = list.getChildAt(k).findViewById(R.id.name);
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return list.getChildAt(k);
            }
        }
        throw new AssertionError("no row " + name + " in " + list.getChildCount() + " rows");
    }

    /** A photo in the gallery: a JPEG file. */
    private static Uri galleryPhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 160));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    // ---- helpers: the server, read back directly ----

    private static String newEmail() {
        return "fan" + System.nanoTime() + "@pellevik.example";
    }

    /** Registers the e-mail (password "password1") and verifies it: the login payload of a new user. */
    private static JSONObject registerOnServer(String email) throws Exception {
        JSONObject body = new JSONObject().put("type", "EMAIL").put("first_name", "New").put("last_name", "Fan")
                .put("email", email).put("password", "password1");
        String regToken = server("POST", "/v2/user", body.toString(), null).getJSONObject("payload").getString("reg_token");
        JSONObject verify = new JSONObject().put("type", "VERIFY").put("token", regToken);
        return server("POST", "/v2/token", verify.toString(), null).getJSONObject("payload");
    }

    private static JSONObject facebookSignUp(String facebookToken) throws Exception {
        JSONObject body = new JSONObject().put("type", "FACEBOOK").put("token", facebookToken);
        return server("POST", "/v2/user", body.toString(), null).getJSONObject("payload");
    }

    /** An ID token for Astrid Fjell's Google account, as Play services issues one at each sign-in (a JWT). */
    private static String googleIdToken(String subject, String email) throws Exception {
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", subject)
                .put("email", email).put("given_name", "Astrid").put("family_name", "Fjell").put("jti", UUID.randomUUID());
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    private static String myId() {
        return AppSettings.getInstance().currentUser.user.userId;
    }

    private static List<Integer> allegiances() throws Exception {
        JSONArray list = server("GET", "/v2/user/" + myId() + "/allegiances", null)
                .getJSONObject("payload").getJSONArray("allegiances");
        List<Integer> tags = new ArrayList<>();
        for (int k = 0; k < list.length(); k++) {
            tags.add(list.getJSONObject(k).getInt("tag_id"));
        }
        return tags;
    }

    private static List<String> followed() throws Exception {
        JSONArray ids = server("GET", "/v1/user/" + myId() + "/followed/ids", null).getJSONArray("payload");
        List<String> out = new ArrayList<>();
        for (int k = 0; k < ids.length(); k++) {
            out.add(ids.getString(k));
        }
        return out;
    }

    /** A backend call as the app's signed-in user. */
    private static JSONObject server(String method, String path, String json) throws Exception {
        return server(method, path, json, AppSettings.getInstance().currentUser.accessToken);
    }

    /** A backend call with the given client token (or none); the answer's envelope, error or not. */
    private static JSONObject server(String method, String path, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
    }

    private static byte[] download(String url) throws Exception {
        return readAll(new URL(url).openConnection().getInputStream());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toByteArray();
        }
    }
}
