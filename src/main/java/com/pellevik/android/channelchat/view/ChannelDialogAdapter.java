/*
 * Binds a list of ChannelDialog items to recycled list rows for a chat screen. getView inflates a
 * row and caches its child views in a ViewHolder tag on first use. On every call it then rebinds
 * the click handlers, loads the avatar through Glide as a circular bitmap, and fills in the name,
 * the last message, a relative time and the unread indicator. Row taps and delete taps are
 * forwarded to ChannelChatActivity only when the adapter's context is that activity. The list
 * passed in is stored as is, so the caller and the adapter share it.
 */
package com.pellevik.android.channelchat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pellevik.android.R;
import com.pellevik.android.channelchat.activity.ChannelChatActivity;
import com.pellevik.android.channelchat.model.ChannelDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelDialogAdapter extends BaseAdapter {

    /**
     * Used for times older than yesterday; Locale.US keeps the month abbreviation in English
     * whatever the device language.
     */
    private static final String TIME_FORMAT = "MMM dd HH:mm";
    private static final String TIME_HM_FORMAT = "HH:mm";

    private Context context;
    private List<ChannelDialog>datas;

    public ChannelDialogAdapter(Context context, List<ChannelDialog> datas) {
        this.context = context;
        this.datas = datas;
    }


    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when an item before it is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelDialog item = (ChannelDialog) getItem(position);
        final int curPos = position;
        ViewHolder holder;
        // A null convertView means no row can be recycled, so the layout is inflated and its views
        // are looked up once and stored in the tag; recycled rows reuse that holder.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_channel_chat, null, false);
            holder = new ViewHolder();
            holder.content = (LinearLayout)convertView.findViewById(R.id.message_content);
            holder.senderAvatar = (ImageView) convertView.findViewById(R.id.sender_avatar);
            holder.senderName =(TextView) convertView.findViewById(R.id.sender_user_name);
            holder.senderMessage = (TextView) convertView.findViewById(R.id.sender_message);
            holder.senderTime = (TextView) convertView.findViewById(R.id.chat_time);
            holder.deleteButton = (Button)convertView.findViewById(R.id.button_delete);
            holder.badge = convertView.findViewById(R.id.dialog_unread_bubble);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Listeners are bound on every call so recycled rows act on their current item
        holder.deleteButton.setOnClickListener(v -> {
            Context c = context;
            // Only ChannelChatActivity can act on the click; with any other context the tap is
            // ignored.
            if (!(c instanceof ChannelChatActivity)) {
                return;
            }
            ((ChannelChatActivity)c).deleteDialog(curPos, item.getId());
        });
        holder.content.setOnClickListener(v -> {
            String fanPageId = item.getId();
            String toolTip = item.getName();
            String avatar = item.getAvatar();
            Context c = context;
            if (!(c instanceof ChannelChatActivity)) {
                return;
            }
            ((ChannelChatActivity)c).jumpToChatActivity(fanPageId, toolTip, avatar);
        });
        final ViewHolder viewHolder = holder;
        // The placeholder shows until the bitmap arrives; setResource then wraps the
        // centre-cropped bitmap in a circular RoundedBitmapDrawable instead of setting it
        // directly.
        Glide.with( context )
                .load(item.getAvatar())
                .asBitmap()
                .centerCrop()
                .placeholder(R.drawable.af_ic_group_avatar)
                .into(new BitmapImageViewTarget(holder.senderAvatar) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        imageDrawable.setCircular(true);
                        viewHolder.senderAvatar.setImageDrawable(imageDrawable);
                    }
                });
        holder.senderName.setText(item.getName());
        holder.senderMessage.setText(item.getLast_message());
        holder.senderTime.setText(timeCheck(item.getLast_message_sent_time()));
        // Only whether the count is positive is shown, not the count itself; zero or negative
        // hides the bubble, and INVISIBLE rather than GONE keeps its space, so rows don't shift.
        if(item.getBadge() > 0){
            holder.badge.setVisibility(View.VISIBLE);
        }else{
            holder.badge.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    // Timestamps with 13 digits are in milliseconds, others in seconds
    private String timeCheck(long timeStamp){
        String time ;
        Date curDateTime;
        // For example, a seconds value with 10 digits is multiplied by 1000 before the Date is
        // built; any length other than 13, including a value of 0, is treated as seconds.
        if(String.valueOf(timeStamp).length() == 13) {
            curDateTime = new Date(timeStamp);
        }else{
            curDateTime = new Date(timeStamp * 1000);
        }

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        time = sdf.format(curDateTime);

        Calendar nowCalendar= Calendar.getInstance();
        Calendar beforeCalendar = Calendar.getInstance();
        beforeCalendar.setTime(curDateTime);
        // Year and day of year must both match, so the same day in an earlier year doesn't count
        // as today.
        if(nowCalendar.get(Calendar.YEAR) == beforeCalendar.get(Calendar.YEAR) &&
                nowCalendar.get(Calendar.DAY_OF_YEAR) == beforeCalendar.get(Calendar.DAY_OF_YEAR)){
            sdf = new SimpleDateFormat(TIME_HM_FORMAT,Locale.US);
            return "Today "+ sdf.format(curDateTime);
        }else{
            // Calendar.add carries across the year boundary, so on the first day of a year the
            // comparison moves to the last day of the previous year.
            nowCalendar.add(Calendar.DAY_OF_YEAR, -1);
            if(nowCalendar.get(Calendar.YEAR) == beforeCalendar.get(Calendar.YEAR) &&
                    nowCalendar.get(Calendar.DAY_OF_YEAR) == beforeCalendar.get(Calendar.DAY_OF_YEAR)){
                sdf = new SimpleDateFormat(TIME_HM_FORMAT,Locale.US);
                return "Yesterday "+ sdf.format(curDateTime);
            }
        }

        return time;
    }

    static class ViewHolder {
        public LinearLayout content;
        public ImageView senderAvatar;

        public TextView senderName;

        public TextView senderMessage;

        public TextView senderTime;

        public View badge;

        public Button deleteButton;


    }
}
