/*
 * Lets the user claim a custom profile name through an editor capped at a length from resources,
 * with a live remaining-character count and a preview of the resulting URL. The toolbar save
 * action posts the name. On success it records the claim in Analytics, stores the name as the
 * current user's slug and finishes; on failure it shows an alert, with a separate message for a
 * name already taken. onStop dismisses the dialogs and keyboard and cancels any pending save.
 */
package com.pellevik.android.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseMaintainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.VanityBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GenerateProfileUrlActivity extends BaseMaintainActivity implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private TextView countdownText;
    private EditText nameEditor;
    private TextView previewText;

    private ProgressDialog waitingDialog;
    private AlertDialog alertDialog;

    private static final String EXTRA_DEFAULT_NAME = "extra_default_name";
    private String defaultName;
    private int nameLimited;
    private String previewFormat;

    private Subscription subscription;

    /**
     * Builds the launch intent carrying the name to prefill; a null name leaves the editor empty.
     */
    public static Intent actionView(Context context, String name) {
        return new Intent(context, GenerateProfileUrlActivity.class)
                .putExtra(EXTRA_DEFAULT_NAME, name);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_profile_url);

        defaultName = getIntent().getStringExtra(EXTRA_DEFAULT_NAME);
        Resources resources = getResources();
        // Maximum name length, used both to truncate input and to compute the countdown.
        nameLimited = resources.getInteger(R.integer.profile_name_length_limit);
        previewFormat = resources.getString(R.string.profile_name_url_preview);

        initView();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        nameEditor = (EditText) findViewById(R.id.name_edit);

        nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String ss = s.toString();
                // Deleting from s inside afterTextChanged makes the watcher run again with the
                // shortened text, while ss still holds the longer text. For a limit of 20 and a
                // pasted 25-character name, characters 20 to 24 are removed, and the nested call
                // updates the preview and counter from the 20 characters left.
                if (ss.length() > nameLimited)
                    s.delete(nameLimited, ss.length());

                // An empty editor previews the hint text instead of an empty name.
                if (ss.isEmpty())
                    previewText.setText(String.format(previewFormat, nameEditor.getHint()));
                else
                    previewText.setText(String.format(previewFormat, s.toString()));

                refreshCounter();
            }

        });
        countdownText = (TextView) findViewById(R.id.count_down);
        previewText = (TextView) findViewById(R.id.name_preview);

        // Initial preview before any text is set.
        previewText.setText(String.format(previewFormat, nameEditor.getHint()));

        // setText runs the watcher, so countdownText and previewText must already be assigned
        // here. A default name longer than the limit is truncated by that watcher.
        if (defaultName != null)
            nameEditor.setText(defaultName);
        refreshCounter();

    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.header_back_icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.inflateMenu(R.menu.save);
        toolbar.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Other menu items are reported as not handled.
        if (item.getItemId() != R.id.save)
            return false;

        saveName();
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideWaitingDialog();
        hideAlertDialog();
        hideKeyboard();

        // Cancels a pending save so its callbacks cannot finish the activity or show an alert
        // after it stops.
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
    }

    /**
     * Empty names are ignored without a request. name is final, so the success callback stores
     * exactly the string that was sent even if the editor changes meanwhile.
     */
    private void saveName() {
        final String name = nameEditor.getText().toString();
        if (name.isEmpty())
            return;
        showWaitingDialog();

        VanityBody body = new VanityBody(name);
        subscription = UserOperations.getInstance()
                .api()
                .createVanityWithSlug(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse>() {
                    @Override
                    public void call(ApiResponse apiResponse) {
                        // The dialog is not hidden on success; onStop hides it once finish() takes
                        // effect.
                        Analytics.customUrlClaimed();
                        AppSettings.getInstance().currentUser.slug = name;
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideWaitingDialog();
                        handleSavingError(throwable);
                    }
                });
    }

    /**
     * Remaining characters are the limit minus the current length; for example, a limit of 20 with
     * 7 characters typed shows 13.
     */
    private void refreshCounter() {
        int len = nameEditor.getText().length();
        countdownText.setText(String.valueOf(nameLimited - len));
    }

    /**
     * Not cancelable, so the user cannot dismiss it during a save; it is created once and reused.
     */
    private void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setMessage("Waiting...");
            waitingDialog.setCancelable(false);
        }
        waitingDialog.show();

    }

    private void hideWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    /**
     * Only the API error code VANITY_URL_ALREADY_TAKEN gets the conflict message; every other
     * ApiException and every other throwable shows the no_internet_body message. Any alert still
     * showing is dismissed first, so at most one is open.
     */
    private void handleSavingError(Throwable throwable) {
        hideAlertDialog();
        if (throwable instanceof ApiException) {
            ApiException apiException = (ApiException) throwable;
            if ("VANITY_URL_ALREADY_TAKEN".equals(apiException.getErrCode())) {
                alertDialog = AlertUtil.createAlertDialog(
                        GenerateProfileUrlActivity.this,
                        R.string.profile_name_saving_error_title,
                        R.string.profile_name_saving_error_conflict);
                alertDialog.show();
            } else {
                alertDialog = AlertUtil.createAlertDialog(
                        GenerateProfileUrlActivity.this,
                        R.string.profile_name_saving_error_title,
                        R.string.no_internet_body);
                alertDialog.show();
            }
        } else {
            alertDialog = AlertUtil.createAlertDialog(
                    GenerateProfileUrlActivity.this,
                    R.string.profile_name_saving_error_title,
                    R.string.no_internet_body);
            alertDialog.show();
        }
        DebugUtil.logError(throwable);
    }

    private void hideAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * Hides the soft keyboard using the focused view's window token; does nothing when no view has
     * focus.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
