/*
 * Lets the user set a new password, and asks for the current one only when the account already has
 * a password. Tapping submit checks the new password's length and its confirmation locally, then
 * hides the keyboard and shows a loading view while the web service call runs. On success an alert
 * is shown and the fragment is popped by the "changepassword" tag used in show(). On failure the
 * form comes back and the server's err_code selects the message. The three input fields are set in
 * onCreateView and read in updatePassword.
 */
package com.pellevik.android.profile.edit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider {
    /**
     * Pushes a new instance under the tag "changepassword", the same tag goBack pops.
     */
    public static void show() {
        MainActivity.getInstance().showFragment(new ChangePasswordFragment(), true, "changepassword", true);
    }

    private EditText oldPasswordInput;
    private EditText passwordInput;
    private EditText passwordConfirmInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_password, container, false);

        this.oldPasswordInput = (EditText)view.findViewById(R.id.password_old);
        this.passwordInput = (EditText)view.findViewById(R.id.password);
        this.passwordConfirmInput = (EditText)view.findViewById(R.id.password_confirm);

        // For an account with no password set, the old-password field is hidden. Its text is still
        // read and sent in updatePassword.
        if (!AppSettings.getInstance().currentUser.hasPasswordSet) {
            this.oldPasswordInput.setVisibility(View.GONE);
        }

        view.findViewById(R.id.submit).setOnClickListener(this);

        return view;
    }

    /**
     * Uses getView(), so it must only run while the view exists; onFailure checks that before
     * calling it.
     */
    private void showForm() {
        this.getView().findViewById(R.id.loading).setVisibility(View.GONE);
        this.getView().findViewById(R.id.form).setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        this.getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        this.getView().findViewById(R.id.form).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        MainActivity.getInstance().hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.submit) {
            this.updatePassword();
        }
    }

    /**
     * Length is checked before the match, with inclusive bounds, so passwords of 8 and 32
     * characters pass. For example, "short12" (7 characters) fails the first check even when both
     * fields agree, and a 12-character password that differs from its confirmation fails the
     * second. The old password is not checked locally and is sent as typed.
     */
    private void updatePassword() {
        final String password = this.passwordInput.getText().toString();
        final String passwordConfirm = this.passwordConfirmInput.getText().toString();
        final String oldPassword = this.oldPasswordInput.getText().toString();

        if (password.length() < 8 || password.length() > 32) {
            AlertUtil.show("Invalid Password", "Please enter a valid password (must be between 8 and 32 characters long).");
            return;
        }
        if (!password.equals(passwordConfirm)) {
            AlertUtil.show("Passwords don't match", "Please make sure the two new password fields match!");
            return;
        }

        // Reached only when both checks pass. From here the loading view stays until a callback
        // restores the form or leaves the screen.
        MainActivity.getInstance().hideKeyboard();
        this.showLoading();

        WebService.updateCurrentPassword(oldPassword, password, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Shows a title only, with no message body.
                AlertUtil.show("Password Updated!", null);
                ChangePasswordFragment.this.goBack();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The view may already be gone when the response arrives, and showForm would fail
                // on a null view.
                if (getView() != null) {
                    ChangePasswordFragment.this.showForm();
                }
                // Both values stay null if the body or its "status" object is missing. A missing
                // err_code also gives null and falls through to showDefaultError.
                JSONObject status = null;
                String errCode = null;
                if (errorResponse != null) {
                    status = errorResponse.optJSONObject("status");
                    if (status != null) {
                        errCode = status.optString("err_code", null);
                    }
                }
                // Calling equals on the literal side means a null errCode matches none of the
                // branches. BAD_EMAIL is shown as a request to add an email address before setting
                // a password.
                if ("BAD_PASSWORD".equals(errCode)) {
                    AlertUtil.show("Error", "The current password was invalid, please try again.");
                } else if ("WEAK_PASSWORD".equals(errCode)) {
                    AlertUtil.show("Error", "This password does not meet our strength requirements.");
                } else if ("BAD_EMAIL".equals(errCode)) {
                    AlertUtil.show("Error", "Please associate an email address with your account before setting a password!");
                } else {
                    WebService.showDefaultError(status);
                }
            }
        });
    }

    private void goBack() {
        MainActivity.getInstance().pop("changepassword");
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "CHANGE PASSWORD";
            }
        };
    }
}
