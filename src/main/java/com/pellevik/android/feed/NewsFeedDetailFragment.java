/*
 * Shows one news feed post with its comments and lets the user add a comment on the post, a reply
 * to a comment, or a reply to a reply. A static show method builds the fragment with a post to
 * render at once, a server id to fetch, or both. onViewCreated wires the views and draws any post
 * it already has. It then either fetches the post now or, if a POST upload for that id is still
 * running, waits for that upload's completion callback before fetching. The reply target fields
 * are set by the ReplyClickListener handed to PostView and decide which web call the post button
 * makes.
 */
package com.pellevik.android.feed;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.AnimationUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.feed.cells.PostView;
import com.pellevik.android.live.LiveArchivePost;
import com.pellevik.android.live.LiveArchivePreviewActivity;
import com.pellevik.android.live.LiveStreamingPost;
import com.pellevik.android.live.LiveSubscriberActivity;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedComment;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.NewsFeedPostPhotoType;
import com.pellevik.android.webservice.NewsFeedReply;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.Upload;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Screen for displaying an individual news feed post, its attachments, and comments.
 */
public class NewsFeedDetailFragment extends BaseFragment implements NavigationBarInfo.Provider, View.OnClickListener, TextWatcher,
        PostView.PostViewListener, Upload.UploadListener
{
    /**
     * Handed to PostView through setReplyListener; the fragment's implementation stores the
     * comment and the optional reply as the new reply target.
     */
    public interface ReplyClickListener {
        void onReplyClicked(NewsFeedComment comment, NewsFeedReply reply);
    }

    private PostView postView;
    private NewsFeedPost post;
    /**
     * Server id that loadPost fetches and that is matched against the current user's pending POST
     * uploads; checkPendingUploads needs it non-null when uploads exist.
     */
    private String postIdToLoad;

    /**
     * When true, refreshView makes post.feedComment the reply target; it is cleared as soon as the
     * user picks a reply target by hand.
     */
    private boolean openToReply;
    /**
     * One-shot flag used in onResume to open the keyboard on the comment field.
     */
    private boolean focusOnComment;
    /**
     * True from onViewCreated until onDestroyView; the loadPost callbacks return early when it is
     * false.
     */
    private boolean isPageAlive;
    private View loadingView;
    private Button postButton;
    private EditText commentText;

    /**
     * Reply target: both null means a comment on the post, a comment alone means a reply to that
     * comment, and both set means a reply to that reply.
     */
    private NewsFeedComment replyToComment;
    private NewsFeedReply replyToReply;
    private ReplyClickListener listener;

    public static void show(NewsFeedPost post) {
        NewsFeedDetailFragment.show(post, false);
    }

    /**
     * Same as show(post, true), but openToReply is also set so the first refreshView targets
     * post.feedComment with the reply hint.
     */
    public static void showWithReply(NewsFeedPost post) {
        NewsFeedDetailFragment fragment = new NewsFeedDetailFragment();
        fragment.setPost(post);
        fragment.postIdToLoad = post.serverId;
        fragment.openToReply = true;
        fragment.focusOnComment = true;
        MainActivity.getInstance().showFragment(fragment, true, "post-detail", true);
    }

    public static void show(NewsFeedPost post, boolean focusOnComment) {
        NewsFeedDetailFragment fragment = new NewsFeedDetailFragment();
        fragment.setPost(post);                     // show immediately using sent post
        fragment.postIdToLoad = post.serverId;      // reload post in background to get latest update
        fragment.focusOnComment = focusOnComment;
        MainActivity.getInstance().showFragment(fragment, true, "post-detail", true);
    }

    /**
     * No post is available to draw, so onViewCreated shows the loading view until loadPost
     * answers.
     */
    public static void show(String postId) {
        NewsFeedDetailFragment fragment = new NewsFeedDetailFragment();
        fragment.setPostToLoad(postId);
        MainActivity.getInstance().showFragment(fragment, true, "post-detail", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's current children are cleared first; the inflated view is returned
        // unattached because attachToRoot is false.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.feed_news_detail, container, false);
        return view;
    }

    /**
     * Show "comment" or "reply" hint depending on if this is a reply.
     */
    private void setHint() {
        if (replyToComment == null && replyToReply == null) {
            commentText.setHint(getResources().getString(R.string.comment_hint));
        } else {
            commentText.setHint(getResources().getString(R.string.reply_hint));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        isPageAlive = true;
        loadingView = view.findViewById(R.id.loading);

        // The reply target is reset every time the view is rebuilt.
        replyToComment = null;
        replyToReply = null;
        listener = new ReplyClickListener() {
            @Override
            public void onReplyClicked(NewsFeedComment comment, NewsFeedReply reply) {
                NewsFeedDetailFragment.this.replyToComment = null;
                NewsFeedDetailFragment.this.replyToReply = null;
                // openToReply is cleared so that any later refreshView takes its else branch and
                // drops both targets back to null.
                NewsFeedDetailFragment.this.openToReply = false;
                NewsFeedDetailFragment.this.replyToComment = comment;
                NewsFeedDetailFragment.this.replyToReply = reply;
                NewsFeedDetailFragment.this.setHint();
                // The keyboard is opened against the fragment's root view, which this listener
                // captured.
                MainActivity.getInstance().showKeyboard(view);
            }
        };

        postView = (PostView) view.findViewById(R.id.post);
        postView.setListener(this);
        postView.setShowDetail(true);
        postView.getTitleView().setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Only live posts open the stream or the archived video
                if( post != null && post.photoType == NewsFeedPostPhotoType.LIVE) {
                    Intent intent;
                    // A duration of zero or less opens LiveSubscriberActivity with a
                    // LiveStreamingPost; a positive duration opens LiveArchivePreviewActivity with
                    // a LiveArchivePost built from the archive URL and counters.
                    if( post.liveStreamingDurationInSec <= 0) {
                        LiveStreamingPost aLivePost = new LiveStreamingPost(post.serverId,
                                post.posterName, post.posterId, post.posterImageUrl, post.posterScore,
                                post.message, post.liveStreamingLikesCount, post.liveStreamingDislikesCount,
                                post.liveStreamingSessionId, post.publicUrl);
                        intent = LiveSubscriberActivity.actionView(getActivity(), aLivePost);
                    } else {
                        LiveArchivePost aArchivePost = new LiveArchivePost(post.serverId,
                                post.message,
                                post.liveArchiveUrl,
                                post.publicUrl,
                                post.liveSubscriberCount,
                                post.liveStreamingDurationInSec,
                                post.liveStreamingLikesCount,
                                post.liveStreamingDislikesCount);
                        intent = LiveArchivePreviewActivity.actionView(getActivity(), aArchivePost);
                    }
                    startActivity(intent);
                }
            }
        });

        commentText = (EditText) view.findViewById(R.id.comment);
        commentText.addTextChangedListener(this);

        postButton = (Button) view.findViewById(R.id.post_button);
        postButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees a text of 1 to 1999 characters.
        postButton.setEnabled(false);

        // A post passed to show is drawn at once; otherwise the loading indicator stays up until
        // loadPost returns.
        if (post != null) {
            refreshView();
        } else {
            showFeedLoading();
        }

        // If a POST upload for this post id is pending, loading waits for its completion callback.
        // An upload already FAILED or COMPLETED gets no listener, so the load is started here.
        if (!checkPendingUploads()) {
            loadPost();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isPageAlive = false;
        stopCheckingPendingUploads();
    }

    public void setPost(NewsFeedPost post) {
        this.post = post;
    }

    /**
     * post is cleared so that onViewCreated shows the loading view instead of an old post.
     */
    public void setPostToLoad(String postId) {
        this.post = null;
        this.postIdToLoad = postId;
    }

    private void showFeedLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideFeedLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Fetches postIdToLoad from the server. On success it replaces post only when the status is
     * 200 and a payload is present. On failure it shows an alert and pops "post-detail" when
     * MainActivity is in the foreground.
     */
    private void loadPost() {
        WebService.getSinglePostById(postIdToLoad, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The loading view is hidden before the liveness check, so this runs even after
                // onDestroyView.
                hideFeedLoading();
                if (!isPageAlive) return;

                JSONObject payload = WebService.ifSuccessReturnPayload(response);
                // On a non-200 status or a missing payload, the current post is kept.
                if (statusCode == 200 && payload != null) {
                    // A new NewsFeedPost replaces the one passed to show, so any local edits to
                    // the old object are dropped.
                    post = new NewsFeedPost();
                    post.fromJSON(payload);
                }

                refreshView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                DebugUtil.logError(throwable);
                hideFeedLoading();
                if (!isPageAlive) return;

                if(statusCode == 404) {
                    AlertUtil.show("Post Deleted", "This post no longer exists!");
                } else {
                    AlertUtil.show("Error Loading Post", "There was an error trying to load this post.");
                }
                // The back stack is popped only when the activity is in the foreground.
                if (MainActivity.isForeground()) {
                    MainActivity.getInstance().pop("post-detail");
                }
            }
        });
    }

    @Override
    public void onResume() {
        if (focusOnComment) {
            MainActivity.getInstance().showKeyboard(commentText);
            // Cleared so that later resumes do not open the keyboard again.
            focusOnComment = false;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        MainActivity.getInstance().hideKeyboard();
        super.onPause();
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return "Post";
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.post_button) {
            // Determine if the user wanted to reply or comment
            if (replyToComment != null && replyToReply != null) {
                NewsFeedDetailFragment.this.postReplyToReply(replyToComment, replyToReply);
            } else if (replyToReply == null && replyToComment != null) {
                NewsFeedDetailFragment.this.postReplyToComment(replyToComment);
            } else {
                NewsFeedDetailFragment.this.postComment();
            }
        }
    }

    /**
     * Redraws the current post object without calling loadPost, and returns early when the
     * fragment is detached or no post exists yet. Because the post methods call it on success, a
     * manually chosen reply target reverts to comment mode afterwards, unless openToReply is still
     * set.
     */
    public void refreshView() {
        if (!isAdded() || post == null) return;

        hideFeedLoading();

        if (openToReply) {
            // Only replyToComment is set here; replyToReply keeps whatever value it had.
            replyToComment = post.feedComment;
            commentText.setHint(getResources().getString(R.string.reply_hint));
        } else {
            replyToComment = null;
            replyToReply = null;
            commentText.setHint(getResources().getString(R.string.comment_hint));
        }

        postView.setReplyListener(listener);
        postView.setPost(post);

    }

    /**
     * The text is captured and the field cleared before the request. On success the view is
     * redrawn; on failure the text is restored unless the handler suppresses the error.
     */
    private void postReplyToComment(NewsFeedComment parentComment) {
        // Backup text so if posting fails we can at least restore it.
        final String replyText = commentText.getText().toString();
        // Clearing the text fires afterTextChanged, which disables the button for the empty field.
        commentText.setText("");
        commentText.setHint(getResources().getString(R.string.reply_hint));
        postButton.setEnabled(false);
        MainActivity.getInstance().hideKeyboard();
        
        WebService.postReplyToComment(replyText, parentComment, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                Analytics.commentSubmitted();
                refreshView();
                postButton.setEnabled(true);
            }

            @Override
            public void onFail(CoreObject object, boolean suppressErrorMessage) {
                postButton.setEnabled(true);
                if (!suppressErrorMessage) {
                    AlertUtil.show(R.string.post_error_title, R.string.post_error_message);
                    // Restoring the text fires afterTextChanged again, so the button state is
                    // recomputed from the restored length.
                    commentText.setText(replyText);
                }
            }
        });
    }

    /**
     * Posts a reply to another reply.
     */
    private void postReplyToReply(NewsFeedComment replyToComment, NewsFeedReply replyToReply) {
        // Backup text so if posting fails we can at least restore it.
        final String replyText = commentText.getText().toString();
        commentText.setText("");
        commentText.setHint(getResources().getString(R.string.reply_hint));
        postButton.setEnabled(false);
        MainActivity.getInstance().hideKeyboard();

        // Sends both the parent comment and the reply being answered.
        WebService.postReplyToReply(replyText, replyToComment, replyToReply, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                Analytics.commentSubmitted();
                refreshView();
                postButton.setEnabled(true);
            }

            @Override
            public void onFail(CoreObject object, boolean suppressErrorMessage) {
                postButton.setEnabled(true);
                if (!suppressErrorMessage) {
                    AlertUtil.show(R.string.post_error_title, R.string.post_error_message);
                    commentText.setText(replyText);
                }
            }
        });
    }

    private void postComment() {
        // Backup text so if posting fails we can at least restore it.
        final String comment = commentText.getText().toString();
        commentText.setText("");
        commentText.setHint(getResources().getString(R.string.comment_hint));
        postButton.setEnabled(false);
        MainActivity.getInstance().hideKeyboard();

        WebService.postComment(comment, post, new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {
                Analytics.commentSubmitted();
                // Unlike the two reply methods, the success work here runs only while the fragment
                // is attached.
                if (isAdded()) {
                    refreshView();
                    postButton.setEnabled(true);
                }
            }

            @Override
            public void onFail(CoreObject object, boolean suppressErrorMessage) {
                postButton.setEnabled(true);
                if (!suppressErrorMessage) {
                    AlertUtil.show(R.string.post_error_title, R.string.post_error_message);
                    commentText.setText(comment);
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = commentText.getText().toString();
        boolean enabled = true;
        // The button is enabled only for 1 to 1999 characters; for example, a 2000-character text
        // disables it.
        if (text == null || text.isEmpty() || text.length() >= 2000) {
            enabled = false;
        }
        postButton.setEnabled(enabled);
    }

    @Override
    public void onPostDelete() {
        MainActivity.getInstance().goBack();
    }

    @Override
    public void showLikeAnimation(String emojiName, boolean showUpvote, Rect targetRect) {
        // emojiName is not used; only showUpvote picks between the upvote and downvote drawables.
        int imageRid = R.drawable.upvote_animation;
        if (!showUpvote) {
            imageRid = R.drawable.downvote_animation;
        }

        // The cast requires the fragment's root view to be a RelativeLayout.
        AnimationUtil.animateOverlayImage(imageRid, (RelativeLayout) getView(), targetRect);
    }

    /**
     * Returns true when the first POST upload matching postIdToLoad is still running. postIdToLoad
     * must be non-null whenever uploads are pending.
     */
    private boolean checkPendingUploads() {
        final Profile me = AppSettings.getInstance().currentUser;
        if (!me.hasPendingUploads()) return false;

        // Only the first POST upload whose postId matches is considered; its state alone decides
        // the result.
        for (Upload upload : me.pendingUploads) {
            if (upload.type == Upload.Type.POST) {
                if (postIdToLoad.equals(upload.postId)) {
                    // For example, an upload that is still uploading gets this fragment as
                    // listener and returns true, so onViewCreated skips loadPost.
                    if (upload.state != Upload.State.FAILED && upload.state != Upload.State.COMPLETED) {
                        upload.addListener(this);
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Removes this fragment as listener from the first matching POST upload, whatever its state;
     * it is called from onDestroyView so that no upload callback reaches a destroyed view.
     */
    private void stopCheckingPendingUploads() {
        final Profile me = AppSettings.getInstance().currentUser;
        if (!me.hasPendingUploads()) return;

        for (Upload upload : AppSettings.getInstance().currentUser.pendingUploads) {
            if (upload.type == Upload.Type.POST) {
                if (postIdToLoad.equals(upload.postId)) {
                    upload.removeListener(this);
                    break;
                }

            }
        }
    }

    @Override
    public void onUploadStateUpdated(Upload upload) {
        // Only COMPLETED starts the fetch; other states, including FAILED, do nothing here.
        if (upload.state == Upload.State.COMPLETED) {
            loadPost();
        }
    }

    @Override
    public void onUploadProgress(Upload upload, float progress) {

    }

}
