/*
 * Lets the signed-in user request a change of email address. Tapping submit runs local checks,
 * asks for confirmation in a dialog, then sends the address to the web service while a loading
 * view replaces the form. On success an alert says a confirmation email was sent, and the fragment
 * is popped by the same "changeemail" tag that show() used. On failure the form comes back and the
 * server's err_code picks the message. The emailInput field set in onCreateView is the only state,
 * and it is read again when the request is sent.
 */
package com.pellevik.android.profile.edit;

import android.app.Fragment;
import android.content.DialogInterface;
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

public class ChangeEmailFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider {
    /**
     * Pushes a new instance through the main activity under the tag "changeemail", which goBack
     * later pops by name.
     */
    public static void show() {
        MainActivity.getInstance().showFragment(new ChangeEmailFragment(), true, "changeemail", true);
    }

    private EditText emailInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_email, container, false);

        // Kept so both confirmChange and updateEmail can read the current text; onCreateView must
        // have run before either is reached.
        this.emailInput = (EditText)view.findViewById(R.id.email);
        view.findViewById(R.id.submit).setOnClickListener(this);

        return view;
    }

    /**
     * Swaps the loading container for the form; it calls getView(), so it may only run while the
     * view exists, which is why onFailure checks getView() first.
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
        // Hides the soft keyboard each time the fragment pauses, so it does not stay open after
        // leaving this screen.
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
            this.confirmChange();
        }
    }

    /**
     * Checks format first, then length. A failing check shows an alert and returns without
     * contacting the server. For example, a 251-character address that passes
     * StringUtil.validateEmail is still rejected by the second check.
     */
    private void confirmChange() {
        final String email = this.emailInput.getText().toString();

        if (!StringUtil.validateEmail(email)) {
            AlertUtil.show("Invalid Email", "Please enter a valid email.");
            return;
        }

        if (email.length() > 250) {
            AlertUtil.show("Invalid Email", "Email cannot be longer than 250 characters.");
            return;
        }

        // Only the Yes button starts the request; Cancel just dismisses the dialog and leaves the
        // typed text in place.
        AlertUtil.show("Confirm Email", "Are you sure you want to change your email to " + email, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                ChangeEmailFragment.this.updateEmail();
                di.dismiss();
            }
        }, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });
    }

    private void updateEmail() {
        // The text is read again rather than passed from confirmChange, so the address sent is
        // whatever the field holds when Yes is tapped.
        final String email = this.emailInput.getText().toString();

        MainActivity.getInstance().hideKeyboard();
        // The form stays hidden behind the loading view until one of the callbacks below runs.
        this.showLoading();

        WebService.requestEmailUpdate(email, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Uses the captured final email, so the message names exactly the address that was
                // sent.
                AlertUtil.show("Email confirmation sent!", "Once you confirm receiving the email we sent to " + email + ", we will update your account");
                ChangeEmailFragment.this.goBack();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The view may be gone by the time the response arrives; showForm would then fail
                // on a null view, so the call is skipped.
                if (getView() != null) {
                    ChangeEmailFragment.this.showForm();
                }
                // Both values stay null when there is no error body or no "status" object.
                // optString with a null fallback keeps errCode null when err_code is absent, which
                // leads to the default error.
                JSONObject status = null;
                String errCode = null;
                if (errorResponse != null) {
                    status = errorResponse.optJSONObject("status");
                    if (status != null) {
                        errCode = status.optString("err_code", null);
                    }
                }
                // Calling equals on the literal keeps a null errCode from throwing. The three
                // known codes get their own text; anything else, including null, goes to
                // showDefaultError with whatever status was found.
                if ("REJECTED_EMAIL".equals(errCode)) {
                    AlertUtil.show("Error", "This is email is invalid, please try a different one.");
                } else if ("I18N_UNSUPPORTED".equals(errCode)) {
                    AlertUtil.show("Error", "Sorry, we don't accept international characters at this time. Please try a different email address.");
                } else if ("EMAIL_EXISTS".equals(errCode)) {
                    AlertUtil.show("Error", "This email address is associated with an existing Pellevik account.");
                } else {
                    WebService.showDefaultError(status);
                }
            }
        });
    }

    private void goBack() {
        MainActivity.getInstance().pop("changeemail");
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "CHANGE EMAIL";
            }
        };
    }
}
