/*
 * Renders one comment on a news feed post as a vertical layout: a header with the poster badge,
 * the name-and-message text, a byline and an action row, optionally followed by a divider and one
 * nested view per reply. setComment fills every child from the comment and, in reply mode,
 * rebuilds the reply views by reusing existing ones by index. In reply mode, tapping the message
 * opens a popup menu. Its copy, report and delete actions use the clipboard, a mail chooser
 * started after the post's public link loads, or the delete web service, which on success redraws
 * the same comment as deleted. setComment must run before any menu action, since the actions read
 * its comment and post.
 */
package com.pellevik.android.feed.cells;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.UserBadgeSize;
import com.pellevik.android.common.UserBadgeView;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedComment;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.NewsFeedReply;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.CalligraphyUtils;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostCommentView extends LinearLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private UserBadgeView badgeView;
	private TextView messageView;
	private TextView timeView;
	/**
	 * Action row below the message; its reply click target is replaced on every setComment call.
	 */
	private CommentActionView commentActionView;
	private View divider;
	private NewsFeedComment comment;
	/**
	 * One view per displayed reply, in the same order as comment.replies; created on the first
	 * reply-mode bind and kept aligned by updateReplyViews.
	 */
	private List<CommentReplyView> replyViews;
	/**
	 * Passed down to every reply view and called with the comment and a null reply when the reply
	 * action is tapped in reply mode; it may stay null, in which case that tap does nothing.
	 */
	private NewsFeedDetailFragment.ReplyClickListener listener;
	private NewsFeedPost post;

	public PostCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PostCommentView(Context context) {
		super(context);
		init();
	}

	/**
	 * Builds the fixed header once per instance; the ids on the badge and message must be set
	 * before the RelativeLayout rules that refer to them through getId().
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);

		RelativeLayout headerView = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams headerlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(headerView, headerlayoutParams);

		badgeView = new UserBadgeView(getContext(), UserBadgeSize.SMALL);
		badgeView.setId(R.id.badge);
		RelativeLayout.LayoutParams badgeViewLayout = new RelativeLayout.LayoutParams(ScreenUtil.dotsToPixels(37),
				ScreenUtil.dotsToPixels(35));
		badgeViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		badgeViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		headerView.addView(badgeView, badgeViewLayout);

		messageView = new TextView(getContext());
		messageView.setId(R.id.message);
		messageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		messageView.setAutoLinkMask(Linkify.WEB_URLS);
		messageView.setTextAppearance(MainActivity.getInstance(), R.style.PostCommentMessageText);
		messageView.setMinHeight(ScreenUtil.dotsToPixels(35));

		RelativeLayout.LayoutParams messageViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The message fills the width to the right of the badge and starts level with the badge's
		// top edge.
		messageViewLayout.addRule(RelativeLayout.RIGHT_OF, badgeView.getId());
		messageViewLayout.addRule(RelativeLayout.ALIGN_TOP, badgeView.getId());
		messageViewLayout.setMargins(ScreenUtil.dotsToPixels(5), 0, ScreenUtil.dotsToPixels(20), 0);
		headerView.addView(messageView, messageViewLayout);

		timeView = new TextView(getContext());
		timeView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		timeView.setTextAppearance(MainActivity.getInstance(), R.style.PostCommentTimeCodeText);
		CalligraphyUtils.applyFontToTextView(getContext(), timeView, "fonts/Forza-Book.otf");

		RelativeLayout.LayoutParams timeViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ScreenUtil.dotsToPixels(16));
		timeViewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		timeViewLayout.addRule(RelativeLayout.ALIGN_TOP, badgeView.getId());
		timeViewLayout.setMargins(ScreenUtil.dotsToPixels(5), ScreenUtil.dotsToPixels(2), 0, 0);
		headerView.addView(timeView, timeViewLayout);

		commentActionView = new CommentActionView(getContext());
		RelativeLayout.LayoutParams scaleViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dotsToPixels(35));
		// Placed below the message and pinned to the header's bottom, so the action row follows
		// however many lines the message wraps to.
		scaleViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		scaleViewLayout.addRule(RelativeLayout.BELOW, messageView.getId());
		headerView.addView(commentActionView, scaleViewLayout);
	}

	/**
	 * Adds or removes a one-dot grey line. It is appended after whatever children exist at that
	 * moment, so its position relative to reply views depends on call order.
	 */
	public void showDivider(boolean isShow)
	{
		// While the divider is shown, repeated calls with true add nothing.
		if(isShow && divider == null)
		{
			divider = new View(getContext());
			divider.setBackgroundColor(getContext().getResources().getColor(
					R.color.grey_divider));
			RelativeLayout.LayoutParams groupLogoViewLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, ScreenUtil.dotsToPixels(1));
			groupLogoViewLayout.addRule(RelativeLayout.BELOW, messageView.getId());
			groupLogoViewLayout.setMargins(0, ScreenUtil.dotsToPixels(10), 0, 0);
			addView(divider, groupLogoViewLayout);
		}
		else if (!isShow && divider != null)
		{
			// Clearing the field lets a later call with true create a fresh divider.
			removeView(divider);
			divider = null;
		}
	}

	public void setReplyListener(NewsFeedDetailFragment.ReplyClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Binds the comment and its post. showReplies selects the full mode: score on the badge, menu
	 * on tap and nested replies. Otherwise it selects a compact mode with score 0, two ellipsized
	 * lines and a reply tap that opens the post's detail screen. It can be called again on the
	 * same view, which is how a deleted comment is redrawn.
	 */
	public void setComment(final NewsFeedComment comment, final NewsFeedPost post, boolean showReplies)
	{
		this.comment = comment;
		this.post = post;

		if (showReplies)
		{
			commentActionView.setReplyClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null)
					{
						// A null reply marks a reply to the comment itself rather than to one of
						// its replies.
						listener.onReplyClicked(comment, null);
					}
				}
			});
		}
		else
		{
			commentActionView.setReplyClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NewsFeedDetailFragment.showWithReply(post);
				}
			});
		}

		commentActionView.setComment(comment);

		// Deleted comments keep their text but show it in light grey; showOptionsMenu also ignores
		// taps on them.
		if (comment.isDeleted) {
			messageView.setTextColor(getResources().getColor(R.color.light_grey));
		} else {
			messageView.setTextColor(getResources().getColor(R.color.dark_grey));
		}

		int score = 0;

		if (showReplies)
		{
			score = comment.posterScore;
		}

		badgeView.setUser(comment.posterId, score, comment.posterImageUrl);

		if (!showReplies)
		{
			messageView.setMaxLines(2);
			messageView.setEllipsize(TextUtils.TruncateAt.END);
		}
		int linkLength = comment.posterName.length() + 1; // name plus the first separating space
		// Name and message are joined by two spaces. With the name "Ann", linkLength is 4, so the
		// medium font covers "Ann " and the book font covers the second space and the message,
		// from offset 4 to the end.
		Spannable spannable = new SpannableString(comment.posterName + "  " + comment.message);
		spannable.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(
				MainActivity.getInstance().getAssets(), "fonts/Forza-Medium.otf")), 0, linkLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(
				MainActivity.getInstance().getAssets(), "fonts/Forza-Book.otf")), linkLength, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		messageView.setText(spannable);
		// The touch listener hands taps on auto-linked URLs to their spans and lets other taps
		// fall through to the click listener set below.
		messageView.setOnTouchListener(new LinkListener());
		messageView.setFocusable(false);

		timeView.setText(comment.getByLine());

		if (showReplies) {
			messageView.setOnClickListener(this);
			// The size is only a capacity hint; the list is created once per view and reused by
			// later setComment calls.
			if (replyViews == null)
			{
				replyViews = new ArrayList<>(comment.replyCount);
			}
			updateReplyViews();
		}

	}

	/**
	 * Reuses the reply view at each index, creating and appending one when the list is shorter
	 * than the replies, then trims surplus views from the end. With three existing views and two
	 * replies, the first two are rebound and the third is removed from both the list and the
	 * layout.
	 */
	private void updateReplyViews() {

		for (int i = 0; i < comment.replies.size(); i++) {
			final NewsFeedReply reply = comment.replies.get(i);

			CommentReplyView replyView = null;

			if (replyViews.size() > i) {
				replyView = replyViews.get(i);
			}

			if (replyView == null) {
				replyView = new CommentReplyView(getContext());
				// New reply views are indented 32 dots and sit 10 dots below the previous child.
				RelativeLayout.LayoutParams replyLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				replyLayoutParams.setMargins(
						ScreenUtil.dotsToPixels(32),
						ScreenUtil.dotsToPixels(10),
						0, 0);
				replyView.setReply(reply, comment, post, true);
				addView(replyView, replyLayoutParams);
				replyViews.add(replyView);
			}
			// Reused views get this too, so the divider and listener stay current after a rebind.
			replyView.showDivider(true);
			replyView.setReplyListener(listener);
			replyView.setReply(reply, comment, post, true);
		}

		while (replyViews.size() > comment.replies.size()) {
			removeView(replyViews.remove(replyViews.size() - 1));
		}
	}

	@Override
	public void onClick(View v) {
		showOptionsMenu();
	}

	/**
	 * The delete item is hidden unless the signed-in user wrote the comment or the post; copy and
	 * report stay available to every user.
	 */
	private void showOptionsMenu() {

		if (comment.isDeleted)
			return;

		PopupMenu popup = new PopupMenu(MainActivity.getInstance(), this);
		popup.getMenuInflater().inflate(R.menu.comment_options, popup.getMenu());
		popup.setOnMenuItemClickListener(this);

		String userId = AppSettings.getInstance().currentUser.user.userId;

		if (!userId.equals(comment.posterId) && !userId.equals(post.posterId)) {
			MenuItem deleteItem = popup.getMenu().findItem(R.id.delete);
			deleteItem.setVisible(false);
		}

		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {

		// Each handled item returns true so the menu treats the click as consumed; any other id
		// returns false.
		if (menuItem.getItemId() == R.id.copy) {
			ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("simple text", comment.message);
			clipboard.setPrimaryClip(clip);
			AlertUtil.show("Comment Copied", "This comment was copied successfully to your clipboard.");
			return true;
		} else if (menuItem.getItemId() == R.id.abuse) {
			reportAbuse();
			return true;
		} else if (menuItem.getItemId() == R.id.delete) {
			deleteComment();
			return true;
		}

		return false;
	}

	/**
	 * The post's public URL is loaded first and the email is built only on success. On failure
	 * an alert is shown.
	 */
	private void reportAbuse() {
		post.loadPublicUrl(new CoreObjectHandler() {
			@Override
			public void onSuccess(CoreObject object) {
				// The loaded object shadows the post field; its publicUrl becomes the link in the
				// mail body.
				NewsFeedPost post = (NewsFeedPost) object;

				// The message is HTML-escaped before it goes into the markup, and the whole body
				// is turned into styled text by Html.fromHtml before it is attached.
				String bodyMessageString = "Post: <a href=" + post.publicUrl + ">"
						+ post.publicUrl + " </a> <br/> Comment Reported "
						+ TextUtils.htmlEncode(String.valueOf(comment.message)) + "<br/> Reason for Report: <br/>";

				Intent reportAbuse = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to apps that handle mail.
				reportAbuse.setType("message/rfc822");
				reportAbuse.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"report-abuse@grandstand.example"
				});
				reportAbuse.putExtra(Intent.EXTRA_SUBJECT, "Abuse Report for Comment with ID: " + comment.serverId);
				reportAbuse.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyMessageString));
				try {
					MainActivity.getInstance().startActivity(
							Intent.createChooser(reportAbuse, "Grandstand Comment"));
				} catch (ActivityNotFoundException e) {
					DebugUtil.logError(e);
				}
			}

			@Override
			public void onFail(CoreObject coreObject, boolean hasData) {
				AlertUtil.show("Report Failed", "Unable to report comment");
			}
		});
	}

	/**
	 * Maps a touch point to a character offset in the laid-out text and fires the first
	 * ClickableSpan at that offset on release. It returns true for both press and release over a
	 * link so the view consumes them, and false otherwise, leaving plain taps to the regular click
	 * handling.
	 */
	private static class LinkListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView textView = (TextView) v;
			CharSequence text = textView.getText();
			Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
			boolean hasLink = false;
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Touch coordinates are relative to the view; removing the padding and adding the
				// scroll offset gives coordinates inside the text layout.
				x -= textView.getTotalPaddingLeft();
				y -= textView.getTotalPaddingTop();
				x += textView.getScrollX();
				y += textView.getScrollY();
				Layout layout = textView.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(textView);
					}
					hasLink = true;
				}
			}
			return hasLink;
		}
	}

	/**
	 * Deletes on the server using both the comment and post ids. On success the local comment is
	 * marked deleted and the view is redrawn in reply mode, turning the text grey and disabling
	 * its menu; on failure only an alert is shown.
	 */
	private void deleteComment() {
		WebService.deleteComment(comment.serverId, post.serverId,
				new FCJsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						comment.markDeleted();
						setComment(comment, post, true);
                    }
                    
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						AlertUtil.show("Delete Failed", "Unable to delete comment");
					}
				});
	}
}
