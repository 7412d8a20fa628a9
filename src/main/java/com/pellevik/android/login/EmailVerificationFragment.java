/*
 * Shows the step between registration and login, where the user confirms their email address. Both
 * actions read the registration token held on AppSettings' current user. "Submit" asks the server
 * whether the address is verified and, on success, logs in and routes to home or onboarding.
 * "Resend" requests a new email and may replace the stored token. Both failure paths pass the
 * response status through handleFailure. When it returns false, they clear the token and send the
 * user back to the cover screen.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class EmailVerificationFragment extends Fragment implements NavigationBarInfo.Provider, View.OnClickListener {

    public static void show() {
        EmailVerificationFragment fragment = new EmailVerificationFragment();
        MainActivity.getInstance().popAll();
        MainActivity.getInstance().showFragment(fragment, false, "emailverify", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_verify, container, false);

        // The registration email may be null. In that case the email TextView keeps its layout
        // text; otherwise it shows the address in upper case.
        String email = AppSettings.getInstance().currentUser.registrationEmail;
        if (email != null) {
            ((TextView)view.findViewById(R.id.email)).setText(email.toUpperCase());
        }

        view.findViewById(R.id.submit).setOnClickListener(this);

        Button resendButton = (Button) view.findViewById(R.id.resend);
        resendButton.setOnClickListener(this);
        resendButton.setSelected(true);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            checkIfVerified();
        } else if (v.getId() == R.id.resend) {
            resendEmail();
        }
    }

    /**
     * Sends the stored registration token to the verify endpoint. The payload is used only when
     * ifSuccessReturnPayload yields one that handleLogin accepts.
     */
    private void checkIfVerified() {
        String token = AppSettings.getInstance().currentUser.registrationToken;
        WebService.verifyEmailWithToken(token, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                JSONObject payload = WebService.ifSuccessReturnPayload(responseBody);
                if (AppSettings.getInstance().handleLogin(payload)) {

                    // Status 200 is an existing, onboarded account and goes home. Status 201
                    // starts profile completion and flags the user as not yet onboarded. Any other
                    // success code leaves the screen as it is.
                    if (statusCode == 200) {
                        MainActivity.getInstance().showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        beginOnboarding();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // errorResponse can be null, for example when no JSON body came back. In that case
                // handleFailure receives a null status.
                JSONObject status = (errorResponse != null ? errorResponse.optJSONObject("status") : null);
                if (!handleFailure(status)) {
                    AppSettings.getInstance().currentUser.registrationToken = null;
                    CoverScreenFragment.show();
                }
            }
        });
    }

    private void beginOnboarding() {
        CompleteProfileFragment.show();
    }

    /**
     * Requests another verification email for the current registration token. The server can
     * answer with a fresh token, which is then stored for later verify or resend calls.
     */
    private void resendEmail() {
        String token = AppSettings.getInstance().currentUser.registrationToken;
        WebService.resendVerificationEmailWithRegistrationToken(token, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                JSONObject payload = WebService.ifSuccessReturnPayload(responseBody);
                JSONObject status = responseBody != null ? responseBody.optJSONObject("status") : null;
                // success defaults to true when the key is missing, so only an explicit "success":
                // false shows the error and skips the confirmation alert.
                if (status != null && !status.optBoolean("success", true)) {
                    WebService.showDefaultError(status);
                    return;
                }
                // optString falls back to null, so a reg_token present as JSON null stores null
                // rather than the text "null".
                if (payload != null && payload.has("reg_token")) {
                    String token = payload.optString("reg_token", null);
                    AppSettings.getInstance().currentUser.registrationToken = token;
                }

                AlertUtil.show("Email Resent", "Another verification email has been sent.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                JSONObject status = (errorResponse != null ? errorResponse.optJSONObject("status") : null);
                if (!handleFailure(status)) {
                    AppSettings.getInstance().currentUser.registrationToken = null;
                    CoverScreenFragment.show();
                }
            }
        });
    }

    /**
     * Returns true only when the user can stay on this screen and try again, which is the
     * UNVERIFIED_EMAIL case. Every other path returns false, and the callers then drop the
     * registration token and return to the cover screen. If showLoginError reports that it handled
     * the status, this returns false at once without looking at err_code. A null status leaves
     * errorCode null and falls through to showDefaultError.
     */
    private boolean handleFailure(JSONObject status) {
        if (WebService.showLoginError(status)) {
            return false;
        }

        String errorCode = null;
        if (status != null) {
            errorCode = status.optString("err_code", null);
        }

        if ("UNVERIFIED_EMAIL".equals(errorCode)) {
            AlertUtil.show("Error", "Your email hasn't been verified yet, please click the link in the email we sent you.");
            return true;
        } else if ("EXPIRED_TOKEN".equals(errorCode)) {
            AlertUtil.show("Error", "The verification email we sent you has expired, so please register again.");
            return false;
        } else if ("BAD_TOKEN".equals(errorCode)) {
            AlertUtil.show("Error", "There was an error with your verification, please try registering again!");
            return false;
        } else {
            WebService.showDefaultError(status);
        }
        return false;
    }


    /**
     * Overrides only the title, the left-click handler and the left button text; everything else
     * keeps the NavigationBarInfo defaults.
     */
    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            public String getTitle() {
                return "You're Almost Done!";
            }
            public boolean handleLeftClick() {
                return true;
            }
            public String getLeftButtonText() { return ""; }
        };
    }

}
