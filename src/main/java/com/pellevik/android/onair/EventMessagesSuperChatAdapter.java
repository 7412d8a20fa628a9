/*
 * A RecyclerView adapter that renders a list of Comment objects in four row layouts. It chooses
 * normal or "super" depending on whether the comment's meta data carries a product id, and a plain
 * or _right layout depending on whether the sender is the current user. Both holder classes load a
 * circular avatar with Glide and set the name and text. They show a time label only on the first
 * row or after a gap from the previous row, formatted by timeCheck as Today, Yesterday, or month
 * and day. The comment list is shared by reference: EventChatView edits it in place and then calls
 * the notify methods itself. The setters store listeners and return the adapter for chaining.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.superchat.comment.Comment;
import com.pellevik.android.superchat.comment.MetaData4Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class EventMessagesSuperChatAdapter
        extends MyBaseAdapter<Comment, RecyclerView.ViewHolder> {

    /**
     * The view type codes; the _RIGHT variants select the layouts used for the current user's
     * messages.
     */
    private final int VIEW_TYPE_NORMAL = 1;
    private final int VIEW_TYPE_SUPER = 2;
    private final int VIEW_TYPE_NORMAL_RIGHT = 3;
    private final int VIEW_TYPE_SUPER_RIGHT = 4;
    /**
     * Formats in Locale.US as a month abbreviation, a two-digit day and a 24-hour time.
     */
    private static final String TIME_FORMAT = "MMM dd HH:mm";
    private static final String TIME_HM_FORMAT = "HH:mm";
    private Context context = null;

    private OnMessageAppendListener appendListener;
    private OnMessageErrorTapListener errorTapListener;
    /**
     * After setComments or the two-argument constructor, this is the caller's own list instance,
     * not a copy.
     */
    private List<Comment> comments;

    public EventMessagesSuperChatAdapter(Context context) {
        super();
        this.comments = new ArrayList<>();
        this.context = context;
    }

    public EventMessagesSuperChatAdapter(Context context, List<Comment> comments) {
        super();
        this.comments = new ArrayList<>();
        this.context = context;
        // The ArrayList created above is discarded, and the passed list is used as is.
        this.comments = comments;
    }

    public void setComments(List<Comment> comments) {
        Timber.i("set comment to list %s", comments);
        // No notify happens here; callers must call notifyDataSetChanged themselves, as
        // EventChatView does.
        this.comments = comments;
    }

    public List<Comment> getComments() {
        return this.comments;
    }

    @Override
    public int getItemViewType(int position) {
        Timber.i(("comment position is %s"), position);
        Comment message = comments.get(position);
        Timber.i(("comment item is %s"), message);
        // left is true when the sender is the current user, and true selects the _RIGHT types. A
        // row becomes a super row only when meta data exists and its product id is non-empty.
        boolean left = message.getUser_id().equals(AppSettings.getInstance().currentUser.user.userId);
        if (message != null) {
            MetaData4Comment metaData4Comment = message.getMeta_data();
            if (metaData4Comment != null && !TextUtils.isEmpty(metaData4Comment.getProduct_id())) {
                return left ? VIEW_TYPE_SUPER_RIGHT : VIEW_TYPE_SUPER;
            } else {
                return left ? VIEW_TYPE_NORMAL_RIGHT : VIEW_TYPE_NORMAL;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so every id shifts when older messages are inserted at the front.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Unknown types fall back to the normal layout. Rows are inflated with no parent, so their
        // layout params come from the layout manager's defaults.
        switch (viewType) {
            case VIEW_TYPE_NORMAL:
                return new NormalCommentHolder(View.inflate(parent.getContext(), R.layout.comment_item_normal, null));
            case VIEW_TYPE_SUPER:
                return new SuperCommentHolder(View.inflate(parent.getContext(), R.layout.comment_item_super, null));
            case VIEW_TYPE_NORMAL_RIGHT:
                return new NormalCommentHolder(View.inflate(parent.getContext(), R.layout.comment_item_normal_right, null));
            case VIEW_TYPE_SUPER_RIGHT:
                return new SuperCommentHolder(View.inflate(parent.getContext(), R.layout.comment_item_super_right, null));
            default:
                return new NormalCommentHolder(View.inflate(parent.getContext(), R.layout.comment_item_normal, null));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The type is recomputed so each cast matches the holder onCreateViewHolder built for it.
        // A type of -1 binds nothing.
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_NORMAL) {
            NormalCommentHolder horizontalHolder = (NormalCommentHolder) holder;
            horizontalHolder.bindItem(position, comments.get(position), context);
        } else if(viewType == VIEW_TYPE_SUPER) {
            SuperCommentHolder superHolder = (SuperCommentHolder) holder;
            superHolder.bindItem(position, comments.get(position), context);
        } else if (viewType == VIEW_TYPE_NORMAL_RIGHT) {
            NormalCommentHolder horizontalHolder = (NormalCommentHolder) holder;
            horizontalHolder.bindItem(position, comments.get(position), context);
        } else if(viewType == VIEW_TYPE_SUPER_RIGHT) {
            SuperCommentHolder superHolder = (SuperCommentHolder) holder;
            superHolder.bindItem(position, comments.get(position), context);
        }
    }

    /**
     * A 13-digit value is treated as milliseconds; any other length is treated as seconds and
     * multiplied by 1000. Today and yesterday are judged by year plus day-of-year in the device's
     * default time zone.
     */
    private String timeCheck(long timestamp) {
        String formattedString;
        Date mDate;
        if (String.valueOf(timestamp).length() == 13) {
            mDate = new Date(timestamp);
        } else {
            mDate = new Date(timestamp * 1000);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        formattedString = sdf.format(mDate);

        Calendar todayCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(mDate);

        if (todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                todayCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
            sdf = new SimpleDateFormat(TIME_HM_FORMAT, Locale.US);
            return "Today " + sdf.format(mDate);
        } else {
            // Calendar.add rolls the year back as needed, so the first day of a year compares
            // against the last day of the previous year.
            todayCal.add(Calendar.DAY_OF_YEAR, -1);
            if (todayCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) &&
                    todayCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                sdf = new SimpleDateFormat(TIME_HM_FORMAT, Locale.US);
                return "Yesterday " + sdf.format(mDate);
            }
        }
        return formattedString;
    }

    public class NormalCommentHolder extends RecyclerView.ViewHolder {
        public ImageView senderImg;
        public TextView senderName;
        public TextView senderComment;
        public TextView sendTime;

        public NormalCommentHolder(View v) {
            super(v);
            senderImg = v.findViewById(R.id.sender_avatar);
            senderName = v.findViewById(R.id.sender_user_name);
            senderComment = v.findViewById(R.id.sender_comment);
            sendTime = v.findViewById(R.id.chat_time);
        }

        public void bindItem(int position, Comment message, Context context) {
            String avatar = message.getSender().getAvatar();
            // The old bitmap is cleared first so a recycled row does not show the previous
            // sender's avatar while loading. setResource below wraps the loaded bitmap in a
            // circular drawable.
            senderImg.setImageBitmap(null);
            Glide.with(context)
                    .load(avatar)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.af_ic_group_avatar)
                    .into(new BitmapImageViewTarget(NormalCommentHolder.this.senderImg) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            senderImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            this.senderName.setText(message.getSender().getName());
            this.senderComment.setText(message.getText());

            // The first row always shows its time. toSeconds on SECONDS returns its argument
            // unchanged, so 600 is compared with the raw sent_time difference; with second
            // timestamps that is ten minutes. For example, times 1000 and 1700 give 700 and show
            // the label.
            if (comments != null) {
                boolean withTime = false;
                if (position != 0) {
                    int previousItemPosition = position - 1;
                    if (previousItemPosition >= 0) {
                        long currentTime = comments.get(position).getSent_time();
                        long previousTime = comments.get(previousItemPosition).getSent_time();
                        long diffTime = currentTime - previousTime;
                        long diffTimeSec = TimeUnit.SECONDS.toSeconds(diffTime);
                        if (diffTimeSec > 10 * 60) {
                            withTime = true;
                        }
                    }
                } else {
                    withTime = true;
                }
                if (withTime) {
                    long receivedAt = message.getSent_time();
                    this.sendTime.setText(timeCheck(receivedAt));
                    this.sendTime.setVisibility(View.VISIBLE);
                } else {
                    this.sendTime.setVisibility(View.GONE);
                }
            }
        }
    }

    public class SuperCommentHolder extends RecyclerView.ViewHolder {
        public ImageView senderImg;
        public TextView senderName;
        public TextView senderComment;
        public TextView senderCoins;
        public LinearLayout listSuperHeader;
        public LinearLayout listSuperComment;
        public TextView sendTime;

        public SuperCommentHolder(View v) {
            super(v);
            senderImg = v.findViewById(R.id.sender_avatar);
            senderName = v.findViewById(R.id.sender_user_name);
            senderComment = v.findViewById(R.id.sender_comment);
            senderCoins = v.findViewById(R.id.sender_coins);
            listSuperHeader = v.findViewById(R.id.list_super_header);
            listSuperComment = v.findViewById(R.id.list_super_comment);
            sendTime = v.findViewById(R.id.chat_time);
        }

        public void bindItem(int position, Comment message, Context context) {
            String avatar = message.getSender().getAvatar();
            senderImg.setImageBitmap(null);
            Glide.with(context)
                    .load(avatar)
                    .asBitmap()
                    .placeholder(R.drawable.af_ic_group_avatar)
                    .centerCrop()
                    .into(new BitmapImageViewTarget(SuperCommentHolder.this.senderImg) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            senderImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            this.senderName.setText(message.getSender().getName());
            this.senderComment.setText(message.getText());
            // meta_data is non-null here because a super holder is chosen only when meta data with
            // a product id exists. The label reads, for example, "50 COINS".
            this.senderCoins.setText(message.getMeta_data().getCoins() + " COINS");

            // Tints this row's own (mutated) background drawables; setDrawableColor says which
            // drawable types change.
            setDrawableColor(listSuperHeader.getBackground(), message.getMeta_data().getHeader_bg_color());
            setDrawableColor(listSuperComment.getBackground(), message.getMeta_data().getContent_bg_color());

            // Color.parseColor throws IllegalArgumentException on a color string it cannot parse,
            // which would fail the bind.
            senderName.setTextColor(Color.parseColor(message.getMeta_data().getName_text_color()));
            senderComment.setTextColor(Color.parseColor(message.getMeta_data().getText_color()));
            senderCoins.setTextColor(Color.parseColor(message.getMeta_data().getHeader_text_color()));

            if (comments != null) {
                boolean withTime = false;
                if (position != 0) {
                    int previousItemPosition = position - 1;
                    if (previousItemPosition >= 0) {
                        long currentTime = comments.get(position).getSent_time();
                        long previousTime = comments.get(previousItemPosition).getSent_time();
                        long diffTime = currentTime - previousTime;
                        // The threshold is 1800 raw units, thirty minutes for second timestamps,
                        // which is wider than the 600 used for normal rows.
                        if (diffTime > 30 * 60) {
                            withTime = true;
                        }
                    }
                } else {
                    withTime = true;
                }
                if (withTime) {
                    long receivedAt = message.getSent_time();
                    this.sendTime.setText(timeCheck(receivedAt));
                    this.sendTime.setVisibility(View.VISIBLE);
                } else {
                    this.sendTime.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setDrawableColor(Drawable drawable, String colorInt) {
        // mutate gives this view its own drawable state, so tinting one row does not recolor other
        // views built from the same resource. Drawable types other than the three below are left
        // unchanged.
        drawable = drawable.mutate();
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(Color.parseColor(colorInt));
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(Color.parseColor(colorInt));
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(Color.parseColor(colorInt));
        }

    }

    /**
     * Clears the list in place. When the list came from setComments, the caller's own list is
     * emptied too.
     */
    public void reset() {
        if (comments != null) {
            comments.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * EventChatView.configureAdapter chains this setter with setOnMessageErrorTappedListener.
     */
    public EventMessagesSuperChatAdapter setOnMessageAppendListener(OnMessageAppendListener listener) {
        this.appendListener = listener;
        return this;
    }

    /**
     * Defines the listener when a {@link Comment} is appended.
     */
    @FunctionalInterface
    public interface OnMessageAppendListener {
        /**
         * Invoked when a {@link Comment} is appended to the adapter.
         *
         * @param adapter The adapter that appends messages.
         * @param message The message appended.
         */
        void onMessageAppend(EventMessagesSuperChatAdapter adapter, Comment message);
    }

    /**
     * Stores the listener and returns this adapter so the call can be chained.
     */
    public EventMessagesSuperChatAdapter setOnMessageErrorTappedListener(EventMessagesSuperChatAdapter.OnMessageErrorTapListener listener) {
        this.errorTapListener = listener;
        return this;
    }

    /**
     * Defines the listener when a failed {@link Comment} is tapped.
     */
    public interface OnMessageErrorTapListener {
        /**
         * Invoked when a failed {@link Comment} is tapped.
         *
         * @param position The position of the {@link Comment} in adapter.
         * @param message  The message
         */
        void onMessageErrorTapped(int position, Comment message);

    }

}
