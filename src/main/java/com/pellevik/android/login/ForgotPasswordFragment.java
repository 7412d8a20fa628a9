/*
 * Lets the user request a password reset email. onCreateView wires the reset button, and
 * resetPassword checks the address locally before calling the web service. While the request runs,
 * the fragment switches between two views, a loading view and a form. On success it shows a
 * confirmation and pops itself by its "forgotpassword" tag. On failure it restores the form and
 * shows the service's email login error. The keyboard is shown on resume and hidden on pause.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider {

    private EditText emailInput;

    public static void show() {
        MainActivity.getInstance().showFragment(new ForgotPasswordFragment(), true, "forgotpassword", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_forgot, container, false);

        emailInput = (EditText)view.findViewById(R.id.email);

        view.findViewById(R.id.reset).setOnClickListener(this);

        return view;
    }

    /**
     * showForm and showLoading go through getView(), so they only work while the fragment's view
     * exists; the failure callback checks this first.
     */
    private void showForm() {
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        getView().findViewById(R.id.form).setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.form).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().hideKeyboard();
    }

    /**
     * Focuses the email field with the keyboard each time the screen returns to the foreground;
     * onPause hides it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity.getInstance().showKeyboard(emailInput);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.reset) {
            resetPassword();
        }
    }

    /**
     * Invalid input stops with an alert before any network call. Otherwise the keyboard is hidden
     * and the loading view replaces the form until the response arrives.
     */
    private void resetPassword() {
        String email = emailInput.getText().toString();

        if (!StringUtil.validateEmail(email)) {
            AlertUtil.show("Invalid Email", "Please enter a valid email address!");
            return;
        }

        MainActivity.getInstance().hideKeyboard();
        showLoading();

        // The success path does not touch the view. It alerts and pops by tag, so the form stays
        // hidden until the fragment is gone.
        WebService.requestPasswordResetForEmail(email, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                AlertUtil.show("Email Sent!", "Please check your email to reset your password.");
                goBack();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The response may arrive after the view is destroyed, so the form is restored
                // only if getView() is still non-null.
                if (getView() != null) {
                    showForm();
                }
                JSONObject status = (errorResponse != null ? errorResponse.optJSONObject("status") : null);
                WebService.showEmailLoginError(status);
            }
        });
    }

    private void goBack() {
        MainActivity.getInstance().pop("forgotpassword");
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "Reset Password";
            }
        };
    }
}
