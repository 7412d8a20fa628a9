/*
 * Shows a preview of a score-report item and shares its text and animated-image link as a user
 * post, optionally cross-posted to Facebook and Twitter. show() packs the score, title, body and
 * image URLs into the fragment arguments, and onCreateView builds the preview from them through
 * getInfo. Tapping share starts a fixed chain: share builds the post, checkFacebook settles the
 * Facebook flag (logging in first if needed), checkTwitter settles the Twitter flag (possibly
 * through a login activity whose result returns via onActivityResult), and submitPost sends it.
 * sharePost is the state each step fills in, so the steps must run in that order. Each server
 * outcome ends by popping the fragment, either after a confirmation or after an alert.
 */
package com.pellevik.android.scorereport;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.social.TwitterLoginActivity;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.ScoreHistoryInfo;
import com.pellevik.android.webservice.UserPost;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ShareBumpFragment extends Fragment implements NavigationBarInfo.Provider, View.OnClickListener {

    /**
     * Filled in by the share chain and used only inside it; the toggles decide which networks the
     * chain tries.
     */
    private ScoreReportItem scoreReportItem;
    /**
     * A new post is created on each share tap and then filled in across asynchronous login
     * callbacks.
     */
    private UserPost sharePost;
    private ToggleButton facebookButton;
    private ToggleButton twitterButton;

    /**
     * The argument keys must match the ones read in getInfo and share. The back-stack tag is the
     * same one that goBack pops.
     */
    public static void show(int score, String title, String body, String stillImage, String animatedImage) {
        Fragment fragment = new ShareBumpFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("score", score);
        bundle.putString("title", title);
        bundle.putString("body", body);
        bundle.putString("still_image", stillImage);
        bundle.putString("animated_image", animatedImage);
        fragment.setArguments(bundle);

        MainActivity.getInstance().showFragment(fragment, true, "score-report-share", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.score_report_share, container, false);

        // Only the form shows at first; the loading and confirmation views are switched on later
        // by share and submitPost.
        root.findViewById(R.id.loading).setVisibility(View.GONE);
        root.findViewById(R.id.confirmation).setVisibility(View.GONE);
        root.findViewById(R.id.close_button).setOnClickListener(this);

        scoreReportItem = (ScoreReportItem) root.findViewById(R.id.item);
        scoreReportItem.setInfo(getInfo(), 0);
        scoreReportItem.expand(false);

        facebookButton = (ToggleButton) root.findViewById(R.id.score_report_facebook);
        // Both networks start checked, so by default share tries to cross-post to both.
        facebookButton.setChecked(true);
        twitterButton = (ToggleButton) root.findViewById(R.id.score_report_twitter);
        twitterButton.setChecked(true);
        root.findViewById(R.id.share_button).setOnClickListener(this);

        return root;
    }

    private ScoreHistoryInfo getInfo() {
        ScoreHistoryInfo info = new ScoreHistoryInfo();
        info.score = getArguments().getInt("score");
        info.scoreTitle = getArguments().getString("title");
        info.scoreBody = getArguments().getString("body");
        info.stillImageUrl = getArguments().getString("still_image");
        info.animatedImageUrl = getArguments().getString("animated_image");

        return info;
    }

    private void share() {
        // Hiding the form while the request runs keeps the share button from being tapped again.
        getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.form).setVisibility(View.GONE);

        sharePost = new UserPost();
        // The message is the body, a space, then the animated-image URL. A missing argument is
        // concatenated as the text "null".
        sharePost.message = getArguments().getString("body") + " " + getArguments().getString("animated_image");
        checkFacebook();
    }

    private void checkFacebook() {
        if (facebookButton.isChecked()) {
            SocialManager manager = SocialManager.getInstance();
            if (!manager.connectedToFacebook()) {
                // Whatever the login result is, it becomes both the post flag and the toggle
                // state, and the chain always goes on to Twitter.
                manager.connectToFacebook(this, new SocialManager.OnFacebookLoginListener() {
                    @Override
                    public void onFacebookLogin(boolean success) {
                        sharePost.useFacebook = success;
                        facebookButton.setChecked(success);
                        checkTwitter();
                    }
                });
            } else {
                // Already connected, so no login is needed.
                sharePost.useFacebook = true;
                checkTwitter();
            }
        } else {
            checkTwitter();
        }
    }

    private void checkTwitter() {
        if (twitterButton.isChecked()) {
            if (AppSettings.getInstance().currentUser.hasTwitterAuth) {
                onTwitterConnected();
            } else {
                Intent intent = new Intent(getActivity(), TwitterLoginActivity.class);
                // Request code 2006 is matched in onActivityResult, which passes the result on to
                // onTwitterResult.
                startActivityForResult(intent, 2006);
            }
        } else {
            submitPost();
        }
    }

    /**
     * Result 1000 counts as connected, 10001 as a failure carrying a "message" extra, and 10002 as
     * a cancel. Any other code, for example 0, goes down the failure path with a generic message.
     */
    private void onTwitterResult(int resultCode, Intent data) {
        if (resultCode == 1000) {
            onTwitterConnected();
        } else if (resultCode == 10001) {
            onTwitterConnectingFailed(data.getStringExtra("message"));
        } else if (resultCode == 10002) {
            onTwitterConnectingCanceled();
        } else {
            onTwitterConnectingFailed("Network error.");
        }
    }

    private void onTwitterConnected() {
        sharePost.useTwitter = true;
        submitPost();
    }

    private void onTwitterConnectingCanceled() {
    }

    private void onTwitterConnectingFailed(String message) {
        // Clearing the flag and the toggle lets the post still go out, only without Twitter.
        sharePost.useTwitter = false;
        twitterButton.setChecked(false);
        submitPost();
    }

    private void submitPost() {
        WebService.post(sharePost, null, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A null payload means the server reported no success, even though the HTTP call
                // succeeded.
                JSONObject payload = WebService.ifSuccessReturnPayload(response);
                if (payload != null) {
                    Analytics.scoreReportLevelShared(sharePost.useTwitter, sharePost.useFacebook);
                    // The view can be gone if the fragment was torn down while the request ran.
                    // The analytics event above is recorded either way.
                    if (getView() != null) {
                        getView().findViewById(R.id.loading).setVisibility(View.GONE);
                        getView().findViewById(R.id.confirmation).setVisibility(View.VISIBLE);
                        // The confirmation stays up for 2500 ms before the fragment pops itself.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goBack();
                            }
                        }, 2500);
                    }
                    // Status 206 means the post was made but partly failed. The payload is parsed
                    // into a NewsFeedPost and passed to SocialManager to handle the cross-post
                    // error.
                    if (statusCode == 206) {
                        NewsFeedPost partialPost = new NewsFeedPost();
                        partialPost.fromJSON(payload);
                        SocialManager.getInstance().handleCrossPostError(partialPost);
                    }
                } else {
                    AlertUtil.show("Post Failed", "Your post failed to go through.");
                    goBack();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The error body and its "status" object may be missing, and then errorCode stays
                // null.
                JSONObject status = (errorResponse != null) ? errorResponse.optJSONObject("status") : null;
                String errorCode = (status != null) ? status.optString("err_code") : null;
                // For 401 or 403, a BLOCKED_USER code shows the blocked alert and any other code
                // blames the cross-post. Every other status gets the generic alert, and every
                // failure pops the fragment.
                if (statusCode == 401 || statusCode == 403) {
                    if ("BLOCKED_USER".equals(errorCode)) {
                        AlertUtil.showBlocked();
                    } else {
                        AlertUtil.show("Post Failed", "Failed to post to Facebook and/or Twitter");
                    }
                } else {
                    AlertUtil.show("Post Failed", "Your post failed to go through.");
                }
                goBack();
            }
        });
    }

    private void goBack() {
        MainActivity.getInstance().pop("score-report-share");
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // This screen hides the navigation bar.
        return new NavigationBarInfo() {
            @Override
            public boolean showNavigationBar() {
                return false;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2006) {
            onTwitterResult(resultCode, data);
        } else {
            // Other request codes, such as the Facebook login started in checkFacebook, go to
            // SocialManager.
            SocialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_button) {
            goBack();
        } else if (view.getId() == R.id.share_button) {
            share();
        }
    }
}
