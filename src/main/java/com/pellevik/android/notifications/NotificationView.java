/*
 * Renders one notification row. onFinishInflate looks up the child views once, so setNotification
 * can only be called after the layout has been inflated. setNotification fills the time, message
 * and icon from a Notification. It picks the text style and the unread marker from the viewed
 * flag, and shows either a score badge or a user image depending on the notification type.
 */
package com.pellevik.android.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.common.DateUtil;
import com.pellevik.android.common.UserImageView;
import com.pellevik.android.webservice.Notification;
import com.pellevik.android.webservice.model.NotificationType;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class NotificationView extends LinearLayout {

	private Notification notification;

	private ImageView readView;
	private TextView messageView;
	private TextView scoreView;
	private UserImageView imageView;
	private TextView timeView;

	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		readView = (ImageView) findViewById(R.id.read);
		messageView = (TextView) findViewById(R.id.message);
		scoreView = (TextView) findViewById(R.id.score);
		timeView = (TextView) findViewById(R.id.time);
		// These lookups run before any setNotification call, which relies on all five fields being
		// non-null.
		imageView = (UserImageView) findViewById(R.id.image);
	}

	public void setNotification(Notification notification) {
		this.notification = notification;

		timeView.setText(DateUtil.shortFuzzyString(this.notification.date));
		// The type's imageId is drawn to the left of the time text, and the other three drawable
		// slots are cleared with 0.
		timeView.setCompoundDrawablesWithIntrinsicBounds(
				this.notification.type.imageId, 0, 0, 0);

		messageView.setText(this.notification.message);
		// Viewed rows get the muted style and hide the unread marker. INVISIBLE keeps the marker's
		// space, so the message text does not shift between read and unread rows.
		if (this.notification.viewed) {
			messageView.setTextAppearance(getContext(),
					R.style.NotificationListViewedText);
			readView.setVisibility(View.INVISIBLE);
		} else {
			messageView.setTextAppearance(getContext(),
					R.style.NotificationListText);
			readView.setVisibility(View.VISIBLE);
		}
		// The font is applied after setTextAppearance because a text appearance can carry its own
		// typeface, which would otherwise replace this one.
		CalligraphyUtils.applyFontToTextView(getContext(), messageView,
				"fonts/Forza-Book.otf");

		// Score changes show the numeric score on a down or up background instead of a user image.
		// All other types hide the score and show the image.
		if (this.notification.type == NotificationType.SCORE_DECREASE
				|| this.notification.type == NotificationType.SCORE_INCREASE) {
			imageView.setVisibility(View.GONE);
			scoreView.setVisibility(View.VISIBLE);
			scoreView.setText(String.valueOf(this.notification.score));
			if (this.notification.type == NotificationType.SCORE_DECREASE) {
				scoreView
						.setBackgroundResource(R.drawable.notifications_score_down_bg);
			} else {
				scoreView
						.setBackgroundResource(R.drawable.notifications_score_up_bg);
			}
		} else {
			scoreView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// For POST actions the image gets the user id "0" and is disabled. Other actions bind
			// to the p1 user and stay enabled.
			if (notification.type.action != NotificationActions.POST) {
				imageView.setUser(this.notification.p1, this.notification.imageUrl);
				imageView.setEnabled(true);
			} else {
				imageView.setUser("0", this.notification.imageUrl);
				imageView.setEnabled(false);
			}
		}
	}
}
