/*
 * Drives an email sign-up form: each of four text fields is rechecked on every edit, and each
 * check stores a pass/fail flag that sets the submit button's look. Pressing submit reads those
 * flags again before anything is sent. When all flags pass, the form is swapped for a loading view
 * and registration is posted to the web service. A 201 reply stores the returned token and email
 * on the shared current user before a second call verifies that token. A successful verification
 * logs in and routes onward by status code, while failures restore the form or go back to the
 * cover screen with an alert.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.settings.SettingsWebViewFragment;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The fragment is its own click listener for the back, submit, terms and privacy buttons, and also
 * supplies its own navigation bar settings.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider {
    public static final String TAG = "signup";
    /**
     * Only these characters count as special toward the password strength score; other symbols add
     * nothing.
     */
    public static final String SPECIAL_CHARACTERS = "!@#$%^&*()~`-=_+[]{}|:\";',./<>?";

    private View loadingView;
    private View formView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private Button submitButton;

    /**
     * validateTextField writes these flags, and updateSubmitButton and checkAllFields read them;
     * they start false, so an untouched form cannot be submitted.
     */
    private boolean firstNameValidated;
    private boolean lastNameValidated;
    private boolean emailValidated;
    private boolean passwordValidated;

    /**
     * View id of the field that last raised a too-long alert, so that repeated overflow on the
     * same field alerts only once; it starts at 0.
     */
    private int lastTooLong;

    /**
     * The fragment is shown under TAG, the same tag the back button pops.
     */
    public static void show() {
        SignUpFragment fragment = new SignUpFragment();
        MainActivity.getInstance().showFragment(fragment, false, TAG, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_signup, container, false);
        formView = view.findViewById(R.id.form);
        loadingView = view.findViewById(R.id.loading);
        view.findViewById(R.id.back_button).setOnClickListener(this);
        firstNameInput = (EditText) view.findViewById(R.id.first_name);
        // Each field gets its own watcher bound to that field, so validation knows which rules to
        // apply.
        firstNameInput.addTextChangedListener(new SignUpTextWatcher(firstNameInput));
        lastNameInput = (EditText) view.findViewById(R.id.last_name);
        lastNameInput.addTextChangedListener(new SignUpTextWatcher(lastNameInput));
        emailInput = (EditText) view.findViewById(R.id.email);
        emailInput.addTextChangedListener(new SignUpTextWatcher(emailInput));
        passwordInput = (EditText) view.findViewById(R.id.password);
        passwordInput.addTextChangedListener(new SignUpTextWatcher(passwordInput));
        submitButton = (Button) view.findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        // Runs before any text is typed, so with every flag false the button starts in its
        // selected, incomplete look.
        updateSubmitButton();
        view.findViewById(R.id.terms).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the loading view, shows the form and focuses first name with the keyboard.
        showEmailForm();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().hideKeyboard();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SocialManager.getInstance().detachFacebookCallback();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            MainActivity.getInstance().pop(TAG);
        } else if (v.getId() == R.id.submit) {
            // The button stays disabled until checkAllFields either shows an error and re-enables
            // it or starts registration; handleFailure re-enables it after a failed request, which
            // blocks a second submission while one is in flight.
            submitButton.setEnabled(false);
            checkAllFields();
        } else if (v.getId() == R.id.terms) {
            SettingsWebViewFragment.show("Terms of Use", "tos_url");
        } else if (v.getId() == R.id.privacy_policy) {
            SettingsWebViewFragment.show("Privacy Policy", "pp_url");
        }
    }

    private void showEmailForm() {
        loadingView.setVisibility(View.GONE);
        formView.setVisibility(View.VISIBLE);
        MainActivity.getInstance().showKeyboard(firstNameInput);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        formView.setVisibility(View.GONE);
    }

    /**
     * Trims the text, caps its length, sets the field's flag and sets its right-side icon; for
     * example, a 40-character password is cut to 32, written back and alerted about once.
     */
    private void validateTextField(EditText textField) {
        String text = textField.getText().toString().trim();
        int max = maxLengthForField(textField);
        if (text.length() > max) {
            text = text.substring(0, max);
            // setText changes the text again, so the field's watcher runs this method once more on
            // the shortened text.
            textField.setText(text);
            showTooLongAlertForField(textField);
        }
        boolean validated = false;
        // Empty text never passes. Names need one non-space character, email goes through
        // StringUtil.validateEmail, and a password needs at least 8 characters, its 32 cap coming
        // from the cut above.
        if (text.length() > 0) {
            if (textField == firstNameInput || textField == lastNameInput) {
                validated = true;
            } else if (textField == emailInput) {
                validated = StringUtil.validateEmail(text);
            } else if (textField == passwordInput) {
                validated = text.length() >= 8;
            }
        }

        if (textField == firstNameInput) {
            firstNameValidated = validated;
        } else if (textField == lastNameInput) {
            lastNameValidated = validated;
        } else if (textField == emailInput) {
            emailValidated = validated;
        } else if (textField == passwordInput) {
            passwordValidated = validated;
        }


        // The other fields show a check icon only when valid, but a non-empty password always
        // shows a strength icon, even when it is shorter than 8 characters.
        if (textField != passwordInput) {
            if (validated) {
                textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_icon_validated_field, 0);
            } else {
                textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            if (text.length() == 0) {
                textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                int icon = R.drawable.email_icon_password_0;
                int score = getPasswordScore(text);
                if (score == 1) {
                    icon = R.drawable.email_icon_password_1;
                } else if (score == 2) {
                    icon = R.drawable.email_icon_password_2;
                } else if (score == 3) {
                    icon = R.drawable.email_icon_password_3;
                } else if (score >= 4) {
                    icon = R.drawable.email_icon_password_4;
                }

                textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
            }
        }
    }

    /**
     * Selected marks the button as incomplete; it stays enabled either way, so a press can still
     * explain which field is wrong.
     */
    private void updateSubmitButton() {
        if (firstNameValidated && lastNameValidated && emailValidated && passwordValidated) {
            submitButton.setSelected(false);
        } else {
            submitButton.setSelected(true);
        }
    }

    private void checkAllFields() {
        String errorMessage = null;

        // Checks run in form order, so only the first failing field's message is shown.
        if (!firstNameValidated) {
            errorMessage = "Please enter a first name.";
        } else if (!lastNameValidated) {
            errorMessage = "Please enter a last name.";
        } else if (!emailValidated) {
            errorMessage = "Please enter a valid email address.";
        } else if (!passwordValidated) {
            errorMessage = "Please enter a valid password (must be between 8 and 32 characters long).";
        }

        if (errorMessage != null) {
            AlertUtil.show(errorMessage, null);
            submitButton.setEnabled(true);
        } else {
            callRegistration();
        }
    }

    private void callRegistration() {
        Analytics.emailSubmittedForRegistration();
        showLoading();

        // Names and email are read trimmed, as validated; the password is read as typed.
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        WebService.registerWithEmail(email, firstName, lastName, password, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject payload = WebService.ifSuccessReturnPayload(response);

                // Only 201 counts as a created registration; any other success code goes to
                // handleFailure with the payload's status object.
                if (statusCode == 201) {
                    Profile currentUser = AppSettings.getInstance().currentUser;
                    // The token is kept on the shared current user, where checkIfVerified reads it
                    // back.
                    currentUser.registrationToken = payload.optString("reg_token", null);
                    currentUser.registrationEmail = email;
                    checkIfVerified();
                } else {
                    JSONObject status = payload.optJSONObject("status");
                    handleFailure(status);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    JSONObject status = errorResponse.optJSONObject("status");
                    handleFailure(status);
                } else {
                    handleFailure(null);
                }
            }
        });
    }

    /**
     * Verifies the stored registration token. On success, if handleLogin accepts the payload, a
     * 200 goes home marked as onboarded and a 201 goes to profile completion first. On failure the
     * token is cleared and the cover screen shown, unless handleVerifyFailure reports that it
     * dealt with the failure.
     */
    private void checkIfVerified() {
        String token = AppSettings.getInstance().currentUser.registrationToken;
        WebService.verifyEmailWithToken(token, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject payload = WebService.ifSuccessReturnPayload(response);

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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Defaults to true, so a failure without a recognised status also sends the user
                // back to register.
                boolean needsRegister = true;
                if (errorResponse != null) {
                    JSONObject status = errorResponse.optJSONObject("status");
                    if(handleVerifyFailure(status)) {
                        needsRegister = false;
                    }
                } else {
                    if(handleVerifyFailure(null)) {
                        needsRegister = false;
                    }
                }

                if (needsRegister) {
                    AppSettings.getInstance().currentUser.registrationToken = null;
                    CoverScreenFragment.show();
                }
            }
        });
    }

    /* return true if we've dealt with the failure */
    private boolean handleVerifyFailure(JSONObject status) {
        // When showLoginError handles the status this returns false, so the caller still clears
        // the token; only UNVERIFIED_EMAIL returns true and keeps it for a later attempt.
        if (WebService.showLoginError(status)) {
            return false;
        } else {
            String errCode = null;
            if (status != null) {
                errCode = status.optString("err_code", null);
            }
            if ("UNVERIFIED_EMAIL".equals(errCode)) {
                AlertUtil.show("Error", "Your email hasn't been verified yet, please click the link in the email we sent you.");
                return true;
            } else if ("EXPIRED_TOKEN".equals(errCode)) {
                AlertUtil.show("Error", "The verification email we sent you has expired, so please register again.");
            } else if ("BAD_TOKEN".equals(errCode)) {
                AlertUtil.show("Error", "There was an error with your verification, please try registering again!");
            } else {
                WebService.showDefaultError(status);
            }
            return false;
        }
    }

    private void showTooLongAlertForField(EditText textField) {
        // Compared by view id, so switching to another field and back alerts again.
        if (lastTooLong != textField.getId()) {
            lastTooLong = textField.getId();
            AlertUtil.show(null, descriptionForField(textField) + " cannot be longer than " + maxLengthForField(textField) + " characters.");
        }
    }

    /**
     * First and last name share the label "Name"; an unknown id yields an empty string.
     */
    private String descriptionForField(EditText textField) {
        switch (textField.getId()) {
            case R.id.first_name:
            case R.id.last_name:
            return "Name";
            case R.id.email:
            return "Email Address";
            case R.id.password:
            return "Password";
        }
        return "";
    }

    /**
     * Lengths are counted after trimming; an unknown id yields 0.
     */
    private int maxLengthForField(EditText textField) {
        switch (textField.getId()) {
            case R.id.first_name:
            case R.id.last_name:
            return 64;
            case R.id.email:
            return 250;
            case R.id.password:
            return 32;
        }
        return 0;
    }

    /**
     * Restores the form and re-enables submit first, so every error path leaves the user able to
     * retry. Then showLoginError gets the first chance at the status, and otherwise err_code is
     * mapped to a message, falling back to the default error.
     */
    private void handleFailure(JSONObject status) {
        showEmailForm();
        submitButton.setEnabled(true);

        if (WebService.showLoginError(status)) {
            return;
        }

        String errCode = null;
        if (status != null) {
            errCode = status.optString("err_code", null);
        }

        if ("REJECTED_EMAIL".equals(errCode)) {
            AlertUtil.show("Error", "This email is not valid, please try a different email address.");
        } else if ("EMAIL_EXISTS".equals(errCode)) {
            AlertUtil.show("Error", "This email is already associated with an account. If it is yours, try logging in.");
        } else if ("WEAK_PASSWORD".equals(errCode)) {
            AlertUtil.show("Error", "Almost! Passwords must be between 8 and 32 characters long.");
        } else if ("I18N_UNSUPPORTED".equals(errCode)) {
            AlertUtil.show("Error", "Sorry, we don't accept international characters at this time. Please try a different email address.");
        } else {
            WebService.showDefaultError(status);
        }
    }

    /**
     * Counts character classes, not occurrences: upper and lower case together give 1, a listed
     * special character 1, a digit 1, and more than 9 characters 1, for a maximum of 4. For
     * example, "Abcdefgh1!" with 10 characters scores 4, while "abcdefgh" scores 0.
     */
    private int getPasswordScore(String password) {
        int upper = 0;
        int lower = 0;
        int special = 0;
        int number = 0;
        char[] chars = password.toCharArray();
        for (char character : chars) {
            // Because of the else-if chain each character lands in at most one class, and letters
            // and digits are never checked against SPECIAL_CHARACTERS.
            if (Character.isUpperCase(character)) {
                upper = 1;
            } else if (Character.isLowerCase(character)) {
                lower = 1;
            } else if (Character.isDigit(character)) {
                number = 1;
            } else if (SPECIAL_CHARACTERS.indexOf(String.valueOf(character)) >= 0) {
                special = 1;
            }
        }
        int score = 0;
        if (upper == 1 && lower == 1) {
            score = 1;
        }
        if (special == 1) {
            score++;
        }
        if (number == 1) {
            score++;
        }
        if (password.length() > 9) {
            score++;
        }
        return score;
    }

    /**
     * Works in afterTextChanged, so validateTextField reads the text with the edit already
     * applied.
     */
    private class SignUpTextWatcher implements TextWatcher {
        private EditText field;

        private SignUpTextWatcher(EditText inputField) {
            this.field = inputField;
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateTextField(field);
            updateSubmitButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Hides the navigation bar while this form is shown.
        return new NavigationBarInfo() {
            @Override
            public boolean showNavigationBar() {
                return false;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to SocialManager, whose Facebook callback is detached in
        // onDestroyView.
        SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
