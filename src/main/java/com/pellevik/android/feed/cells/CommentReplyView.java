/*
 * Displays one reply to a comment as a row built in code: a small user badge, the poster's name
 * and message in one styled text, a timestamp and a ReplyActionView for voting and replying.
 * setReply binds the reply, its comment and its post, and chooses collapsed or expanded mode. Only
 * expanded mode installs the tap that opens the copy, report and delete menu. Reporting first
 * loads the post's public URL and then opens an email chooser. Deleting calls the web service and,
 * on success, marks the reply deleted and rebinds it expanded. A static touch listener sends taps
 * on links inside the message to their spans.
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
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONObject;

public class CommentReplyView extends RelativeLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
	private NewsFeedComment comment;
	private NewsFeedReply reply;
	private NewsFeedPost post;
	private UserBadgeView badgeView;
	private TextView messageView;
	private TextView timeView;
	private ReplyActionView replyActionView;
    private View divider;
	/**
	 * Fragment-level listener, read at click time, so it may be set before or after setReply.
	 */
	private NewsFeedDetailFragment.ReplyClickListener listener;

	public CommentReplyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init();
	}

	public CommentReplyView(Context context)
	{
		super(context);
		this.init();
	}

	private void init()
	{
		// The fixed ids let later siblings anchor to the badge and the message through
		// RelativeLayout rules.
		this.badgeView = new UserBadgeView(this.getContext(), UserBadgeSize.SMALL);
		this.badgeView.setId(R.id.badge);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtil.dotsToPixels(37), ScreenUtil.dotsToPixels(35));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		this.addView(this.badgeView, params);

		this.messageView = new TextView(this.getContext());
		this.messageView.setId(R.id.message);
		this.messageView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		// Web addresses in the message become clickable spans when the text is set; LinkListener
		// handles taps on them.
		this.messageView.setAutoLinkMask(Linkify.WEB_URLS);
		this.messageView.setTextAppearance(MainActivity.getInstance(), R.style.PostCommentMessageText);
		this.messageView.setMinHeight(ScreenUtil.dotsToPixels(35));

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Placed right of the badge and top-aligned with it, with a 5-dot left margin and a 20-dot
		// right margin.
		params.addRule(RelativeLayout.RIGHT_OF, this.badgeView.getId());
		params.addRule(RelativeLayout.ALIGN_TOP, this.badgeView.getId());
		params.setMargins(ScreenUtil.dotsToPixels(5), 0, ScreenUtil.dotsToPixels(20), 0);
		this.addView(this.messageView, params);

		this.timeView = new TextView(this.getContext());
		this.timeView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		this.timeView.setTextAppearance(MainActivity.getInstance(), R.style.PostCommentTimeCodeText);
		CalligraphyUtils.applyFontToTextView(this.getContext(), this.timeView, "fonts/Forza-Book.otf");

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dotsToPixels(16));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_TOP, this.badgeView.getId());
		params.setMargins(ScreenUtil.dotsToPixels(5), ScreenUtil.dotsToPixels(2), 0, 0);
		this.addView(this.timeView, params);

		this.replyActionView = new ReplyActionView(this.getContext());
		// A generated id is needed because showDivider anchors the divider below this view.
		this.replyActionView.setId(View.generateViewId());

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, this.messageView.getId());
		this.addView(this.replyActionView, params);
	}

    public void showDivider(boolean show)
    {
        // Adds at most one divider and removes it only if present, so repeated calls with the same
        // value change nothing.
        if (show && this.divider == null)
        {
            this.divider = new View(this.getContext());
            this.divider.setBackgroundColor(this.getContext().getResources().getColor(R.color.grey_divider));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dotsToPixels(1));
            params.addRule(RelativeLayout.BELOW, this.replyActionView.getId());
            // The -5 dot top margin pulls the 1-dot line up into the bottom of the action view.
            params.setMargins(0, ScreenUtil.dotsToPixels(-5), 0, 0);
            this.addView(this.divider, params);
        }
        else if (!show && this.divider != null)
        {
            this.removeView(this.divider);
            this.divider = null;
        }
    }

	public void setReplyListener(NewsFeedDetailFragment.ReplyClickListener listener)
	{
		this.listener = listener;
	}

	public void setReply(final NewsFeedReply reply, final NewsFeedComment comment, final NewsFeedPost post, boolean expand)
	{
		this.reply = reply;
		this.comment = comment;
		this.post = post;

		// The wrapper reads the fragment listener only when tapped and passes along the comment
		// and reply bound here.
		this.replyActionView.setReplyClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (CommentReplyView.this.listener != null)
					CommentReplyView.this.listener.onReplyClicked(comment, reply);
			}
		});
		this.replyActionView.setReply(comment, reply);

		if (reply.isDeleted)
			this.messageView.setTextColor(this.getResources().getColor(R.color.light_grey));
		else
			this.messageView.setTextColor(this.getResources().getColor(R.color.dark_grey));

		// Collapsed rows pass a score of 0 to the badge.
		int score = expand ? reply.posterScore : 0;
		this.badgeView.setUser(reply.posterId, score, reply.posterImageUrl);

		// Only collapsed mode sets the two-line limit with a trailing ellipsis.
		if (!expand)
		{
			this.messageView.setMaxLines(2);
			this.messageView.setEllipsize(TextUtils.TruncateAt.END);
		}

		// The +1 covers the name plus the first of the two separating spaces. Example: name "Ann"
		// and message "hi" give "Ann  hi"; indices 0 to 4 get the medium font and 4 to 7 the book
		// font.
		int usernameLength = reply.posterName.length() + 1;
		String fullText = reply.posterName + "  " + reply.message;
		Spannable text = new SpannableString(fullText);
		text.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(MainActivity.getInstance().getAssets(), "fonts/Forza-Medium.otf")), 0, usernameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(MainActivity.getInstance().getAssets(), "fonts/Forza-Book.otf")), usernameLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		this.messageView.setText(text);
		// Links are handled by LinkListener rather than a movement method, so a tap outside any
		// link falls through to the text view's own click handling.
		this.messageView.setOnTouchListener(new LinkListener());
		this.messageView.setFocusable(false);

		this.timeView.setText(reply.getByLine());

		// Only the expanded row opens the options menu on tap.
		if (expand)
		{
			this.messageView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view)
	{
		this.showOptionsMenu();
	}

	private void showOptionsMenu()
	{
		// Deleted replies get no menu.
		if (this.reply.isDeleted)
			return;

		PopupMenu popup = new PopupMenu(MainActivity.getInstance(), this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.comment_options, popup.getMenu());
		popup.setOnMenuItemClickListener(this);

		String selfId = AppSettings.getInstance().currentUser.user.userId;
		// Delete stays visible only when the signed-in user's id equals the reply's poster id.
		if (!selfId.equals(this.reply.posterId) && !selfId.equals(this.reply.posterId))
		{
			MenuItem deleteItem = popup.getMenu().findItem(R.id.delete);
			deleteItem.setVisible(false);
		}

		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Returns true for the copy, abuse and delete items and false for any other id.
		if (item.getItemId() == R.id.copy)
		{
			ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("simple text", this.reply.message);
			clipboard.setPrimaryClip(clip);

			AlertUtil.show("Comment Copied", "This comment was copied successfully to your clipboard.");
			return true;
		}
		else if (item.getItemId() == R.id.abuse)
		{
			this.reportAbuse();
			return true;
		}
		else if (item.getItemId() == R.id.delete)
		{
			this.deleteReply();
			return true;
		}

		return false;
	}

	private void reportAbuse()
	{
		post.loadPublicUrl(new CoreObjectHandler()
		{
			@Override
			public void onSuccess(CoreObject object)
			{
				// The callback's object is the post with its public URL loaded; this local shadows
				// the field of the same name.
				NewsFeedPost post = (NewsFeedPost) object;
				String message = "Post: <a href=" + post.publicUrl + ">" + post.publicUrl +" </a> <br/> " + "Comment Reported " + reply.message + "<br/> " + "Reason for Report: <br/>";

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report-abuse@vendor.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Abuse Report for Comment with ID: " + CommentReplyView.this.reply.serverId);
				// The body is built as HTML and passed through Html.fromHtml, so the link to the
				// post arrives as styled text.
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

				try
				{
					// If no activity can handle the chooser, the ActivityNotFoundException is only
					// logged and nothing is shown.
					MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, "Sample App Comment"));
				}
				catch (ActivityNotFoundException e)
				{
					DebugUtil.logError(e);
				}
			}

			@Override
			public void onFail(CoreObject object, boolean timedOut)
			{
				AlertUtil.show("Report Failed", "Unable to report reply");
			}
		});
	}

	private void deleteReply()
	{
		WebService.deleteReply(this.reply.serverId, this.comment.serverId, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				// Marking the reply deleted and rebinding it expanded turns the text light grey
				// and blocks the options menu on later taps.
				CommentReplyView.this.reply.markDeleted();
				CommentReplyView.this.setReply(CommentReplyView.this.reply, CommentReplyView.this.comment, CommentReplyView.this.post, true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				AlertUtil.show("Delete Failed", "Unable to delete comment");
			}
		});
	}

	// Forwards taps on clickable spans in the message text to the span.
	private static class LinkListener implements OnTouchListener
	{
		@Override
		public boolean onTouch(View widget, MotionEvent event)
		{
			// Returns true only for a down or up event over a clickable span, and fires the span
			// only on the up. Any other touch returns false and falls through to the text view's
			// own handling.
			boolean isLinkClicked = false;

			TextView textView = (TextView) widget;
			CharSequence text = textView.getText();
			// A Spannable over the current text lets getSpans find the link spans.
			Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);

			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
			{
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts the touch point to layout coordinates by removing padding and adding
				// scroll. Example: a touch at x=120 with 10 px of left padding and no scroll maps
				// to x=110 in the text layout.
				x -= textView.getTotalPaddingLeft();
				y -= textView.getTotalPaddingTop();

				x += textView.getScrollX();
				y += textView.getScrollY();

				Layout layout = textView.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				// A zero-width range at the offset returns the spans covering that character; only
				// the first one is clicked.
				ClickableSpan[] links = spannable.getSpans(off, off, ClickableSpan.class);

				if (links.length != 0)
				{
					isLinkClicked = true;
					if (action == MotionEvent.ACTION_UP)
						links[0].onClick(textView);
				}
			}

			return isLinkClicked;
		}
	}
}
