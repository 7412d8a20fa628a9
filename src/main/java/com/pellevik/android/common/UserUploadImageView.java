/*
 * Lets the current user pick or take a new profile photo, crop it and upload it, while showing
 * their avatar. A tap opens a menu. Choosing a photo opens the system picker; taking one first
 * checks camera permission and has the camera write to a temporary file. The host fragment must
 * forward both activity results and permission results here. Each result moves the flow forward: a
 * cropper writes to a second temporary file, that file is uploaded, and the upload's state
 * callbacks refresh the avatar and hide the spinner. setFragment must be called before any menu
 * action. While attached, the view follows avatar changes published by AppSettings.
 */
package com.pellevik.android.common;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.profile.edit.CropImageActivity;
import com.pellevik.android.profile.edit.EditProfileFragment;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.Upload;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class UserUploadImageView extends UserImageView implements PopupMenu.OnMenuItemClickListener,
    Upload.UploadListener, EasyPermissions.PermissionCallbacks {
  /**
   * Request codes the host fragment must pass unchanged to onActivityResult.
   */
  public static final int TAKE_PHOTO_RESULT = 1090;
  public static final int CHOOSE_PHOTO_RESULT = 1091;
  public static final int CROP_IMAGE_RESULT = 1092;

  private final static int RC_CEMERA_PERM = 1093;

  private static final int RC_SETTINGS_SCREEN_PERM = 1094;

  private CompositeSubscription compositeSubscription;
  private String currentCameraMediaUri;
  private Fragment fragment;
  private Upload upload;
  private ProgressBar loading;
  /**
   * False while an upload is under way, and true once it reaches REGISTERING or COMPLETED.
   */
  public boolean isRegistered;
  /**
   * Records the photo's source for the analytics call made when the upload starts.
   */
  private boolean fromLibrary;

  public UserUploadImageView(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);

    // Replaces the badge placeholder set by init with the picker image.
    portrait.getHierarchy().setPlaceholderImage(R.drawable.avatar_picker_holder);

    // The small spinner is centred over the portrait and stays hidden until an upload starts.
    loading = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmallInverse);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    addView(loading, params);
    loading.setVisibility(View.GONE);
  }

  public void setFragment(Fragment f) {
    fragment = f;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // A fresh composite is made on each attach, because an unsubscribed CompositeSubscription
    // would immediately unsubscribe anything added to it after detach.
    compositeSubscription = new CompositeSubscription();

    // Updates are moved to the main thread because they touch the view.
    Subscription subscription = AppSettings.getInstance().getCurrentUserAvatar()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<String>() {
          @Override
          public void call(String imageUrl) {
            portrait.setImageURI(imageUrl);
          }
        });
    compositeSubscription.add(subscription);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
      compositeSubscription.unsubscribe();
    }
  }

  /**
   * Replaces the parent's profile-opening tap, so the menu appears whatever the enabled state or
   * user id.
   */
  @Override
  public void onClick(View v) {
    showPhotoMenu();
  }

  private void showPhotoMenu() {
    PopupMenu popup = new PopupMenu(getContext(), portrait);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.photo_options, popup.getMenu());
    popup.setOnMenuItemClickListener(this);
    popup.show();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    if (item.getItemId() == R.id.photo_choose) {
      fromLibrary = true;
      choosePhoto();
      return true;
    } else if (item.getItemId() == R.id.photo_take) {
      fromLibrary = false;
      takePhoto();
      return true;
    }

    return false;
  }

  /**
   * If permission is missing, the request is started and this returns; a later grant calls back
   * into takePhoto.
   */
  private void takePhoto() {
    if (!checkCameraPermission()) {
      return;
    }

    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The camera writes to this file and returns no data, so the result is later read back from
    // the same file name.
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempImageUri(true, "profile_upload.jpg"));
    // Requires setFragment to have been called, because results are routed through the fragment.
    fragment.startActivityForResult(takePictureIntent, TAKE_PHOTO_RESULT);
  }

  private void choosePhoto() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");

    fragment.startActivityForResult(intent, CHOOSE_PHOTO_RESULT);
  }

  /**
   * The host fragment must call this from its own onActivityResult. Each step launches the next
   * activity with a different request code: photo, then crop, then upload.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == TAKE_PHOTO_RESULT) {
      if (resultCode == Activity.RESULT_OK) {
        Uri uri = getTempImageUri(false, "profile_upload.jpg");
        cropImage(uri);
      }
    } else if (requestCode == CHOOSE_PHOTO_RESULT) {
      // The picker's result code is not checked; a cancelled pick is detected only by missing
      // data.
      if (data != null) {
        Uri uri = data.getData();
        cropImage(uri);
      }
    } else if (requestCode == CROP_IMAGE_RESULT) {
      // Both the cropper's own cancel code and the standard cancel code stop the flow.
      if (resultCode != CropImageActivity.CANCELLED && resultCode != Activity.RESULT_CANCELED) {
        Uri uri = getTempImageUri(false, "profile_cropped.jpg");
        processImage(uri);
      }
    }
  }

  /**
   * A null source, such as a failed temporary URI, ends the flow silently.
   */
  private void cropImage(Uri uri) {
    if (uri == null) {
      return;
    }

    Intent intent = new Intent(getContext(), CropImageActivity.class);
    intent.putExtra("src_uri", uri.toString());
    // The cropper is given a separate destination file, which the CROP_IMAGE_RESULT branch reads
    // back.
    uri = getTempImageUri(true, "profile_cropped.jpg");
    intent.putExtra("dst_uri", uri.toString());
    fragment.startActivityForResult(intent, CROP_IMAGE_RESULT);
  }

  /**
   * A null URI only clears state. Otherwise any earlier upload is cancelled before a new one
   * replaces it, so at most one upload reports to this view at a time.
   */
  private void processImage(Uri imageUri) {
    if (imageUri == null) {
      clearUpload();
    } else {
      isRegistered = false;
      if (upload != null) {
        clearUpload();
      }
      // Reports whether the view sits in the edit-profile screen and whether the photo came from
      // the library.
      Analytics.uploadedProfilePhotoFromSettings(fragment != null && fragment instanceof EditProfileFragment, fromLibrary);
      upload = new Upload();
      upload.type = Upload.Type.PROFILE;
      upload.imageUri = imageUri;
      upload.addListener(this);
      upload.upload();

      loading.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Progress is ignored; the spinner is indeterminate.
   */
  @Override
  public void onUploadProgress(Upload upload, float progress) {
  }

  @Override
  public void onUploadStateUpdated(Upload upload) {
    // Checks the field, not the argument, so callbacks arriving after clearUpload are dropped.
    if (this.upload == null) {
      return;
    }

    // At REGISTERING the avatar is refreshed from AppSettings, where setUser prefers any temporary
    // image URL, and the main activity is told the profile changed; the spinner stays visible
    // until COMPLETED.
    if (this.upload.state == Upload.State.REGISTERING) {
      setUser(AppSettings.getInstance().currentUser.user.userId,
          AppSettings.getInstance().currentUser.user.imageUrl);
      MainActivity.getInstance().profileUpdated();
      isRegistered = true;
    }

    if (this.upload.state == Upload.State.COMPLETED) {
      loading.setVisibility(View.GONE);
      setUser(AppSettings.getInstance().currentUser.user.userId,
          AppSettings.getInstance().currentUser.user.imageUrl);
      isRegistered = true;
    }

    // Failure cancels the upload, hides the spinner and shows an alert.
    if (this.upload.state == Upload.State.FAILED) {
      DebugUtil.log("UPLOAD STATE FAILED!");
      clearUpload();
      AlertUtil.show("Error", "Unable to save image.");
    }
  }

  /**
   * Can be called more than once; it also hides the spinner when no upload exists.
   */
  private void clearUpload() {
    if (upload != null) {
      upload.cancelUpload();
    }
    upload = null;
    loading.setVisibility(View.GONE);
  }
  
  /**
   * Returns null if the file provider fails.
   */
  private Uri getTempImageUri(boolean forWriting, String fileName) {
    Uri result = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String authority = getContext().getApplicationContext().getPackageName() + ".provider";
      DebugUtil.log(authority);
      try {
        result = FileProvider.getUriForFile(
            getContext(), authority, getOutputMediaFile(fileName));
      } catch (Exception e) {
        DebugUtil.logError(e);
      }
    } else {
      result = Uri.fromFile(getOutputMediaFile(fileName));
    }

    return result;
  }

  /**
   * Places the file in the app's external files directory with an "AV_" prefix, so
   * "profile_upload.jpg" becomes "AV_profile_upload.jpg"; returns null when the directory cannot
   * be created.
   */
  private File getOutputMediaFile(String fileName) {
    File mediaStorageDir = getContext().getExternalFilesDir(null);

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
      DebugUtil.log("failed to create directory");
      return null;
    }

    // Create a media file name
    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "AV_" + fileName);
    currentCameraMediaUri = "file:" + mediaFile.getAbsolutePath();
    return mediaFile;
  }

  /**
   * Returns true only when both permissions are already held. Otherwise it asks through the host
   * activity and returns false, and the answer comes back through onRequestPermissionsResult.
   */
  @AfterPermissionGranted(RC_CEMERA_PERM)
  private boolean checkCameraPermission() {
    String[] perms = { Manifest.permission.INTERNET, Manifest.permission.CAMERA };
    if (EasyPermissions.hasPermissions(getContext(), perms)) {
      return true;
    } else {
      // Do not have permissions, request them now
      EasyPermissions.requestPermissions(fragment.getActivity(), "Pellevik needs access to your camera to take photos",
          RC_CEMERA_PERM, perms);
      return false;
    }
  }

  @Override
  public void onPermissionsGranted(int i, List<String> list) {
    // Retries the photo; takePhoto checks permission again before launching the camera.
    takePhoto();
  }

  @Override
  public void onPermissionsDenied(int i, List<String> list) {
    // The settings dialog is offered only when a permission was permanently denied; any other
    // denial just ends the flow.
    if (EasyPermissions.somePermissionPermanentlyDenied(fragment.getActivity(), list)) {
      new AppSettingsDialog.Builder(fragment.getActivity())
          .setTitle(R.string.title_settings_dialog)
          .setRationale(R.string.rationale_ask_again)
          .setPositiveButton("Settings")
          .setNegativeButton("Cancel")
          .setRequestCode(RC_SETTINGS_SCREEN_PERM)
          .build()
          .show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
    // The host must forward permission results here so EasyPermissions can call
    // onPermissionsGranted or onPermissionsDenied.
    EasyPermissions.onRequestPermissionsResult(i, permissions, grantResults, this);
  }
}
