/*
 * Shows a list of ChatInfo messages as chat bubbles, one per row. Messages sent by the signed-in
 * user use the right-hand layout and all others the left-hand one. Each row loads the sender's
 * avatar as a circle and shows a time header only when the gap to the previous message is large
 * enough. The list is held by reference, so the owning view can add to it directly and then call
 * the notify methods. The two listeners are stored here and are chained together by the owning
 * view.
 */
package com.pellevik.android.pchat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.onair.MyBaseAdapter;
import com.pellevik.android.pchat.model.ChatInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class PrivateChatAdapter extends MyBaseAdapter<ChatInfo, RecyclerView.ViewHolder> {

    /**
     * Used for messages older than yesterday; the US locale keeps the month abbreviation in
     * English on every device.
     */
    private static final String TIME_FORMAT = "MMM dd HH:mm";
    private static final String TIME_HM_FORMAT = "HH:mm";
    private final int VIEW_TYPE_LEFT = 1;
    private final int VIEW_TYPE_RIGHT = 2;

    private Context context = null;
    private OnMessageAppendListener appendListener;
    private OnMessageErrorTapListener errorTapListener;
    /**
     * Starts empty but non-null, so a view built with the one-argument constructor can add to it
     * straight away.
     */
    private List<ChatInfo> chatInfos = new ArrayList<>();

    public PrivateChatAdapter(Context context) {
        this.context = context;
    }
    public PrivateChatAdapter(Context context, List<ChatInfo> chatInfos) {
        this.context = context;
        this.chatInfos = chatInfos;
    }

    public void setChatInfos(List<ChatInfo> chatInfos) {
        Timber.i("set chatInfos to list %s", chatInfos);

        // Stores the caller's list itself, not a copy, so later changes to either list show up in
        // both.
        this.chatInfos = chatInfos;

    }

    public List<ChatInfo> getChatInfos() {
        return chatInfos;
    }

    /**
     * Compares the sender id with the signed-in user's id to pick the side; a null entry gives -1,
     * which onCreateViewHolder treats like any value that is not the left type, using the
     * right-hand layout.
     */
    @Override
    public int getItemViewType(int position) {
        Timber.i("chatInfo position is %s", position);

        ChatInfo chatInfo = chatInfos.get(position);
        Timber.i("chatInfo item is %s", chatInfo);

        if(chatInfo != null) {
            if (chatInfo.getFrom_user_id().equals(AppSettings.getInstance().currentUser.user.userId)) {
                return VIEW_TYPE_RIGHT;
            } else {
                return VIEW_TYPE_LEFT;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the position as the id, so ids move when messages are inserted above a row.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return chatInfos == null ? 0 : chatInfos.size();
    }

    /**
     * Inflates with no parent, so the row has no layout params until the RecyclerView assigns the
     * layout manager's defaults.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == VIEW_TYPE_LEFT) {
            return new ChatHolder(View.inflate(viewGroup.getContext(), R.layout.chat_item_left, null));
        } else {
            return new ChatHolder(View.inflate(viewGroup.getContext(), R.layout.chat_item_right, null));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ((ChatHolder) holder).bindItem(position, chatInfos.get(position), this.context);

    }

    public class ChatHolder extends RecyclerView.ViewHolder  {
        public ImageView senderImg;
        public TextView senderName;
        public TextView senderMessage;
        public TextView sendTime;

        public ChatHolder(View convertView) {
            super(convertView);
            senderImg = (ImageView) convertView.findViewById(R.id.sender_avatar);
            senderName = (TextView) convertView.findViewById(R.id.sender_user_name);
            senderMessage = (TextView) convertView.findViewById(R.id.sender_message);
            sendTime = (TextView) convertView.findViewById(R.id.chat_time);
            // The name view is hidden here, and bindItem only sets its text, so sender names never
            // appear.
            senderName.setVisibility(View.GONE);
        }


        public void bindItem(int position, ChatInfo chatInfo, Context context) {
            String senderImgURl = chatInfo.getSender().getAvatar();

            // Clears the avatar left from the row this holder showed before, so the old picture
            // does not flash while Glide loads.
            senderImg.setImageBitmap(null);
            Glide.with(context)
                    .load(senderImgURl)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.af_ic_group_avatar)
                    .into(new BitmapImageViewTarget(senderImg) {
                        // Wraps the decoded bitmap in a drawable marked circular, so the avatar is
                        // drawn as a circle instead of a square.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            senderImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });
            senderName.setText(chatInfo.getSender().getName());
            senderMessage.setText(chatInfo.getText());

            if (chatInfos != null) {
                // The first message always shows its time; later ones only after a gap of more than 240 seconds
                boolean timeVisibility = true;

                if (position != 0) {
                    if (position - 1 >= 0) {
                        // The gap uses the same units as getSent_time; for example, sent times
                        // 1000 and 1200 give 200, which is not above 240, so the time is hidden.
                        long interval = chatInfos.get(position).getSent_time() - chatInfos.get(position - 1).getSent_time();

                        if (TimeUnit.SECONDS.toSeconds(interval) <= 240) {
                            timeVisibility = false;
                        }
                    } else {
                        timeVisibility = false;
                    }
                }

                if(timeVisibility != false) {
                    String formatTime = timeCheck(chatInfo.getSent_time());
                    sendTime.setText(formatTime);
                    sendTime.setVisibility(View.VISIBLE);
                } else {
                    sendTime.setVisibility(View.GONE);
                }

            }

        }

    }

    /**
     * A 13-digit value is taken as milliseconds and any other length as seconds, which are
     * multiplied by 1000. Results look like "Today 14:05", "Yesterday 09:30" or "Mar 03 18:20".
     */
    private String timeCheck(long timeStamp) {
        Date date;


        if(String.valueOf(timeStamp).length() == 13) {
            date = new Date(timeStamp);

        }  else {
            date = new Date(timeStamp * 1000L);
        }
        // (*1000 is from seconds to milliseconds)
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        SimpleDateFormat sdfTime = new SimpleDateFormat(TIME_HM_FORMAT, Locale.US);
        Calendar today = Calendar.getInstance();
        Calendar videoCal = Calendar.getInstance();
        videoCal.setTime(date);
        if (today.get(Calendar.YEAR) == videoCal.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == videoCal.get(Calendar.DAY_OF_YEAR)) {
            String formattedDate = "Today " + sdfTime.format(date);
            return formattedDate;
        }
        // Stepping the calendar back one day also rolls the year, so a message from December 31
        // still reads as "Yesterday" when today is January 1.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (today.get(Calendar.YEAR) == videoCal.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == videoCal.get(Calendar.DAY_OF_YEAR)) {
            String formattedDate = "Yesterday " + sdfTime.format(date);
            return formattedDate;
        }

        return sdf.format(date);
    }

    /**
     * Empties the list in place, which also empties any list that was passed to setChatInfos or to
     * the constructor.
     */
    public void reset() {
        if (chatInfos != null) {
            chatInfos.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns this so the call can be chained with the error-tap setter.
     */
    public PrivateChatAdapter setOnMessageAppendListener(OnMessageAppendListener listener) {
        this.appendListener = listener;
        return this;
    }

    public PrivateChatAdapter setOnMessageErrorTappedListener(OnMessageErrorTapListener listener) {
        this.errorTapListener = listener;
        return this;
    }

    /**
     * PrivateChatView supplies a lambda here that runs its auto-scroll.
     */
    public interface OnMessageAppendListener {
        void onMessageAppend(PrivateChatAdapter adapter, ChatInfo message);
    }

    /**
     * Receives the row index and the message whose error was tapped.
     */
    public interface OnMessageErrorTapListener {
        void onMessageErrorTapped(int idx, ChatInfo message);
    }

}
