/*
 * Signs a user in by email and password, Facebook, or Google, and routes the result to home or
 * profile completion. Facebook uses a hidden LoginButton that a custom layout clicks. Its result
 * returns through onActivityResult into callbackManager. Google starts its own sign-in activity
 * with the request code RC_SIGN_IN, and onActivityResult sends that code to handleSignInResult.
 * Each path ends in a WebService login call whose handler shares the same rule: handleLogin must
 * accept the payload, then 200 means home and 201 means onboarding. The form and loading views are
 * toggled around the requests.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.main.NavigationBarInfo;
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

public class SignInFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider {
    /**
     * formView and loadingView are shown one at a time by showForm and showLoading. onResume reads
     * formView's visibility to decide whether to raise the keyboard.
     */
    private View formView, loadingView;
    private EditText emailInput, passwordInput;
    private Button emailButton;
    private LoginButton facebookButton;
    private LinearLayout customFacebookLogin, customGoogleLogin;
    /**
     * Created with the fragment so it exists before the Facebook button registers its callback in
     * onActivityCreated.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    public static final String SPECIAL_CHARACTERS = "!@#$%^&*()~`-=_+[]{}|:\";',./<>?";

    public static void show() {
        SignInFragment fragment = new SignInFragment();
        MainActivity.getInstance().showFragment(fragment, false, "signin", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_signin, container, false);

        formView = view.findViewById(R.id.form);
        loadingView = view.findViewById(R.id.loading);

        view.findViewById(R.id.back_button).setOnClickListener(this);
        view.findViewById(R.id.forgot_button).setOnClickListener(this);

        emailInput = (EditText) view.findViewById(R.id.email);
        passwordInput = (EditText) view.findViewById(R.id.password);

        emailButton = (Button) view.findViewById(R.id.signin_email);
        emailButton.setOnClickListener(this);

        facebookButton = (LoginButton) view.findViewById(R.id.signin_facebook);
        customFacebookLogin = (LinearLayout) view.findViewById(R.id.custom_login_facebook_button);
        customGoogleLogin = (LinearLayout) view.findViewById(R.id.custom_login_google_button);

        // Starts with the form visible and the email button enabled. The Google client is then
        // built, and the custom Google layout is wired to launch sign-in.
        showForm();
        continueWithGoogle();
        // The custom layout forwards clicks to the hidden Facebook login button
        customFacebookLogin.setOnClickListener(v -> {
            facebookButton.performClick();
        });
        return view;
    }

    /**
     * Built in continueWithGoogle during onCreateView, and used by signWithGoogle to get the
     * sign-in Intent.
     */
    GoogleSignInClient mGoogleSignInClient;

    private void continueWithGoogle() {
        // Configure sign-in to request the user's ID token and email address
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        customGoogleLogin.setOnClickListener(v -> {
            signWithGoogle();
        });
    }

    /**
     * Marks the Google sign-in result in onActivityResult. Any other request code is passed to the
     * Facebook callbackManager.
     */
    int RC_SIGN_IN = 100011;

    private void signWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, which leads to a short
     * toast. A returned account without an ID token also gets a toast, and the server is never
     * called.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String idToken = account.getIdToken();
            Log.i("stone", "id token received: " + (idToken != null));
            if (idToken == null) {
                String msg = "Google login error.\nReason: idToken is empty";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            } else {
                loginWithGoogle(idToken);
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("stone", "signInResult:failed code=" + e.getStatusCode());
            String msg = "Google login canceled or error.";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Facebook button is configured here rather than in onCreateView, after the activity
     * exists, since its toasts and fragment link depend on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupFacebookLogin();
    }

    private void setupFacebookLogin() {
        // Logs out any previous Facebook session first, so each press starts a new login that
        // yields a fresh access token.
        LoginManager.getInstance().logOut();

        facebookButton.setReadPermissions("email");
        // Tying the button to this fragment sends the Facebook login result to this fragment's
        // onActivityResult, which forwards it to callbackManager.
        facebookButton.setFragment(this);
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginWithFacebook(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                String msg = "Facebook login canceled.";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                String msg = "Facebook login error.\nReason: " + exception;
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        MainActivity.getInstance().hideKeyboard();
        super.onPause();
    }

    /**
     * The keyboard is raised only when the form is showing, not while a login request shows the
     * loading view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (formView.getVisibility() == View.VISIBLE) {
            MainActivity.getInstance().showKeyboard(emailInput);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            MainActivity.getInstance().pop("signin");
        } else if (view.getId() == R.id.forgot_button) {
            ForgotPasswordFragment.show();
        } else if (view == emailButton) {
            checkFields();
        }
    }

    /**
     * Sends the Facebook access token to the server. Both callbacks return early if the fragment
     * is no longer attached, since getActivity() would be null.
     */
    private void loginWithFacebook(String token) {
        showLoading();
        WebService.loginWithFacebook(token, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                if (getActivity() == null)
                    return;

                showForm();
                JSONObject payload = WebService.ifSuccessReturnPayload(responseBody);
                if (AppSettings.getInstance().handleLogin(payload)) {
                    if (statusCode == 200) {
                        ((MainActivity) getActivity()).showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        CompleteProfileFragment.show();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;
                        Analytics.facebookRegistered();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                if (getActivity() == null)
                    return;

                // A failed server login also ends the Facebook session, so the next attempt starts
                // a fresh Facebook login.
                LoginManager.getInstance().logOut();
                DebugUtil.log("FAILURE: " + statusCode);

                String errorCode = null;
                if (errorResponse != null) {
                    DebugUtil.log("FAILURE: " + errorResponse.toString());
                    JSONObject status = errorResponse.optJSONObject("status");
                    if (status != null) {
                        errorCode = status.optString("err_code", null);
                    }
                }

                // Only these two error codes get an alert. Any other failure just returns to the
                // form.
                if ("UNAPPROVED_LOGIN_TYPE".equals(errorCode)) {
                    AlertUtil.show("Login With Facebook Disabled", "You must first approve this login method in your settings before you can login this way.");
                } else if ("EMAIL_EXISTS".equals(errorCode)) {
                    AlertUtil.show("Login With Facebook Disabled", "Your email address is associated with an existing Pellevik account.");
                }

                showForm();
            }
        });
    }

    /**
     * Unlike the email and Facebook paths, only loadingView is toggled here. The form keeps its
     * visibility and the keyboard is not hidden, and neither callback checks getActivity() before
     * touching the views.
     */
    private void loginWithGoogle(String token) {
        loadingView.setVisibility(View.VISIBLE);
        WebService.loginWithGoogle(token, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                loadingView.setVisibility(View.GONE);
                JSONObject payload = WebService.ifSuccessReturnPayload(responseBody);
                if (AppSettings.getInstance().handleLogin(payload)) {
                    if (statusCode == 200) {
                        MainActivity.getInstance().showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        CompleteProfileFragment.show();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                loadingView.setVisibility(View.GONE);

                DebugUtil.log("FAILURE: " + statusCode);

                String errorCode = null;
                if (errorResponse != null) {
                    DebugUtil.log("FAILURE: " + errorResponse.toString());
                    JSONObject status = errorResponse.optJSONObject("status");
                    if (status != null) {
                        errorCode = status.optString("err_code", null);
                    }
                }

                if ("UNAPPROVED_LOGIN_TYPE".equals(errorCode)) {
                    AlertUtil.show("Login With Google Disabled", "You must first approve this login method in your settings before you can login this way.");
                } else if ("EMAIL_EXISTS".equals(errorCode)) {
                    AlertUtil.show("Login With Google Disabled", "Your email address is associated with an existing Pellevik account.");
                }
            }
        });
    }

    /**
     * Also re-enables the email button that checkFields disabled, so every response path that
     * calls this allows a new attempt.
     */
    private void showForm() {
        loadingView.setVisibility(View.GONE);

        formView.setVisibility(View.VISIBLE);

        emailButton.setEnabled(true);
    }

    /**
     * Casts getActivity(), so it is only called while the fragment is attached, at the start of a
     * login.
     */
    private void showLoading() {
        ((MainActivity) getActivity()).hideKeyboard();

        loadingView.setVisibility(View.VISIBLE);

        formView.setVisibility(View.GONE);
    }

    /**
     * Disables the email button first to block a second tap while checking. It is re-enabled on a
     * validation error here, or through showForm once a login response arrives. For example, an
     * address that passes validateEmail with an empty password shows "Please enter a password."
     * and sends no request.
     */
    private void checkFields() {
        emailButton.setEnabled(false);

        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        String errorMessage = null;

        if (!StringUtil.validateEmail(email)) {
            errorMessage = "Please enter a valid email address.";
        } else if (password.isEmpty()) {
            errorMessage = "Please enter a password.";
        }

        if (errorMessage != null) {
            AlertUtil.show(errorMessage, null);
            emailButton.setEnabled(true);
        } else {
            login(email, password);
        }
    }

    /**
     * Shows the loading view, then posts the credentials. On success the form is restored before
     * routing, and a 201 opens profile completion through beginOnboarding.
     */
    private void login(String email, String password) {
        showLoading();
        WebService.loginWithEmail(email, password, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                if (getActivity() == null)
                    return;

                showForm();
                JSONObject payload = WebService.ifSuccessReturnPayload(responseBody);
                if (AppSettings.getInstance().handleLogin(payload)) {

                    if (statusCode == 200) {
                        ((MainActivity) getActivity()).showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        beginOnboarding();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() == null)
                    return;

                DebugUtil.log("STATUS CODE: " + statusCode);

                showForm();

                JSONObject status = (errorResponse != null ? errorResponse.optJSONObject("status") : null);

                // Called even when status is null, such as when the failure has no JSON body.
                WebService.showEmailLoginError(status);
                if (status != null) {
                    String errorCode = status.optString("err_code", null);
                }
            }
        });
    }

    private void beginOnboarding() {
        CompleteProfileFragment.show();
    }

    /**
     * The sign-in screen supplies its own back button (back_button), so the navigation bar is
     * hidden.
     */
    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public boolean showNavigationBar() {
                return false;
            }
        };
    }


}
