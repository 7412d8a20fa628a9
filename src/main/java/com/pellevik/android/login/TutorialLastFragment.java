/*
 * Presents the last tutorial screen, where the user picks email sign-up, Facebook login or Google
 * login, then trades the provider's token for an app session through WebService. Facebook goes
 * through a LoginButton whose callback is fed by the shared callbackManager, while Google starts a
 * sign-in activity tagged with RC_SIGN_IN. onActivityResult splits the returned results between
 * the two flows. Both server calls show loadingView while pending, hide it on any reply, and on
 * success choose between the home screen and profile completion by HTTP status. onViewCreated must
 * look up the views before wiring the listeners.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class TutorialLastFragment extends Fragment {
    /**
     * SDK login button; the custom Facebook layout forwards its clicks here so the SDK flow and
     * the registered callback are used.
     */
    private LoginButton facebookButton;
    private LinearLayout customFacebookLogin, customGoogleLogin;
    /**
     * Created once per fragment instance; it only delivers Facebook results if onActivityResult
     * passes them on.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private View loadingView;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code used to recognise the Google sign-in result in onActivityResult; any other code
     * is handed to the Facebook callback manager.
     */
    int RC_SIGN_IN = 100011;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_last, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Both login handlers toggle this view, so it must be found before any login can start.
        loadingView = v.findViewById(R.id.loading);

        facebookButton = v.findViewById(R.id.continue_with_facebook);
        v.findViewById(R.id.signup_using_email)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Email sign-up leaves this screen for the sign-up fragment.
                SignUpFragment.show();
            }
        });
        // facebooks
        continueWithFacebook();

        // customGoogleLogin has to be assigned before continueWithGoogle runs, because that method
        // sets its click listener.
        customFacebookLogin = v.findViewById(R.id.custom_login_facebook_button);
        customGoogleLogin = v.findViewById(R.id.custom_login_google_button);

        // googles
        continueWithGoogle();

        // Delegates to the LoginButton configured in continueWithFacebook rather than calling
        // LoginManager directly.
        customFacebookLogin.setOnClickListener(view -> facebookButton.performClick());
    }

    /**
     * Google signing in
     */
    private void continueWithGoogle() {

        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

// Build a GoogleSignInClient with the options specified by googleSignInOptions.
         mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), googleSignInOptions);

        // Each click starts a new sign-in using the client built just above.
        customGoogleLogin.setOnClickListener(view -> signWithGoogle());
    }

    private void signWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result arrives in onActivityResult, which matches it on RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws ApiException when sign-in failed or was cancelled, which skips the token
            // handling below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String idToken = account.getIdToken();
            // Logs only whether a token came back, never the token itself.
            Log.i("stone", "id token received: " + (idToken != null));

            // Without an ID token there is nothing to send to the server, so the user only sees a
            // toast.
            if (idToken == null)
                Toast.makeText(getActivity(), "Google login error.\nReason: idToken is empty", Toast.LENGTH_SHORT).show();
            else
                loginWithGoogle(idToken);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("stone", "signInResult:failed code=" + e.getStatusCode());
            // The toast shows the exception text, which includes its status code.
            Toast.makeText(getActivity(), "Google login error.\nReason: " + e, Toast.LENGTH_SHORT).show();
        }
    }

    private void continueWithFacebook() {
        // Signs out of any earlier Facebook session so each visit to this screen starts a fresh
        // login.
        LoginManager.getInstance()
                .logOut();
        // Only the email read permission is requested.
        facebookButton.setReadPermissions("email");
        // Makes the SDK start its login activity from this fragment, so the result comes back to
        // this fragment's onActivityResult.
        facebookButton.setFragment(this);
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token string is what the server receives, not the user's
                // profile.
                loginWithFacebook(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "Facebook login canceled.", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getActivity(), "Facebook login error.\nReason: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the Facebook token to the server and routes the user by the reply's status code.
     */
    private void loginWithFacebook(String facebookToken) {
        loadingView.setVisibility(View.VISIBLE);
        WebService.loginWithFacebook(facebookToken, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                loadingView.setVisibility(View.GONE);
                JSONObject payload = WebService.ifSuccessReturnPayload(response);
                // The branches below run only if handleLogin accepts the payload; otherwise only
                // the loading view is hidden.
                if (AppSettings.getInstance().handleLogin(payload)) {
                    // Example: status 200 means an existing account and goes home; 201 means a
                    // newly created account that still needs onboarding. Any other success code
                    // changes no screen.
                    if (statusCode == 200) {
                        // user has FCred Account
                        MainActivity.getInstance().showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        // user doesn't have an account setup for PelleVik
                        CompleteProfileFragment.show();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;

                        // Only new Facebook registrations are reported; the Google path has no
                        // matching call.
                        Analytics.facebookRegistered();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A server rejection also ends the Facebook session, so the next attempt goes
                // through Facebook login again.
                loadingView.setVisibility(View.GONE);
                // Facebook login failed
                LoginManager.getInstance()
                        .logOut();
                DebugUtil.log("FAILURE: " + statusCode);
                // Stays null when there is no error body or no status object, in which case no
                // alert is shown and the failure is only logged.
                String errCode = null;
                if (errorResponse != null) {
                    DebugUtil.log("FAILURE: " + errorResponse.toString());
                    JSONObject status = errorResponse.optJSONObject("status");
                    if (status != null)
                        errCode = status.optString("err_code", null);
                }
                // Calling equals on the constant avoids a null check on errCode.
                if ("UNAPPROVED_LOGIN_TYPE".equals(errCode)) {
                    AlertUtil.show("Login With Facebook Disabled",
                            "You must first approve this login method in your settings before you can login this way." );
                } else if ("EMAIL_EXISTS".equals(errCode)) {
                    AlertUtil.show("Login With Facebook Disabled",
                            "Your email address is associated with an existing Pellevik account.");
                }
            }
        });
    }

    /**
     * Same flow as loginWithFacebook, but without analytics or signing out of the provider on
     * failure.
     */
    private void loginWithGoogle(String googleToken) {
        loadingView.setVisibility(View.VISIBLE);
        WebService.loginWithGoogle(googleToken, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                loadingView.setVisibility(View.GONE);
                JSONObject payload = WebService.ifSuccessReturnPayload(response);
                if (AppSettings.getInstance().handleLogin(payload)) {
                    if (statusCode == 200) {
                        // user has FCred Account
                        MainActivity.getInstance().showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        // user doesn't have an account setup for PelleVik
                        CompleteProfileFragment.show();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                loadingView.setVisibility(View.GONE);
                DebugUtil.log("FAILURE: " + statusCode);
                String errCode = null;
                if (errorResponse != null) {
                    DebugUtil.log("FAILURE: " + errorResponse.toString());
                    JSONObject status = errorResponse.optJSONObject("status");
                    if (status != null)
                        errCode = status.optString("err_code", null);
                }
                if ("UNAPPROVED_LOGIN_TYPE".equals(errCode)) {
                    AlertUtil.show("Login With Google Disabled",
                            "You must first approve this login method in your settings before you can login this way." );
                } else if ("EMAIL_EXISTS".equals(errCode)) {
                    AlertUtil.show("Login With Google Disabled",
                            "Your email address is associated with an existing Pellevik account.");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that match RC_SIGN_IN are read as Google sign-in data.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            // Every other result goes to the Facebook SDK, which ignores request codes that are
            // not its own.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
