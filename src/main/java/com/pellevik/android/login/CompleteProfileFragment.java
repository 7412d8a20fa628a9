/*
 * Shows a profile-completion screen for the signed-in user, pre-filling photo, name, location and
 * birthday from the stored current user, then sending the edited location and birthday to the web
 * service before onboarding starts. The navigation bar's right button drives the flow. nextPressed
 * may first offer to set a photo; updateInfo then swaps the form for the loading view and posts
 * the fields. A 200 response saves them locally and begins onboarding, while a failure brings the
 * form back. The birthday comes from a nested dialog fragment whose callback enforces a minimum
 * age of 13, and activity and permission results are forwarded to the upload view.
 */
package com.pellevik.android.login;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.UserUploadImageView;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteProfileFragment extends Fragment
        implements View.OnClickListener, NavigationBarInfo.Provider, DatePickerDialog.OnDateSetListener {
    private UserUploadImageView uploadView;
    private TextView nameView, locationView, birthdayInput;
    private View loadingView, formView;
    /**
     * Selected birthday, set to noon UTC when it comes from the picker; null means none is chosen,
     * and updateInfo then sends a delete flag for it.
     */
    private Date birthday;

    /**
     * Show complete profile fragment.
     */
    public static void show() {
        // Clears the back stack first so this screen is shown on its own.
        MainActivity.getInstance().popAll();
        MainActivity.getInstance().showFragment(
                new CompleteProfileFragment(), true,
                "completeprofile", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.login_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        loadingView = view.findViewById(R.id.loading);
        formView = view.findViewById(R.id.form);

        // Assumes a current user with a non-null user object already exists; this code has no null
        // check.
        User user = AppSettings.getInstance().currentUser.user;

        // setup photo
        uploadView = (UserUploadImageView)view.findViewById(R.id.upload);
        uploadView.setUser(user.userId, user.imageUrl);
        uploadView.setFragment(this);

        // setup name
        nameView = (TextView)view.findViewById(R.id.name);
        nameView.setText(user.fullName);

        // setup location
        locationView = (TextView)view.findViewById(R.id.location);
        // A null or empty location leaves the field with whatever the layout gives it.
        if (user.location != null && !user.location.isEmpty()) {
            locationView.setText(user.location);
        }

        // setup birthdate
        birthdayInput = (TextView)view.findViewById(R.id.birthday);
        birthdayInput.setOnClickListener(this);

        // The birthday is read from currentUser rather than from the user object, and it also
        // becomes the picker's starting date.
        birthday = AppSettings.getInstance().currentUser.birthday;
        if (birthday != null) {
            formatDate();
        }
    }

    private void showForm() {
        loadingView.setVisibility(View.GONE);
        formView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        formView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts the keyboard on the location field, and onPause hides it again.
        MainActivity.getInstance().showKeyboard(locationView);
    }

    private void formatDate() {
        if (birthday != null) {
            // Formats in UTC with a US locale so the noon-UTC date shows as the same calendar day
            // everywhere, with the pattern giving text like "March, 5 1990".
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM, d yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            birthdayInput.setText(formatter.format(birthday));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.birthday:
                showDatePicker();
                break;
        }
    }

    private void nextPressed() {
        User user = AppSettings.getInstance().currentUser.user;
        // Prompts only when the user has no server image and the upload view's isRegistered is
        // false. "Skip" continues straight to the save, while "Set photo" runs the upload view's
        // own click handler and does not resume the save, so Next must be pressed again.
        if (user.imageUrl == null && !uploadView.isRegistered) {
            AlertUtil.show("Want to set a profile photo?",
                    "You didn't set a profile photo. Do you want to set one now?",
                    "Skip", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    updateInfo();
                }
            }, "Set photo", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    uploadView.onClick(uploadView);
                }
            });
        } else {
            updateInfo();
        }
    }

    private void updateInfo() {
        MainActivity.getInstance().hideKeyboard();
        showLoading();

        JSONObject params = new JSONObject();
        // Location and birthday are copied into finals so the callback saves exactly what was
        // sent, even if the fields change during the request.
        final String location = locationView.getText().toString();
        final Date birthday = this.birthday;
        try {
            // Empty values are sent as explicit delete flags instead of being left out, so
            // clearing a field is reported to the server.
            if (!location.isEmpty()) {
                params.put("location", location);
            } else {
                params.put("delete_location", "true");
            }
            if (birthday != null) {
                params.put("birthday", CoreObject.formatDate(birthday));
            } else {
                params.put("delete_birthday", "true");
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the request is still sent with whatever keys were
            // added before it.
            DebugUtil.logError(e);
        }

        WebService.updateUserProfile(params, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Local state changes only after a 200 response, so the stored values follow what
                // the server accepted.
                if (statusCode == 200) {
                    saveInfo(location, birthday);
                    beginOnboarding();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // Returns to the form with the entered values kept, so the user can press Next
                // again.
                showForm();
            }
        });
    }

    private void beginOnboarding() {
        MainActivity.getInstance().showOnboarding();
    }

    private void saveInfo(String location, Date birthday) {
        AppSettings settings = AppSettings.getInstance();

        settings.currentUser.user.location = location;
        settings.currentUser.birthday = birthday;

        // Persists the in-memory current user after both fields are updated.
        settings.saveCurrentUser();
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "Complete Profile";
            }

            @Override
            public boolean handleLeftClick() {
                // The left button has no text, and returning true without acting consumes the
                // click, so it does nothing on this screen.
                return true;
            }

            @Override
            public boolean handleRightClick() {
                nextPressed();
                return true;
            }

            @Override
            public String getLeftButtonText() {
                return "";
            }

            @Override
            public String getRightButtonText() {
                return "Next";
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is passed on without filtering by requestCode.
        uploadView.onActivityResult(requestCode, resultCode, intent);
    }

    public void showDatePicker() {
        // Passing the current birthday makes the picker reopen on the previous choice.
        DatePickerFragment fragment = DatePickerFragment.newInstance(this, birthday);
        FragmentManager manager = MainActivity.getInstance().getFragmentManager();
        fragment.show(manager, "datePicker");
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based, as GregorianCalendar expects. The time is fixed at
        // noon and the calendar set to UTC, matching formatDate and the picker's UTC reading.
        Calendar date = new GregorianCalendar(year, month, day, 12, 0, 0);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateTime oldDate = new DateTime(date);
        DateTime currentDate = new DateTime();
        // Counts whole years only, so someone whose 13th birthday is tomorrow gets 12 and is
        // rejected.
        Years dateDiff = Years.yearsBetween(oldDate, currentDate);
        if (dateDiff.getYears() < 13) {
            // A rejected pick leaves the previous birthday and its text unchanged.
            AlertUtil.show("Sorry!",
                    "You must be at least 13 years of age. Please refer to our Terms of Service.");
        } else {
            this.birthday = date.getTime();
            formatDate();
        }
    }

    /**
     * Keeps the listener and default date in fields for immediate use, and also stores them as the
     * target fragment and as arguments. This lets onCreateDialog recover them when the framework
     * recreates the dialog through the no-argument constructor, which loses the fields.
     */
    public static class DatePickerFragment extends DialogFragment {
        private DatePickerDialog.OnDateSetListener listener;
        private Date defaultDate;

        public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener,
                                                     Date defaultDate) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.listener = listener;
            fragment.defaultDate = defaultDate;
            Bundle args = new Bundle();
            if (defaultDate != null) {
                args.putLong("defaultDate", defaultDate.getTime());
            }
            fragment.setArguments(args);
            // The target is set only when the listener is a Fragment; any other listener exists
            // only in the field.
            if (listener instanceof Fragment) {
                fragment.setTargetFragment((Fragment)listener, 0);
            }

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restores the listener from the target fragment when the field was lost on
            // recreation.
            if (listener == null && getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
                listener = (DatePickerDialog.OnDateSetListener)getTargetFragment();
            }
            // Rebuilds the default date from the stored milliseconds when the field was lost.
            if (defaultDate == null && getArguments() != null && getArguments().containsKey("defaultDate")) {
                defaultDate = new Date(getArguments().getLong("defaultDate"));
            }
            final Calendar c = Calendar.getInstance();
            if (defaultDate != null) {
                // Reads the stored date in UTC so the dialog opens on the same day that formatDate
                // displays.
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                c.setTime(defaultDate);
            } else {
                // With no birthday, the picker starts on today's date twenty years back, in the
                // local zone.
                c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 20);
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // uploadView is still null if a result arrives before onViewCreated.
        if (uploadView != null) {
            uploadView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
