/*
 * Lets the signed-in user edit their profile. onCreateView fills the form from the profile cached
 * in AppSettings, and text watchers and focus listeners keep each field's warning icon, alignment
 * and size current as the user edits. Save, on the navigation bar, builds a JSON object of changes
 * for WebService.updateUserProfile, then fetches the profile again and pops the screen. The cover
 * photo comes from the camera or the gallery after a runtime permission check and goes up as a
 * background Upload, whose state callbacks close a progress dialog. The Facebook and Twitter rows
 * link or unlink accounts and are redrawn from the cached hasFacebookAuth and hasTwitterAuth
 * flags.
 */
package com.pellevik.android.profile.edit;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.common.UserUploadImageView;
import com.pellevik.android.login.CompleteProfileFragment;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.profile.GenerateProfileUrlActivity;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.social.TwitterLoginActivity;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.Upload;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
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

/**
 * The fragment is its own listener for clicks, focus changes, picked dates, popup menu items and
 * upload events, so each handler tells its sources apart by view, item or request id.
 */
public class EditProfileFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider,
        DatePickerDialog.OnDateSetListener,
        View.OnFocusChangeListener, PopupMenu.OnMenuItemClickListener,
        Upload.UploadListener {

    private static final String TAG = EditProfileFragment.class.getSimpleName();
    /**
     * Request codes seen in onActivityResult: the two photo codes go to processImage and the
     * Twitter code goes to onTwitterResult. Any other code is passed to SocialManager and to the
     * upload view.
     */
    private static final int REQUEST_TAKE_BG_PHOTO = 1100;
    private static final int REQUEST_CHOOSE_BG_PHOTO = 1101;
    private static final int REQUEST_TWITTER_LOGIN = 2006;
    /**
     * Result codes that TwitterLoginActivity's result is compared with. Any other code, such as
     * Activity.RESULT_CANCELED, is reported as a network error.
     */
    private static final int TWITTER_RESULT_SUCCESS = 1000;
    private static final int TWITTER_RESULT_ERROR = 10001;
    private static final int TWITTER_RESULT_CANCEL = 10002;
    /**
     * Shared stamp used in camera file names: date digits, an underscore, then the hours, minutes
     * and seconds.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Static, so the empty-field icon is loaded from resources on the first validation and then
     * reused by every instance.
     */
    private static Drawable invalidDrawable;

    private UserUploadImageView uploadView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText locationInput;
    private TextView countView;
    private EditText bioInput;
    private EditText websiteInput;
    private TextView birthdayInput;
    /**
     * The chosen gender is whichever button is disabled. A click leaves exactly one disabled. An
     * unset stored gender leaves all three enabled, and saveProfile reads the choice back from
     * isEnabled.
     */
    private Button maleGender;
    private Button femaleGender;
    private Button unspecifiedGender;
    /**
     * Visible only while Facebook is linked. saveProfile sends facebook_login only while this row
     * is visible.
     */
    private RelativeLayout facebookLoginView;
    private Switch facebookLoginSwitch;
    private TextView facebookView;
    private TextView facebookHintView;
    private TextView twitterView;
    private TextView twitterHintView;

    private ProgressDialog uploadingDialog;

    /**
     * Chosen birthday, or null when there is none. onDateSet replaces it only for ages of 13 and
     * up. formatDate and saveProfile both read it.
     */
    private Date birthday;
    /**
     * Upload in progress, or null. clearUpload cancels it and sets it to null, and
     * onUploadStateUpdated ignores events while it is null.
     */
    private Upload upload;

    /**
     * file: URI string of the last camera output file. getOutputMediaFile sets it before the
     * camera starts, and onActivityResult reads it back because the camera writes to this file
     * rather than returning it in the intent.
     */
    private String currentCameraMediaUri;

    /**
     * Pushes a new instance onto MainActivity's stack under the tag "editprofile", the same tag
     * that goBack pops.
     */
    public static void show() {
        EditProfileFragment fragment = new EditProfileFragment();
        MainActivity.getInstance().showFragment(fragment, true, "editprofile", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_profile, container, false);

        // Reads only the cached profile and makes no request, so the form starts from whatever
        // AppSettings last held.
        Profile profile = AppSettings.getInstance().currentUser;
        User user = profile.user;

        uploadView = (UserUploadImageView) view.findViewById(R.id.user_upload);
        uploadView.setUser(user.userId, user.imageUrl);

        firstNameInput = (EditText) view.findViewById(R.id.first_name);
        // The watcher is attached before setText, so the initial text already runs
        // validateTextField and sets the empty-field icon where needed.
        firstNameInput.addTextChangedListener(new EditTextWatcher(firstNameInput));
        firstNameInput.setText(user.firstName);
        firstNameInput.setOnFocusChangeListener(this);

        lastNameInput = (EditText) view.findViewById(R.id.last_name);
        lastNameInput.addTextChangedListener(new EditTextWatcher(lastNameInput));
        lastNameInput.setText(user.lastName);
        lastNameInput.setOnFocusChangeListener(this);

        locationInput = (EditText) view.findViewById(R.id.location_edit);
        locationInput.addTextChangedListener(new EditTextWatcher(locationInput));
        locationInput.setText(user.location);
        locationInput.setOnFocusChangeListener(this);
        // Calling onFocusChange with false applies the unfocused layout, small right-aligned text,
        // only when the field is empty. A non-empty field keeps its layout.
        onFocusChange(locationInput, false);

        countView = (TextView) view.findViewById(R.id.count);

        bioInput = (EditText) view.findViewById(R.id.bio);
        bioInput.addTextChangedListener(new EditTextWatcher(bioInput));
        bioInput.setText(user.headline);
        bioInput.setOnFocusChangeListener(this);
        // Also hides the remaining-characters counter until the bio gets focus.
        onFocusChange(bioInput, false);

        websiteInput = (EditText) view.findViewById(R.id.website);
        websiteInput.addTextChangedListener(new EditTextWatcher(websiteInput));
        websiteInput.setText(user.selfUrl);
        websiteInput.setOnFocusChangeListener(this);
        // Guarded so a stored non-empty website is not run through the URL check, which clears the
        // field and shows an alert when the check fails.
        if (user.selfUrl == null || user.selfUrl.isEmpty())
            onFocusChange(websiteInput, false);

        view.findViewById(R.id.email).setOnClickListener(this);
        view.findViewById(R.id.password).setOnClickListener(this);
        view.findViewById(R.id.profile_link).setOnClickListener(this);
        view.findViewById(R.id.cover_photo).setOnClickListener(this);

        birthdayInput = (TextView) view.findViewById(R.id.birthday);
        birthdayInput.addTextChangedListener(new EditTextWatcher(birthdayInput));
        birthdayInput.setOnClickListener(this);
        // With no stored birthday the field stays null, and formatDate then sets empty text.
        if (profile.birthday != null)
            birthday = profile.birthday;
        formatDate();

        maleGender = (Button) view.findViewById(R.id.gender_male);
        maleGender.setOnClickListener(this);
        femaleGender = (Button) view.findViewById(R.id.gender_female);
        femaleGender.setOnClickListener(this);
        unspecifiedGender = (Button) view.findViewById(R.id.gender_unspecified);
        unspecifiedGender.setOnClickListener(this);
        // Disables the button that matches the stored gender. UNSET, or any other value, leaves
        // all three enabled, and saveProfile then sends UNSET.
        if (profile.gender == Profile.Gender.MALE) {
            maleGender.setEnabled(false);
        } else if (profile.gender == Profile.Gender.FEMALE) {
            femaleGender.setEnabled(false);
        } else if (profile.gender == Profile.Gender.NONSPECIFIC) {
            unspecifiedGender.setEnabled(false);
        }

        facebookView = (TextView) view.findViewById(R.id.facebook_link);
        facebookView.setOnClickListener(this);
        facebookHintView = (TextView) view.findViewById(R.id.facebook_hint);
        facebookLoginView = (RelativeLayout) view.findViewById(R.id.facebook_login);
        facebookLoginSwitch = (Switch) view.findViewById(R.id.facebook_login_switch);
        // Sets the Facebook row, and whether the login-switch row is visible, from
        // hasFacebookAuth. The switch state then comes from allowFacebookLogin.
        updateFacebookLink();
        facebookLoginSwitch.setChecked(profile.allowFacebookLogin);

        twitterView = (TextView) view.findViewById(R.id.twitter_link);
        twitterView.setOnClickListener(this);
        twitterHintView = (TextView) view.findViewById(R.id.twitter_hint);
        updateTwitterLink();

        // Hands this fragment to the upload view. Activity and permission results this fragment
        // does not handle are forwarded to the upload view.
        uploadView.setFragment(this);

        return view;
    }

    /**
     * Swaps the loading indicator for the form. saveProfile shows loading before its request, and
     * a failed update brings the form back.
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
        // Hides the soft keyboard whenever the fragment pauses, for example when the email or
        // password screen is pushed on top.
        MainActivity.getInstance().hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Formats in UTC with US English month names, the same zone onDateSet switches its calendar
     * to. For example, month index 4, day 7 shows as "May, 7" followed by the year.
     */
    private void formatDate() {
        if (birthday != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM, d yyyy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            birthdayInput.setText(formatter.format(birthday));
        } else {
            birthdayInput.setText("");
        }
        // Reapplies the empty or non-empty layout, because the text changed without a focus event.
        onFocusChange(birthdayInput, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.birthday) {
            showDatePicker();
        } else if (v.getId() == R.id.email) {
            ChangeEmailFragment.show();
        } else if (v.getId() == R.id.password) {
            ChangePasswordFragment.show();
        } else if (v.getId() == R.id.gender_male) {
            // Disabling the clicked button marks it as chosen and re-enables the other two.
            v.setEnabled(false);
            femaleGender.setEnabled(true);
            unspecifiedGender.setEnabled(true);
        } else if (v.getId() == R.id.gender_female) {
            v.setEnabled(false);
            maleGender.setEnabled(true);
            unspecifiedGender.setEnabled(true);
        } else if (v.getId() == R.id.gender_unspecified) {
            v.setEnabled(false);
            maleGender.setEnabled(true);
            femaleGender.setEnabled(true);
        } else if (v.getId() == R.id.facebook_link) {
            toggleFacebookLink();
        } else if (v.getId() == R.id.twitter_link) {
            toggleTwitterLink();
        } else if (v.getId() == R.id.cover_photo) {
            // The menu's choose and take items are handled in onMenuItemClick.
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.photo_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } else if (v.getId() == R.id.profile_link) {
            // Opens the profile-URL screen with the cached user's slug.
            String slug = AppSettings.getInstance().currentUser.slug;
            startActivity(GenerateProfileUrlActivity.actionView(getActivity(), slug));
        }
    }

    private void validateTextField(TextView textView) {
        String text = textView.getText().toString();
        if (invalidDrawable == null)
            invalidDrawable = getResources().getDrawable(R.drawable.email_icon_empty_field);

        // Index 2 of the compound drawables is the right-hand one. It holds the warning icon while
        // the text is empty, and the left drawable is always kept.
        Drawable[] drawables = textView.getCompoundDrawables();
        // The drawables change only when the empty state flips, not on every keystroke in a field
        // that already has text.
        if (text.isEmpty() && drawables[2] == null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null,
                    invalidDrawable, null);
        } else if (!text.isEmpty() && drawables[2] != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null,
                    null, null);
        }

        // The bio counter shows how many of 100 characters are left. For example, 37 characters
        // show 63 in grey, and 100 or more show 0 in pink.
        if (textView == bioInput) {
            if (text.length() < 100) {
                countView.setText("" + (100 - text.length()));
                countView.setTextColor(getResources().getColor(R.color.grey_15));
            } else {
                countView.setText("0");
                countView.setTextColor(getResources().getColor(R.color.pink));
            }
        }
    }

    private void saveProfile() {
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        // First and last name are both required. If either is empty, an alert shows, no request is
        // made and the form stays as it is.
        if (firstName.isEmpty() || lastName.isEmpty()) {
            AlertUtil.show("Please enter your full name.", null);
            return;
        }

        MainActivity.getInstance().hideKeyboard();
        // The form is hidden from here until the request fails or the screen is popped.
        showLoading();

        JSONObject params = new JSONObject();
        try {
            params.put("first_name", firstName);
            params.put("last_name", lastName);

            String location = locationInput.getText().toString();
            // An empty field is sent as a delete_* flag instead of an empty value. Location,
            // headline, birthday and website all follow this pattern.
            if (location == null || location.isEmpty())
                params.put("delete_location", "true");
            else
                params.put("location", location);

            String headline = bioInput.getText().toString();
            if (headline == null || headline.isEmpty())
                params.put("delete_headline", "true");
            else
                params.put("headline", headline);

            // CoreObject.formatDate produces the date string the server expects for the stored
            // noon-UTC date.
            if (birthday != null)
                params.put("birthday", CoreObject.formatDate(birthday));
            else
                params.put("delete_birthday", "true");

            // The key is sent only while the switch row is visible, that is, while Facebook is
            // linked. Otherwise it is left out of the request.
            if (facebookLoginView.getVisibility() == View.VISIBLE) {
                if (facebookLoginSwitch.isChecked())
                    params.put("facebook_login", "true");
                else
                    params.put("facebook_login", "false");
            }

            String selfUrl = websiteInput.getText().toString();
            if (selfUrl.isEmpty()) {
                params.put("delete_self_url", "true");
            } else {
                if (!selfUrl.startsWith("http"))
                    selfUrl = "http://" + selfUrl;
                params.put("self_url", selfUrl);
            }

            // Gender is read from whichever button is disabled, checked in this order. If none is
            // disabled, UNSET's key is sent.
            if (!maleGender.isEnabled())
                params.put("gender", Profile.Gender.MALE.key);
            else if (!femaleGender.isEnabled())
                params.put("gender", Profile.Gender.FEMALE.key);
            else if (!unspecifiedGender.isEnabled())
                params.put("gender", Profile.Gender.NONSPECIFIC.key);
            else
                params.put("gender", Profile.Gender.UNSET.key);

            WebService.updateUserProfile(params, new FCJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // refreshProfile fetches the profile again and pops the screen only after that
                    // fetch answers.
                    refreshProfile();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Brings the form back so the user can try again. The status object from the
                    // error body, or null when there is no body, goes to
                    // WebService.showUnlinkFailure.
                    showForm();
                    JSONObject status = null;
                    if (errorResponse != null) {
                        status = errorResponse.optJSONObject("status");
                    }
                    showForm();
                    WebService.showUnlinkFailure(status);
                }

            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void refreshProfile() {
        Profile profile = AppSettings.getInstance().currentUser;
        WebService.requestUserProfile(profile.user.userId, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                // MainActivity is notified of the update before this screen is popped.
                MainActivity.getInstance().profileUpdated();
                goBack();
            }

            @Override
            public void onFail(CoreObject object, boolean retryable) {
                // If the fetch fails, the update has already succeeded, so the values just sent
                // are copied into the cached user. fullName is rebuilt as first name, a space,
                // then last name. Gender and the Facebook switch are not copied here.
                Profile profile = AppSettings.getInstance().currentUser;
                User user = profile.user;
                user.firstName = firstNameInput.getText().toString();
                user.lastName = lastNameInput.getText().toString();
                user.fullName = user.firstName + " " + user.lastName;
                user.location = locationInput.getText().toString();
                user.headline = bioInput.getText().toString();
                profile.birthday = birthday;
                user.selfUrl = websiteInput.getText().toString();
                goBack();
            }
        });
    }

    /**
     * Pops back to the entry pushed by show under the same tag.
     */
    private void goBack() {
        MainActivity.getInstance().pop("editprofile");
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Cancel pops without sending anything. Save runs saveProfile, which pops only after both
        // the update and the profile refresh have answered.
        return new NavigationBarInfo() {
            @Override
            public boolean handleLeftClick() {
                goBack();
                return true;
            }

            @Override
            public boolean handleRightClick() {
                saveProfile();
                return true;
            }

            @Override
            public String getLeftButtonText() {
                return "Cancel";
            }

            @Override
            public String getRightButtonText() {
                return "Save";
            }

            @Override
            public String getTitle() {
                return "PROFILE";
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_BG_PHOTO) {
            // The camera writes to the EXTRA_OUTPUT file, so its location comes from
            // currentCameraMediaUri and not from the result intent.
            if (resultCode == Activity.RESULT_OK && currentCameraMediaUri != null)
                processImage(Uri.parse(currentCameraMediaUri));

        } else if (requestCode == REQUEST_CHOOSE_BG_PHOTO) {
            // The gallery returns the picked content URI in the result intent.
            if (resultCode == Activity.RESULT_OK && data != null)
                processImage(data.getData());

        } else if (requestCode == REQUEST_TWITTER_LOGIN) {
            onTwitterResult(resultCode, data);

        } else {
            // Any other code could belong to SocialManager's Facebook flow or to the upload view's
            // own picker, so both receive it.
            SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
            uploadView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null URI only drops the current upload. Otherwise any previous upload is cancelled first,
     * so at most one upload is tracked at a time.
     */
    private void processImage(Uri imageUri) {
        if (imageUri == null) {
            clearUpload();
            return;
        }

        if (upload != null) {
            clearUpload();
        }

        upload = new Upload();
        upload.type = Upload.Type.BACKGROUND;
        upload.imageUri = imageUri;
        // The listener is registered before upload() starts, so no state change is missed.
        upload.addListener(this);

        showUploading();
        upload.upload();
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled, and in this class only the
     * FAILED and COMPLETED branches of onUploadStateUpdated close it.
     */
    private void showUploading() {
        if (uploadingDialog == null) {
            uploadingDialog = new ProgressDialog(getActivity());
            uploadingDialog.setMessage("uploading, please wait...");
            uploadingDialog.setCancelable(false);
        }
        uploadingDialog.show();
    }

    private void dismissUploading() {
        if (uploadingDialog != null && uploadingDialog.isShowing()) {
            uploadingDialog.dismiss();
        }
    }

    /**
     * Setting the field to null makes onUploadStateUpdated ignore any later events from the
     * cancelled upload.
     */
    private void clearUpload() {
        if (upload != null)
            upload.cancelUpload();
        upload = null;
    }

    public void showDatePicker() {
        // The login screen's picker, which keeps its listener and date when it is recreated.
        CompleteProfileFragment.DatePickerFragment fragment =
                CompleteProfileFragment.DatePickerFragment.newInstance(this, birthday);
        // This fragment is passed as the date listener, so the chosen date arrives in onDateSet.
        // The dialog is shown through the activity's fragment manager with the tag "datePicker".
        fragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Dialog fragment that opens a DatePickerDialog at defaultDate. Without a default date, it
     * opens at today's month and day twenty years earlier. The listener and the date are kept only
     * in the fields set by getInstance.
     */
    public static class DatePickerFragment extends DialogFragment {

        private DatePickerDialog.OnDateSetListener listener;
        private Date defaultDate;

        public static DatePickerFragment getInstance(DatePickerDialog.OnDateSetListener listener,
                                                     Date defaultDate) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.listener = listener;
            fragment.defaultDate = defaultDate;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year, month, day;
            Calendar calendar = Calendar.getInstance();
            if (defaultDate != null) {
                // The zone is set to UTC before setTime, so the fields give the calendar day of a
                // date stored at noon UTC.
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(defaultDate);
            } else {
                // With no date, the year is moved back 20, so in year Y the picker opens on the
                // same month and day in Y minus 20.
                int thisYear = calendar.get(Calendar.YEAR);
                calendar.set(Calendar.YEAR, thisYear - 20);
            }
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener,
                    year, month, day);
            return datePickerDialog;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Builds the date at 12:00 and switches the calendar to UTC, the zone that formatDate
        // reads the date in.
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth, 12, 0, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateTime birthday = new DateTime(calendar);
        // Years.yearsBetween counts whole years up to now, so someone whose 13th birthday is
        // tomorrow gets 12 and is refused. After a refusal the previous birthday stays.
        Years years = Years.yearsBetween(birthday, new DateTime());
        if (years.getYears() >= 13) {
            this.birthday = calendar.getTime();
            formatDate();
        } else {
            AlertUtil.show("Sorry!", "You must be at least 13 years of age. Please refer to our Terms of Service.");
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.photo_choose:
                // Without permission, checkPermission starts the system request, and the action
                // runs later from onRequestPermissionsResult if it is granted. Returning true
                // marks the item as handled either way.
                if (hasGalleryPermission())
                    choosePhoto();
                return true;
            case R.id.photo_take:
                if (hasCameraImagePermission())
                    takePhoto();
                return true;
            default:
                return false;
        }
    }

    /**
     * Permission request codes. onRequestPermissionsResult maps the gallery and camera codes back
     * to choosePhoto and takePhoto, and passes other codes to the upload view.
     */
    private static final int RC_CEMERA_PERM = 1103;
    private static final int RC_GALLERY_PERM = 1104;
    private static final int RC_SETTINGS_SCREEN_PERM = 1105;

    private boolean hasGalleryPermission() {
        return checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, RC_GALLERY_PERM);
    }

    private boolean hasCameraImagePermission() {
        return checkPermission(Manifest.permission.CAMERA, RC_CEMERA_PERM);
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Also records currentCameraMediaUri as a side effect. A null URI, from a FileProvider
        // error, means the camera is not launched.
        Uri fileUri = getOutputMediaFileUri();
        if (fileUri == null)
            return;
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // resolveActivity checks that an app can take the photo, because startActivityForResult
        // throws ActivityNotFoundException when none can.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_TAKE_BG_PHOTO);
        }
    }

    private void choosePhoto() {
        Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
        intent1.addCategory(Intent.CATEGORY_OPENABLE);
        intent1.setType("image/*");

        startActivityForResult(intent1, REQUEST_CHOOSE_BG_PHOTO);
    }

    /**
     * Create a file Uri for saving a photo
     */
    private Uri getOutputMediaFileUri() {
        // From Android N on, a file: URI given to another app throws, so a content URI from
        // FileProvider under the authority "<package>.provider" is used. Any error there is logged
        // and returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DebugUtil.log(getActivity().getApplicationContext().getPackageName() + ".provider");
            try {
                Uri outputUri = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        getOutputMediaFile(".jpg"));
                return outputUri;
            } catch (Exception e) {
                DebugUtil.logError(e);
                return null;
            }
        } else {
            // Before N, the plain file URI is handed to the camera directly.
            return Uri.fromFile(getOutputMediaFile(".jpg"));
        }
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(String extension) {
        File mediaFile;
        // getExternalFilesDir(null) is the app's own external directory, so no storage permission
        // is needed to write there.
        File mediaStorageDir = getActivity().getExternalFilesDir(null);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                DebugUtil.log("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = TIME_FORMATTER.format(new Date());
        // The name is "BG", then the timestamp, then the extension, for example
        // BG<date>_<time>.jpg.
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "BG" + timeStamp + extension);

        // Kept as a file: string so onActivityResult can rebuild the URI with Uri.parse, whichever
        // URI form was handed to the camera.
        currentCameraMediaUri = "file:" + mediaFile.getAbsolutePath();

        return mediaFile;
    }

    @Override
    public void onUploadProgress(Upload upload, float progress) {

    }

    @Override
    public void onUploadStateUpdated(Upload upload) {
        // Events that arrive after clearUpload are dropped.
        if (this.upload == null)
            return;

        // Only FAILED and COMPLETED are acted on, and other states leave the dialog up. After
        // COMPLETED the upload field stays set.
        switch (upload.state) {
            case FAILED:
                dismissUploading();
                clearUpload();
                AlertUtil.show("Error", "Upload failed.");
                break;
            case COMPLETED:
                dismissUploading();
                AlertUtil.show("Success", "Upload successful.");
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The cast holds because this listener is only registered on, and called with, the form's
        // TextViews.
        TextView textView = (TextView) view;
        String text = textView.getText().toString();
        // An empty field without focus shows 11dp right-aligned text, and focus switches it to
        // 16dp left-aligned. A non-empty field that loses focus keeps the focused layout.
        if (text.isEmpty() && !hasFocus) {
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        } else if (hasFocus) {
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        if (view == websiteInput) {
            // The website is checked when it loses focus. An invalid URL is cleared and an alert
            // shown, so saveProfile then sends delete_self_url unless a new URL is typed.
            if (!hasFocus && !text.isEmpty() && !StringUtil.validateUrl(text)) {
                websiteInput.setText("");
                AlertUtil.show("Websites must be a valid URL.", null);
            }
        } else if (view == bioInput) {
            // The bio counter is visible only while the bio has focus.
            if (hasFocus) {
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws from the cached hasFacebookAuth flag. When linked, it shows dark text, "Connected",
     * the connected icon and the login-switch row. Otherwise it shows grey text and the
     * empty-field icon, and hides the row.
     */
    private void updateFacebookLink() {
        if (AppSettings.getInstance().currentUser.hasFacebookAuth) {
            facebookView.setTextColor(getResources().getColor(R.color.dark_grey));
            facebookHintView.setTextColor(getResources().getColor(R.color.dark_grey));
            facebookHintView.setText("Connected");
            facebookView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_icon_facebook, 0,
                    R.drawable.email_icon_connected, 0);
            facebookLoginView.setVisibility(View.VISIBLE);
        } else {
            facebookView.setTextColor(getResources().getColor(R.color.grey_15));
            facebookHintView.setTextColor(getResources().getColor(R.color.grey_15));
            facebookHintView.setText("Connect Facebook");
            facebookView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_icon_facebook, 0,
                    R.drawable.email_icon_empty_field, 0);
            facebookLoginView.setVisibility(View.GONE);
        }
    }

    private void toggleFacebookLink() {
        // When linked, a confirmation dialog comes first. Only a successful server unlink clears
        // and saves the flag and logs out of Facebook. A failure reports the status and redraws
        // the unchanged row.
        if (AppSettings.getInstance().currentUser.hasFacebookAuth) {
            AlertUtil.show("Disconnect Facebook",
                    "Are you sure you want to Disconnect your facebook account?",
                    "Disconnect",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WebService.unlinkSocialMediaAccount(SocialManager.SocialAuthType.FACEBOOK, new FCJsonResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    AppSettings.getInstance().currentUser.hasFacebookAuth = false;
                                    AppSettings.getInstance().saveCurrentUser();
                                    SocialManager.getInstance().logoutOfFacebook();
                                    updateFacebookLink();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    JSONObject status = null;
                                    if (errorResponse != null) {
                                        status = errorResponse.optJSONObject("status");
                                    }
                                    WebService.showUnlinkFailure(status);
                                    updateFacebookLink();
                                }

                            });
                        }
                    },
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            // When not linked, SocialManager runs the connect flow with this fragment, and the row
            // is redrawn only if it succeeds.
            SocialManager.getInstance().connectToFacebookWithPublishPermission(this,
                    new SocialManager.OnFacebookLoginListener() {
                        @Override
                        public void onFacebookLogin(boolean success) {
                            if (success)
                                updateFacebookLink();
                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches SocialManager's Facebook callback once the views are gone, because the login
        // listener calls updateFacebookLink, which touches those views.
        SocialManager.getInstance().detachFacebookCallback();
    }

    /**
     * Same redraw as the Facebook row, driven by hasTwitterAuth, but with no login-switch row.
     */
    private void updateTwitterLink() {
        if (AppSettings.getInstance().currentUser.hasTwitterAuth) {
            twitterView.setTextColor(getResources().getColor(R.color.dark_grey));
            twitterHintView.setTextColor(getResources().getColor(R.color.dark_grey));
            twitterHintView.setText("Connected");
            twitterView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_icon_twitter, 0,
                    R.drawable.email_icon_connected, 0);
        } else {
            twitterView.setTextColor(getResources().getColor(R.color.grey_15));
            twitterHintView.setTextColor(getResources().getColor(R.color.grey_15));
            twitterHintView.setText("Connect Twitter");
            twitterView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_icon_twitter, 0,
                    R.drawable.email_icon_empty_field, 0);
        }
    }

    private void toggleTwitterLink() {
        // Unlinking works like Facebook's: the flag is cleared and saved only on server success.
        // Linking goes through getTwitterAccess.
        if (AppSettings.getInstance().currentUser.hasTwitterAuth) {
            AlertUtil.show("Disconnect Twitter",
                    "Are you sure you want to Disconnect your twitter account?",
                    "Disconnect",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WebService.unlinkSocialMediaAccount(SocialManager.SocialAuthType.TWITTER, new FCJsonResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    AppSettings.getInstance().currentUser.hasTwitterAuth = false;
                                    AppSettings.getInstance().saveCurrentUser();
                                    updateTwitterLink();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    JSONObject status = null;
                                    if (errorResponse != null) {
                                        status = errorResponse.optJSONObject("status");
                                    }
                                    WebService.showUnlinkFailure(status);
                                    updateTwitterLink();
                                }

                            });
                        }
                    },
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            getTwitterAccess();
        }
    }

    private void getTwitterAccess() {
        // Checks the flag again. If Twitter is already linked, the row is only redrawn. Otherwise
        // TwitterLoginActivity starts, and its result comes back through onActivityResult.
        if (AppSettings.getInstance().currentUser.hasTwitterAuth) {
            onTwitterConnected();
        } else {
            Intent intent = new Intent(getActivity(), TwitterLoginActivity.class);
            startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
        }
    }

    private void onTwitterResult(int resultCode, Intent data) {
        // TWITTER_RESULT_ERROR reads the "message" extra from the result intent. Any code not
        // listed, such as RESULT_CANCELED, is shown as "Network error."
        if (resultCode == TWITTER_RESULT_SUCCESS) {
            onTwitterConnected();
        } else if (resultCode == TWITTER_RESULT_ERROR) {
            String error = data.getStringExtra("message");
            onTwitterConnectingFailed(error);
        } else if (resultCode == TWITTER_RESULT_CANCEL) {
            onTwitterConnectingCanceled();
        } else {
            onTwitterConnectingFailed("Network error.");
        }
    }

    /**
     * Redraws the Twitter row from the cached hasTwitterAuth flag.
     */
    private void onTwitterConnected() {
        updateTwitterLink();
    }

    private void onTwitterConnectingFailed(String error) {
        // Shows the error text in an alert, then redraws the row from the cached flag.
        AlertUtil.show("Error", error);
        updateTwitterLink();
    }

    private void onTwitterConnectingCanceled() {

    }

    /**
     * Runs validateTextField on its own field after every change, including setText calls made in
     * code, such as the first fill in onCreateView.
     */
    private class EditTextWatcher implements TextWatcher {

        private TextView field;

        private EditTextWatcher(TextView field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only after-change events are used, so the icon and counter reflect the final text.
            validateTextField(this.field);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request here asks for one permission, so only the first result is checked. An empty
        // array, from an interrupted request, does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_GALLERY_PERM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePhoto();
                }
                break;
            case RC_CEMERA_PERM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            default:
                // Codes this fragment did not issue go to the upload view, which makes its own
                // permission requests.
                if (uploadView != null)
                    uploadView.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts the request through
     * the fragment's own requestPermissions, so the answer comes back to
     * onRequestPermissionsResult, and returns false.
     */
    private boolean checkPermission(String permission, int requestPermCode) {
        boolean hasPermission = ContextCompat.checkSelfPermission(
                getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            return true;
        }
        requestPermissions(new String[]{permission}, requestPermCode);
        return false;
    }
}
