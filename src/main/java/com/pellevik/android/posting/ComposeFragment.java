/*
 * A compose screen for writing a new post, resharing an existing feed post, or editing one already
 * on the server. The static show methods set up a UserPost and push the fragment, and the user
 * then fills in text, team and people tags, a check-in, one photo or video, and Facebook or
 * Twitter cross-posting. Images go through an Upload object that reports back to this fragment.
 * Videos go through a signature request that is chained into an upload stream with a progress
 * dialog. The post and upload fields hold the whole draft: the render methods read them, the tag
 * and check-in screens change the same post object, and submitPost checks it, sends it through
 * WebService.post or editPost, then hands the result to the listener and pops the screen.
 */
package com.pellevik.android.posting;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.share.Sharer;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.FileUtils;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.UserImageView;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.social.TwitterLoginActivity;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.Upload;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.UserPost;
import com.pellevik.android.webservice.Venue;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.teams.Team;
import com.pellevik.android.webservice.upload.CloudinarySignature;
import com.pellevik.android.webservice.upload.UploadInfo;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The fragment is its own click, popup-menu, upload and text listener, so every callback reads and
 * writes the same post and upload fields.
 */
public class ComposeFragment extends Fragment implements NavigationBarInfo.Provider, View.OnClickListener, PopupMenu.OnMenuItemClickListener, Upload.UploadListener, TextWatcher {

    /**
     * Permission request codes. onRequestPermissionsResult maps each one back to the action that
     * was waiting for the grant, so photo and video need separate codes even though both ask for
     * CAMERA.
     */
    private static final int    INTENT_REQUEST_CODE_CAMERA_IMAGE_PERMISSION   = 1100;
    private static final int    INTENT_REQUEST_CODE_CAMERA_VIDEO_PERMISSION   = 1101;
    private static final int    INTENT_REQUEST_CODE_GALLERY_PERMISSION        = 1102;
    /**
     * Request codes for the camera and picker activities. onActivityResult matches on them.
     */
    public static final int     TAKE_PHOTO_RESULT                             = 1090;
    public static final int     CHOOSE_PHOTO_RESULT                           = 1091;
    public static final int     TAKE_VIDEO_RESULT                             = 1092;
    /**
     * Values for pendingAction. onResume turns MEDIA into a camera click and CHECKIN into a
     * check-in click, each once.
     */
    public static final int     PENDING_ACTION_NONE                           = 0;
    public static final int     PENDING_ACTION_MEDIA                          = 1;
    public static final int     PENDING_ACTION_CHECKIN                        = 2;
    /**
     * Compared with the untrimmed text length. At 501 characters the counter turns pink and
     * submitPost refuses the post.
     */
    public static final int     MAX_CHARACTERS                                = 500;
    /**
     * Passed only as the size-limit extra on the gallery picker intent.
     */
    private static final long   VIDEO_SIZE_LIMIT                              = 10983040L;
    private static final String FILE_EXTENSION_JPEG                           = ".jpg";
    private static final String FILE_EXTENSION_MP4                            = ".mp4";

    /**
     * Formats the current time to the second to build camera file names in getOutputMediaFile.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private UserImageView        badge;
    private EditText             inputText;
    private Button               tagButton;
    private Button               peopleButton;
    private ImageButton          checkinButton;
    private ImageButton          cameraButton;
    private ImageButton          facebookButton;
    private ImageButton          twitterButton;
    private TextView             characterCount;

    private RelativeLayout       uploadLayout;
    private SimpleDraweeView     imageView;
    private ImageButton          uploadRemoveButton;
    private ImageView            videoIndicator;

    /**
     * May be null. The share-only show overload passes none, and dismissFragment checks for it
     * before calling.
     */
    private OnPostListener       listener;
    /**
     * The draft. The same instance is handed to the tag, people and check-in fragments, which
     * change it while this screen is paused.
     */
    private UserPost             post;
    /**
     * The image upload in progress, or null when there is none. Clearing it is what makes
     * onUploadStateUpdated ignore late events.
     */
    private Upload               upload;
    /**
     * Set just before the tag or people screens open so that the next onPause keeps the keyboard
     * up. onPause resets it after each use.
     */
    private boolean              dontHideKeyboard = false;
    private int                  pendingAction;
    /**
     * Created lazily by showProgressDialog and reused for every video progress message.
     */
    private ProgressDialog       videoProgressDialog;
    /**
     * Created in onCreateView and unsubscribed in onDestroyView. It holds the avatar stream and
     * any video upload pipeline.
     */
    private CompositeSubscription compositeSubscription;
    /**
     * Set when a submission starts so that a second tap on the Post button is ignored.
     */
    private boolean              isPosting = false;
    /**
     * Selects the edit branch in renderMediaStatus, in the camera click rule, and in submitPost,
     * where it calls editPost instead of post.
     */
    private boolean              isEditing = false;

    public static void show(NewsFeedPost originalPostBeingShared) {
        // Opens the screen to reshare a feed post, with no listener and no preset tag.
        ComposeFragment.show(null, originalPostBeingShared, null, PENDING_ACTION_NONE);
    }

    public static void show(final OnPostListener listener, Team tag) {
        ComposeFragment.show(listener, null, tag, PENDING_ACTION_NONE);
    }

    public static void show(final OnPostListener listener) {
        ComposeFragment.show(listener, null, null, PENDING_ACTION_NONE);
    }

    /**
     * Sets the fields directly on the new instance before it is shown. A non-null tag becomes a
     * one-element teams list, for example a single Team named A gives teams [A].
     */
    public static void show(final OnPostListener listener, NewsFeedPost originalPostBeingShared, Team tag, int pendingAction) {
        ComposeFragment fragment = new ComposeFragment();
        fragment.listener = listener;
        fragment.post = new UserPost();
        fragment.pendingAction = pendingAction;

        if (originalPostBeingShared != null) {
            fragment.post.originalPostBeingShared = originalPostBeingShared;
        }
        if (tag != null) {
            fragment.post.teams = new ArrayList<>(1);
            fragment.post.teams.add(tag);
        }
        MainActivity.getInstance().showFragment(fragment, true, "compose", true);
    }

    /**
     * Builds a fresh UserPost from the feed post instead of reusing it. The id comes from
     * serverId, so editPost targets the existing server post.
     */
    public static void showAsEdit(final OnPostListener listener, NewsFeedPost post) {
        ComposeFragment fragment = new ComposeFragment();
        fragment.listener = listener;
        fragment.pendingAction = PENDING_ACTION_NONE;
        fragment.isEditing = true;

        // if post is a checkin, need to include venue object
        fragment.post = new UserPost();
        // The message is copied so onViewCreated can put it back into the text field.
        fragment.post.id = post.serverId;
        fragment.post.message = post.message;
        fragment.post.latitude = post.latitude;
        fragment.post.teams = post.teams;
        fragment.post.userTags = post.userTags;
        if (post.isCheckin) {
            Venue venue = new Venue();
            venue.venueId = post.venueId;
            venue.venueName = post.venueName;
            venue.lat = post.latitude;
            venue.lng = post.longitude;
            fragment.post.venue = venue;
            fragment.post.isCheckIn = true;
        }

        // fill in any existing media
        fragment.post.hasPhoto = post.hasPhoto();
        // renderMediaStatus shows these URLs in edit mode, because no local Upload exists for
        // media already on the server.
        fragment.post.photoUrl = post.photoUrl;
        fragment.post.hasVideo = post.hasUploadedVideo();
        fragment.post.videoThumbnailUrl = post.videoThumbnail;
        fragment.post.sourceLink = post.sourceLink;

        MainActivity.getInstance().showFragment(fragment, true, "compose", true);
    }

//------------------------------------------------------------------------------------------------
// lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // post is null when the fragment was built without one of the show methods, so a blank
        // draft keeps later code from dereferencing null.
        super.onCreate(savedInstanceState);
        if (post == null) {
            post = new UserPost();
        } else if (post.originalPostBeingShared != null) {
            // Only for shares. It copies the original's tags before any view exists, which is why
            // updatePeopleButton checks for a null button.
            this.moveOriginalTags();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new container for each view, so the subscriptions of one view lifetime can be released
        // together in onDestroyView.
        compositeSubscription = new CompositeSubscription();
        View view = inflater.inflate(R.layout.compose, container, false);

        badge = (UserImageView)view.findViewById(R.id.badge);
        // Assumes a logged-in profile is present. The avatar stream in onViewCreated can replace
        // this image later.
        User user = AppSettings.getInstance().currentUser.user;
        badge.setUser(user.userId, user.imageUrl);

        inputText = (EditText)view.findViewById(R.id.compose);
        // The fragment watches its own text to keep the character counter current.
        inputText.addTextChangedListener(this);

        tagButton = (Button)view.findViewById(R.id.team_tags);
        tagButton.setOnClickListener(this);

        peopleButton = (Button)view.findViewById(R.id.people_tags);
        peopleButton.setOnClickListener(this);

        characterCount = (TextView)view.findViewById(R.id.character_count);

        cameraButton = (ImageButton)view.findViewById(R.id.camera);
        cameraButton.setOnClickListener(this);

        checkinButton = (ImageButton)view.findViewById(R.id.checkin);
        checkinButton.setOnClickListener(this);

        facebookButton = (ImageButton)view.findViewById(R.id.facebook);
        facebookButton.setOnClickListener(this);

        twitterButton = (ImageButton)view.findViewById(R.id.twitter);
        twitterButton.setOnClickListener(this);

        uploadLayout = (RelativeLayout)view.findViewById(R.id.upload_layout);
        imageView = (SimpleDraweeView)view.findViewById(R.id.upload);
        videoIndicator = (ImageView)view.findViewById(R.id.video_indicator);

        uploadRemoveButton = (ImageButton)view.findViewById(R.id.remove_upload);
        uploadRemoveButton.setOnClickListener(this);



        // Shares hide the camera and check-in buttons, so a repost can carry neither media nor a
        // venue.
        if (post.isShare()) {
            inputText.setHint(R.string.compose_share_hint);
            cameraButton.setVisibility(View.GONE);
            checkinButton.setVisibility(View.GONE);
        } else {
            inputText.setHint(R.string.compose_hint);
        }

        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs here because it touches views that are only bound once onCreateView has returned.
        renderMediaStatus();

        //update input text and add character count
        inputText.setText(post.message);
        // Puts the cursor after any prefilled message, for example after the existing text of an
        // edited post.
        inputText.setSelection(inputText.getText().length());
        updatePeopleButton();
        updateTagButton();
        // Each emitted avatar URL re-renders the badge. observeOn moves the work to the main
        // thread because the badge is a view.
        Subscription avatarSub = AppSettings.getInstance().getCurrentUserAvatar().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String imageUrl) {
                String userId = AppSettings.getInstance().currentUser.user.userId;
                badge.setUser(userId, imageUrl);

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                DebugUtil.logError(throwable);
            }
        });
        compositeSubscription.add(avatarSub);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the avatar stream and any running video pipeline, so their callbacks cannot touch
        // views that no longer exist.
        if (compositeSubscription != null) {
            if (!compositeSubscription.isUnsubscribed()) {
                compositeSubscription.unsubscribe();
            }
        }
    }

    /**
     * Picks what the media preview shows. In edit mode it shows the server media from URLs,
     * preferring the photo over the video. In a new post it shows a completed video's thumbnail,
     * or the local upload's bitmap unless that upload has FAILED. In every other case the preview
     * is hidden.
     */
    private void renderMediaStatus() {

        if(isEditing){
            if (post.hasPhoto) {
                uploadLayout.setVisibility(View.VISIBLE);
                imageView.setImageURI(post.photoUrl);
                videoIndicator.setVisibility(View.GONE);
                positionRemoveButton();
                cameraButton.setSelected(true);
            } else if (post.hasVideo) {
                uploadLayout.setVisibility(View.VISIBLE);
                imageView.setImageURI(post.videoThumbnailUrl);
                videoIndicator.setVisibility(View.VISIBLE);
                positionRemoveButton();
                cameraButton.setSelected(true);
            } else {
                uploadLayout.setVisibility(View.GONE);
            }
        }else{
            if (post.hasVideo) {
                uploadLayout.setVisibility(View.VISIBLE);
                imageView.setImageURI(post.videoThumbnailUrl);
                videoIndicator.setVisibility(View.VISIBLE);
                positionRemoveButton();
                cameraButton.setSelected(true);
            } else if (upload != null && upload.state != Upload.State.FAILED)  {
                uploadLayout.setVisibility(View.VISIBLE);
                videoIndicator.setVisibility(View.GONE);
                cameraButton.setSelected(true);
                // The bitmap may still be null early in the upload. onUploadStateUpdated fills it
                // in once the state reaches REGISTERING.
                if (upload.imageBitmap != null) {
                    imageView.setImageBitmap(upload.imageBitmap);
                    positionRemoveButton();
                }
            } else {
                uploadLayout.setVisibility(View.GONE);
            }
        }




    }

    /**
     * Swaps back from the spinner to the form by toggling the two layout blocks.
     */
    private void showForm() {
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        getView().findViewById(R.id.form).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard as well, so it does not sit over the loading spinner while the post is
     * being sent.
     */
    private void showLoading() {
        MainActivity.getInstance().hideKeyboard();
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.form).setVisibility(View.GONE);
    }

//------------------------------------------------------------------------------------------------

    private boolean isPostTooLong() {
        // Counts whitespace, unlike isPostTooShort. A message of 499 letters plus two spaces (501
        // characters) is rejected as too long.
        return inputText.getText().length() > MAX_CHARACTERS;
    }

    private boolean isPostTooShort() {
        // Trims first, so input of only spaces or newlines counts as empty.
        return inputText.getText().toString().trim().length() == 0;
    }

    /**
     * Turning Facebook on requires a login with publish permission, and the flag is set only when
     * the callback reports success. Turning it off takes effect at once.
     */
    private void toggleFacebookSharing() {
        if (!post.useFacebook)    {
            SocialManager.getInstance().connectToFacebookWithPublishPermission(this, new SocialManager.OnFacebookLoginListener() {
                @Override
                public void onFacebookLogin(boolean loggedIn) {
                    if (loggedIn) {
                        post.useFacebook = true;
                        renderFacebookButton();
                    }
                }
            });
        } else {
            post.useFacebook = false;
            renderFacebookButton();
        }
    }

    private void renderFacebookButton() {
        facebookButton.setSelected(post.useFacebook);
    }

    /**
     * If the profile already has Twitter auth, sharing is enabled without a login screen.
     * Otherwise the login activity opens with request code 2006, and onTwitterResult handles its
     * answer.
     */
    private void toggleTwitterSharing() {
        if (!post.useTwitter) {
            if (AppSettings.getInstance().currentUser.hasTwitterAuth) {
                onTwitterConnected();
                return;
            }
            Intent loginIntent = new Intent(getActivity(), TwitterLoginActivity.class);
            startActivityForResult(loginIntent, 2006);
        } else {
            post.useTwitter = false;
            renderTwitterButton();
        }
    }

    private void renderTwitterButton() {
        twitterButton.setSelected(post.useTwitter);
    }


    /**
     * Shows the first team name, with "..." when there are more. Teams [A, B] give the label
     * "A...".
     */
    private void updateTagButton() {
        if (post.teams != null && post.teams.size() > 0) {
            String label = post.teams.get(0).name;
            if (post.teams.size() > 1) {
                label += "...";
            }
            tagButton.setText(label);
            tagButton.setSelected(true);
        } else {
            tagButton.setText(getResources().getString(R.string.add_tags));
            tagButton.setSelected(false);
        }
    }

    /**
     * Guards against a missing view or draft because moveOriginalTags can call this from a network
     * callback that arrives before the view exists.
     */
    private void updatePeopleButton() {
        if (peopleButton != null && post != null) {
            if (post.userTags != null && post.userTags.size() > 0) {
                String label = post.userTags.get(0).fullName;
                if (post.userTags.size() > 1) {
                    label += "...";
                }
                peopleButton.setText(label);
                peopleButton.setSelected(true);
            } else {
                peopleButton.setText(getResources().getString(R.string.add_people));
                peopleButton.setSelected(false);
            }
        }
    }

    private void updateCheckinButton() {
        checkinButton.setSelected(post.isCheckIn);
    }

    /**
     * Copies the original's teams into a new list, so changes here leave the shared post's list
     * alone. User tags are fetched from the server to get the latest set. If the request fails, a
     * copy of the original's tags is used instead.
     */
    private void moveOriginalTags() {
        if (post.originalPostBeingShared.teams != null) {
            post.teams = new ArrayList<>(post.originalPostBeingShared.teams);
        }
        if (post.originalPostBeingShared.userTags != null && post.originalPostBeingShared.userTags.size() > 0) {
            // get latest tags
            WebService.getUserTagsForPostById(post.originalPostBeingShared.serverId, new FCJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                    if (WebService.checkSuccess(responseJson)) {
                        // Set only on a successful response. updatePeopleButton still runs either
                        // way.
                        post.userTags = User.parseUserArray(responseJson.optJSONArray("payload"));
                    }
                    updatePeopleButton();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // just assign them instead
                    post.userTags = new ArrayList<>(post.originalPostBeingShared.userTags);
                    updatePeopleButton();
                }
            });
        }
    }

    /**
     * Refreshes the tag, people and check-in buttons, because those screens change the shared post
     * while this one is paused. A pending action waits 500 ms on a timer and then clicks the
     * matching button on the main thread.
     */
    @Override
    public void onResume()  {
        DebugUtil.log("ON RESUME!");

        super.onResume();

        if (inputText != null) {
            MainActivity.getInstance().showKeyboard(inputText);
        }
        updateTagButton();
        updatePeopleButton();
        updateCheckinButton();
        switch(pendingAction) {
            case PENDING_ACTION_MEDIA:
                Observable.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                cameraButton.performClick();
                            }
                        });
                break;
            case PENDING_ACTION_CHECKIN:
                Observable.timer(500, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                checkinButton.performClick();
                            }
                        });
                break;
        }
        // Reset so the automatic click fires only on the first resume.
        pendingAction = PENDING_ACTION_NONE;
    }

    @Override
    public void onPause()  {
        DebugUtil.log("ON PAUSE!");
        super.onPause();

        // A one-shot flag. It is cleared after every pause, whether it was used or not.
        if (!dontHideKeyboard) {
            MainActivity.getInstance().hideKeyboard();
        }
        dontHideKeyboard = false;
    }

//------------------------------------------------------------------------------------------------
// photo

    private void showPhotoMenu() {
        // Anchored to the camera button, with this fragment handling the selected option.
        PopupMenu menu = new PopupMenu(MainActivity.getContext(), cameraButton);
        menu.getMenuInflater().inflate(R.menu.media_options, menu.getMenu());
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.photo_take:
                if (hasCameraImagePermission()) {
                    takePhoto();
                }
                return true;
            case R.id.video_take:
                if (hasCameraVideoPermission()) {
                    takeVideo();
                }
                return true;
            case R.id.photo_choose:
                if (hasGalleryPermission()) {
                    choosePhoto();
                }
                return true;
        }
        return false;
    }

    /**
     * The "file:" path of the most recent output file made by getOutputMediaFile. onActivityResult
     * reads it for camera results instead of the returned data.
     */
    private String currentCameraMediaUri;

    /**
     * Asks for video quality 1 and a file target. It stops quietly if no target URI could be made
     * or if no installed app can handle the capture intent.
     */
    private void takeVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        Uri videoUri = getOutputMediaFileUri(FILE_EXTENSION_MP4);
        if (videoUri == null) {
            return;
        }
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivityForResult(takeVideoIntent, TAKE_VIDEO_RESULT);
    }

    /**
     * Same flow as takeVideo, but with a .jpg target and the TAKE_PHOTO_RESULT code.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoUri = getOutputMediaFileUri(FILE_EXTENSION_JPEG);
        if (photoUri == null) {
            return;
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivityForResult(takePictureIntent, TAKE_PHOTO_RESULT);
    }

    /**
     * A single picker for both images and videos, limited to local content. onActivityResult
     * decides between the image and video paths by MIME type.
     */
    private void choosePhoto() {
        final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/* video/*");
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*"});
        pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pickIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, VIDEO_SIZE_LIMIT);

        startActivityForResult(pickIntent, CHOOSE_PHOTO_RESULT);
    }

    /**
     * Checks the draft, shows the spinner, and sends it. New posts hand the parsed server post to
     * the listener. Edits hand over null and flag the feed for a refresh. Every response, success
     * or failure, closes the screen.
     */
    private void submitPost() {
        if (isPosting) return;
        // Empty text is allowed only when something else carries the post: a share, a check-in, an
        // image upload, or existing photo or video. A check-in with blank text passes this check.
        // The length limit applies to every kind of post.
        if (!post.isShare() && !post.isCheckIn && upload == null && !post.hasPhoto && !post.hasVideo && isPostTooShort()) {
            AlertUtil.show(R.string.post_empty_title, R.string.post_empty_body);
            return;
        } else if (isPostTooLong()) {
            AlertUtil.show(R.string.post_long_title, R.string.post_long_body);
            return;
        }

        // Set before the network call so repeated Post taps return at the first line.
        isPosting = true;
        showLoading();

        // The trimmed text is what gets sent. For shares, empty text becomes null so the repost
        // has no message.
        post.message = inputText.getText().toString().trim();
        if (post.isShare() && post.message.isEmpty()) {
            post.message = null;
        }

        // add last teams/users to profile
        Profile profile = AppSettings.getInstance().currentUser;
        profile.addToRecentlyUsedTeams(post.teams);
        profile.addToRecentlyTaggedUsers(post.userTags);

        // submit the post
        if (post.hasVideo) {
            // A video post carries its uploaded link inside the message text, after a newline.
            post.message += "\n" + post.sourceLink;
        }
        if (isEditing) {
            WebService.editPost(post, upload, new FCJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                    // The payload is null when the response does not report success. The screen
                    // still closes either way.
                    JSONObject payload = WebService.ifSuccessReturnPayload(responseJson);
                    if (post.isShare()) {
                        // Marks the original feed item as shared by this user.
                        post.originalPostBeingShared.hasShared = true;
                    }
                    if (payload != null) {
                        NewsFeedPost newPost = new NewsFeedPost();
                        newPost.fromJSON(payload);

                        if (upload != null)  {
                            // Removes the finished upload from the profile's pending list. This
                            // also lifts the camera click's block on pending uploads.
                            AppSettings.getInstance().currentUser.removePendingUpload(upload);
                        }
                        Analytics.postSubmitted();

                        // A 206 status goes to handleCrossPostError along with the parsed post.
                        if (statusCode == 206) {
                            SocialManager.getInstance().handleCrossPostError(newPost);
                        }
                    }
                    // Tells the news feed to reload, because edits return null to the listener
                    // instead of a new post object.
                    NewsFeedFragment.needRefreshAfterEdited = true;
                    dismissFragment(null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Reads err_code from the status object of the error body, when there is one.
                    String errCode = null;
                    if(errorResponse != null){
                        JSONObject statusObj = errorResponse.optJSONObject("status");
                        errCode = (statusObj != null) ? statusObj.optString("err_code") : null;
                    }


                    // A 401 or 403 with BLOCKED_USER shows the blocked alert. Any other 401 or 403
                    // shows the social cross-post failure message.
                    if ((statusCode == 401 || statusCode == 403)) {
                        if("BLOCKED_USER".equals(errCode)){
                            AlertUtil.showBlocked();
                        }else{
                            AlertUtil.show("Post Failed", "Failed to post to Facebook and/or Twitter");
                        }
                    } else if (post.isShare() && statusCode == 404) {
                        AlertUtil.show("Post Deleted", "The post you tried to share no longer exists.");
                    } else {
                        AlertUtil.show("Post Failed", "Your post failed to go through.");
                    }
                    dismissFragment(null);
                }
            });
        } else {
            WebService.post(post, upload, new FCJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                    JSONObject payload = WebService.ifSuccessReturnPayload(responseJson);
                    if (post.isShare()) {
                        post.originalPostBeingShared.hasShared = true;
                    }
                    if (payload != null) {
                        NewsFeedPost newPost = new NewsFeedPost();
                        newPost.fromJSON(payload);

                        if (upload != null)  {
                            AppSettings.getInstance().currentUser.removePendingUpload(upload);
                        }
                        Analytics.postSubmitted();
                        // Closes the screen before any cross-post error is handled, so that
                        // handling happens after the compose view is gone.
                        dismissFragment(newPost);

                        if (statusCode == 206) {
                            SocialManager.getInstance().handleCrossPostError(newPost);
                        }
                    } else {
                        dismissFragment(null);
                    }

                    // The Facebook share runs after the server post. A photo uses the upload's
                    // bitmap and a video uses its uploaded link. Results are only logged.
                    if (post.useFacebook) {
                        Bitmap bitmap = null;
                        if (post.hasPhoto) {
                            if(upload != null){
                                bitmap = upload.imageBitmap;
                            }
                        }
                        String videoUrl = null;
                        if (post.hasVideo) {
                            videoUrl = post.sourceLink;
                        }
                        // Uses the live field text, which is untrimmed and does not include the
                        // appended video link.
                        String facebookMessage = inputText.getText().toString();
                        SocialManager.getInstance().shareMediaPhotoOnFacebook(facebookMessage, bitmap, videoUrl, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                DebugUtil.log("share success: " + result.getPostId());
                            }

                            @Override
                            public void onCancel() {
                                DebugUtil.log("share cancel");
                            }

                            @Override
                            public void onError(FacebookException error) {
                                DebugUtil.log("share error: " + error.toString());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    String errCode = null;
                    if(errorResponse != null){
                     JSONObject statusObj = errorResponse.optJSONObject("status");
                     errCode = (statusObj != null) ? statusObj.optString("err_code") : null;
                    }


                    if ((statusCode == 401 || statusCode == 403)) {
                        if("BLOCKED_USER".equals(errCode)){
                            AlertUtil.showBlocked();
                        }else{
                            AlertUtil.show("Post Failed", "Failed to post to Facebook and/or Twitter");
                        }

                    } else if (post.isShare() && statusCode == 404) {
                        AlertUtil.show("Post Deleted", "The post you tried to share no longer exists.");
                    } else {
                        AlertUtil.show("Post Failed", "Your post failed to go through.");
                    }
                    dismissFragment(null);
                }
            });
        }
    }

    /**
     * The listener receives the created post, or null for edits, failures and empty payloads. The
     * pop tag matches the "compose" tag used when showing.
     */
    private void dismissFragment(NewsFeedPost newPost) {
        if (listener != null)  {
            listener.onPost(newPost);
        }
        MainActivity.getInstance().pop("compose");
    }

//------------------------------------------------------------------------------------------------
// actions

    @Override
    public void onClick(View v) {
        // Only one media item is allowed. The menu is refused while the profile has pending
        // uploads, while a video is attached, or while an edited post still shows its media.
        if (v.getId() == R.id.camera) {
            Analytics.mediaPressed();
            if (!AppSettings.getInstance().currentUser.hasPendingUploads() && !post.hasVideo && !(isEditing && uploadLayout.getVisibility() ==View.VISIBLE)) {
                showPhotoMenu();
            } else {
                AlertUtil.show(R.string.one_picture_title, R.string.one_picture_body);
            }
        } else if (v.getId() == R.id.facebook) {
            toggleFacebookSharing();
        } else if (v.getId() == R.id.twitter) {
            toggleTwitterSharing();
        } else if (v.getId() == R.id.remove_upload) {
            clearUpload();
        } else if (v == tagButton) {
            // The tag and people screens keep the keyboard up across the pause. The check-in
            // screen does not set this flag, so the keyboard is hidden.
            dontHideKeyboard = true;
            // Passes the live draft, so the chosen tags show up here on the next onResume.
            AddTagsFragment.show(this.post);
        } else if (v == peopleButton) {
            dontHideKeyboard = true;
            AddPeopleFragment.show(this.post);
        } else if (v == checkinButton) {
            CheckinFragment.show(this.post);
        }
    }

//------------------------------------------------------------------------------------------------
// on activity result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO_RESULT:
                // Camera results are read from the saved output path, not from the intent. A
                // canceled capture does nothing.
                if (resultCode == Activity.RESULT_OK && currentCameraMediaUri != null) {
                    processImage(Uri.parse(currentCameraMediaUri));
                }
                break;

            case CHOOSE_PHOTO_RESULT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Log.i("CHOOSE_PHOTO_RESULT", "onActivityResult: " + uri);

                    // The MIME type comes from the content resolver. A type containing "image"
                    // goes to processImage. Any other non-null type is treated as a video file
                    // path. A null type is ignored.
                    String mimeType = getActivity().getContentResolver().getType(uri);
                    if(mimeType != null){
                        if(mimeType.contains("image")){
                            processImage(uri);
                        }else {
                            String filePath = FileUtils.getPath(getActivity().getApplicationContext(),uri);
                            dealWithVideoFiles(filePath);
                        }
                    }
                }
                break;

            case TAKE_VIDEO_RESULT:
                if (resultCode == Activity.RESULT_OK && currentCameraMediaUri != null) {
                    dealWithVideoFiles(currentCameraMediaUri);
                }
                break;

            // Twitter login result
            case 2006:
                onTwitterResult(resultCode, data);
                break;

            default:
                // Any request code not matched above is forwarded to SocialManager.
                SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 1000 enables Twitter sharing. 10001 shows the message extra from the login activity. 10002
     * does nothing. Any other code shows a generic network error.
     */
    private void onTwitterResult(int resultCode, Intent data) {
        if(resultCode == 1000) {
            onTwitterConnected();
        } else if(resultCode == 10001) {
            String message = data.getStringExtra("message");
            onTwitterConnectingFailed(message);
        } else if(resultCode == 10002) {
            onTwitterConnectingCanceled();
        } else {
            onTwitterConnectingFailed("Network error.");
        }
    }

    private void onTwitterConnected() {
        post.useTwitter = true;
        renderTwitterButton();
    }

    private void onTwitterConnectingCanceled() {
    }

    private void onTwitterConnectingFailed(String message) {
        AlertUtil.show("Error", message);
    }

    /**
     * Marks the post as a video at once, then chains a signature request into
     * processVideoAndUpload. That stream emits UploadInfo updates, which are delivered on the main
     * thread. The subscription is added to the container so destroying the view stops it.
     */
    private void dealWithVideoFiles(final String fileUri){
        post.hasVideo = true;
        post.hasPhoto = false;
        showProgressDialog("Preparing before upload.");
        Analytics.mediaAdded("video");
       Subscription subscription = WebService.requestCloudinarySignature("video").flatMap(new Func1<CloudinarySignature, Observable<UploadInfo>>() {
            @Override
            public Observable<UploadInfo> call(CloudinarySignature signature) {

                return MainApplication.getAppComponent().uploadService().processVideoAndUpload(Uri.parse(fileUri), signature);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<UploadInfo>() {
            @Override
            public void onCompleted() {
                hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                DebugUtil.logError(e);
                // A pipeline error resets both media flags and the preview before the alert is
                // shown.
                clearUpload();
                AlertUtil.show("Error", e.getMessage());
            }

            @Override
            public void onNext(UploadInfo uploadInfo) {
                handleUploadInfo(uploadInfo);
            }
        });
        compositeSubscription.add(subscription);

    }

    /**
     * UPLOADING turns the progress fraction into a percentage, and the int cast truncates: 0.427
     * becomes "Uploading video: 42%". COMPLETED stores the link and thumbnail and redraws the
     * preview, while onCompleted closes the dialog. FAILED closes it here.
     */
    private void handleUploadInfo(UploadInfo uploadInfo){
        switch (uploadInfo.status){
            case UPLOADING:
                showProgressDialog(String.format("Uploading video: %d%%",(int)(uploadInfo.progress*100)));
                break;
            case COMPLETED:
                post.hasVideo = true;
                post.sourceLink = uploadInfo.url;
                post.videoThumbnailUrl = uploadInfo.thumbnailUrl;
                renderMediaStatus();
                break;
            case FAILED:
                hideProgressDialog();
                clearUpload();
                AlertUtil.show("Error", uploadInfo.message);
                break;
        }
    }

    /**
     * The dialog cannot be canceled by the user. Later calls only change its message, which is how
     * the percentage updates appear.
     */
    private void showProgressDialog(String message){
        if(videoProgressDialog == null){
            videoProgressDialog = new ProgressDialog(getActivity());
            videoProgressDialog.setCancelable(false);
        }
        videoProgressDialog.setMessage(message);
        videoProgressDialog.show();
    }

    /**
     * Safe to call repeatedly. It does nothing if no dialog was made or the dialog is already
     * hidden.
     */
    private void hideProgressDialog(){
        if(videoProgressDialog != null && videoProgressDialog.isShowing()){
            videoProgressDialog.dismiss();
        }
    }

    /**
     * Sets the media flags first, then replaces any earlier upload with a new one. The extension
     * comes from the file path, and the MIME type from the extension, so ".../IMG.gif" gives "gif"
     * and the gif analytics event. The listener is added before upload() starts, and the preview
     * area is shown right away, with the bitmap filled in later.
     */
    private void processImage(Uri imageUri) {
        post.hasVideo = false;
        post.hasPhoto = true;
        DebugUtil.log("processImage: " + imageUri);
        videoIndicator.setVisibility(View.GONE);

        // A null URI still leaves hasPhoto cleared, because clearUpload resets both flags.
        if (imageUri == null) {
            clearUpload();
            return;
        }

        // clear any old upload
        if (upload != null) {
            clearUpload();
        }

        // Uses post.id, which is the server id when editing and whatever the blank draft holds
        // otherwise.
        upload = new Upload(post.id);
        upload.type = Upload.Type.POST;
        upload.imageUri = imageUri;

        String path = FileUtils.getPath(getActivity().getApplicationContext(), imageUri);
        upload.extension = MimeTypeMap.getFileExtensionFromUrl(path);
        upload.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(upload.extension);
        if ("gif".equalsIgnoreCase(upload.extension)) {
            Analytics.mediaAdded("gif");
        } else {
            Analytics.mediaAdded("image");
        }

        upload.addListener(this);
        upload.upload();
        cameraButton.setSelected(true);
        uploadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the upload and drops the reference, so any of its later state events are ignored. It
     * also clears both media flags, which removes existing media from an edited post as well.
     */
    private void clearUpload() {
        if (upload != null) {
            upload.cancelUpload();
            upload = null;
        }

        post.hasPhoto = false;
        post.hasVideo = false;

        uploadLayout.setVisibility(View.GONE);
        imageView.setImageBitmap(null);

        cameraButton.setSelected(false);
    }

    /**
     * Moves the remove button across in proportion to the bitmap's aspect ratio. A 300×200 bitmap
     * gives 1.5 × 150 − 19 = 206 dp, converted to pixels for the left margin. It has no effect
     * without a local bitmap, for example in edit mode.
     */
    private void positionRemoveButton() {
        if (upload != null && upload.imageBitmap != null) {
            uploadRemoveButton.setVisibility(View.VISIBLE);
            float widthPerc = (float)upload.imageBitmap.getWidth() / (float)upload.imageBitmap.getHeight();
            int targetWidth = ScreenUtil.dotsToPixels((int)((widthPerc * 150) - 19));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)uploadRemoveButton.getLayoutParams();
            params.leftMargin = targetWidth;
        }
    }

//------------------------------------------------------------------------------------------------
// upload listener

    @Override
    public void onUploadStateUpdated(Upload upload) {
        if (this.upload == null) { // has been cleared, this was a canceled/replaced old event
            return;
        }

        // The bitmap is shown once the upload reaches REGISTERING.
        if (this.upload.state == Upload.State.REGISTERING) {
            imageView.setImageBitmap(this.upload.imageBitmap);
            positionRemoveButton();
        }

        // A failed upload hides the preview and resets the media flags without showing an alert.
        if (this.upload.state == Upload.State.FAILED) {
            DebugUtil.log("UPLOAD STATE FAILED!");
            clearUpload();
        }

    }

    @Override
    public void onUploadProgress(Upload upload, float progress) {
    }

//------------------------------------------------------------------------------------------------
// navigation bar

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // The title reads "Repost" only for shares, and null otherwise. The "Post" right button
        // runs submitPost and reports the click as handled.
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                if (post.isShare()) {
                    return "Repost";
                }
                return null;
            }

            @Override
            public String getRightButtonText() {
                return "Post";
            }

            @Override
            public boolean handleRightClick() {
                submitPost();
                return true;
            }
        };
    }

//------------------------------------------------------------------------------------------------
//  text changed

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shows the raw length, spaces included. The counter turns pink once it passes 500, so 500
     * stays grey and 501 turns pink.
     */
    @Override
    public void afterTextChanged(Editable s) {
        characterCount.setText(String.valueOf(s.length()));
        if (s.length() > MAX_CHARACTERS) {
            characterCount.setTextColor(getResources().getColor(R.color.pink));
        } else {
            characterCount.setTextColor(getResources().getColor(R.color.grey_15));
        }
    }

    /**
     * Called once when the screen closes. It gets the new post for a successful new post, and null
     * for edits, empty payloads and failures.
     */
    public interface OnPostListener {
        void onPost(NewsFeedPost newPost);
    }

//------------------------------------------------------------------------------------------------
// get file path for media

    private Uri getOutputMediaFileUri(String fileExtension){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DebugUtil.log(getActivity().getApplicationContext().getPackageName() + ".provider");
            try {
                return FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        getOutputMediaFile(fileExtension));
            } catch (Exception e) {
                DebugUtil.logError(e);
                return null;
            }

        }
        return Uri.fromFile(getOutputMediaFile(fileExtension));
    }

    private File getOutputMediaFile(String fileExtension) {
        // Uses the app's own external files directory and creates it if needed. It returns null if
        // the directory cannot be made.
        File mediaStorageDir = getActivity().getExternalFilesDir(null);
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                DebugUtil.log("failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = TIME_FORMATTER.format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "MEDIA_" + timeStamp + fileExtension);
        // Stored with a "file:" prefix so that Uri.parse in onActivityResult yields a file URI,
        // even when the camera was given a content URI.
        currentCameraMediaUri = "file:" + mediaFile.getAbsolutePath();
        return mediaFile;
    }

//------------------------------------------------------------------------------------------------
// permissions

    private boolean hasGalleryPermission() {
        return checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                INTENT_REQUEST_CODE_GALLERY_PERMISSION);
    }
    private boolean hasCameraImagePermission() {
        return checkPermission(Manifest.permission.CAMERA,
                        INTENT_REQUEST_CODE_CAMERA_IMAGE_PERMISSION);
    }


    private boolean hasCameraVideoPermission() {
        return checkPermission(Manifest.permission.CAMERA,
                INTENT_REQUEST_CODE_CAMERA_VIDEO_PERMISSION);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks for it and
     * returns false, so the caller skips the action until onRequestPermissionsResult answers with
     * the same request code.
     */
    private boolean checkPermission(String permission, int requestCode) {
        int granted = ContextCompat.checkSelfPermission(getActivity(), permission);
        if ((granted == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }

        requestPermissions(new String[]{permission}, requestCode);

        return false;
    }

    /**
     * Retries the matching action only when the first result is a grant. A denial or an empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,@NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case INTENT_REQUEST_CODE_CAMERA_IMAGE_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    takePhoto();
                }
                break;
            case INTENT_REQUEST_CODE_CAMERA_VIDEO_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    takeVideo();
                }
                break;
            case INTENT_REQUEST_CODE_GALLERY_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    choosePhoto();
                }
                break;
            default:
                break;
        }
    }
}
