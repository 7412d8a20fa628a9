/*
 * Feeds a RecyclerView with up to two sections, "LIVE！" then "FEATURED", each a title above a
 * GridView of channel tiles. swapItems splits the incoming channels by isIsLive and sorts each
 * part by OnAirChannel's natural order. It then rebuilds the section list, leaving out any part
 * that is empty. Binding a section gives its GridView a new ChannelAdapter over that section's
 * channels, and tapping a tile opens OnAirEventsFragment for the channel.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.onair.model.OnAirChannel;
import com.pellevik.android.onair.model.OnAirChannelWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class OnAirChannelAdapter extends RecyclerView.Adapter<OnAirChannelAdapter.OnAirChannelHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Holds zero to two sections, always with the live section ahead of the featured one; it is
     * refilled only by swapItems.
     */
    private final List<OnAirChannelWrapper> itemsWrapper = new ArrayList();

    OnAirChannelAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public OnAirChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_on_air_channel, parent, false);
        return new OnAirChannelHolder(view);
    }

    @Override
    public void onBindViewHolder(OnAirChannelHolder holder, int position) {
        OnAirChannelWrapper item = itemsWrapper.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return itemsWrapper.size();
    }


    class OnAirChannelHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private GridView itemGridView;

        private OnAirChannelHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.event_type);
            itemGridView = itemView.findViewById(R.id.grid_view);

        }

        /**
         * A null section is skipped. Otherwise the grid gets a new ChannelAdapter on every bind,
         * so recycled holders never keep the previous section's tiles.
         */
        private void bind(OnAirChannelWrapper channel) {
            if (channel == null) {
                return;
            }
            titleText.setText(channel.label);
            itemGridView.setAdapter(new ChannelAdapter(itemView.getContext(), channel.list));

        }

    }


    /**
     * channelList must be non-null. Each part is sorted in place before being wrapped. For
     * example, three channels with one live give a LIVE section of 1 and a FEATURED section of 2,
     * while three non-live channels give only FEATURED.
     */
    void swapItems(List<OnAirChannel> channelList) {
        List<OnAirChannel> liveItems = new ArrayList<>();
        List<OnAirChannel> featuredItems = new ArrayList<>();
        for (int i = 0; i < channelList.size(); i++) {
            OnAirChannel item = channelList.get(i);
            if (item.isIsLive())
                liveItems.add(item);
            else
                featuredItems.add(item);
        }

        itemsWrapper.clear();

        if (!liveItems.isEmpty()) {
            Collections.sort(liveItems);
            OnAirChannelWrapper liveChannel = new OnAirChannelWrapper("LIVE！", liveItems);
            itemsWrapper.add(liveChannel);
        }

        if (!featuredItems.isEmpty()) {
            Collections.sort(featuredItems);
            OnAirChannelWrapper featuredChannel = new OnAirChannelWrapper("FEATURED",featuredItems);
            itemsWrapper.add(featuredChannel);
        }
        DebugUtil.log("liveitems :" + liveItems.size());
        DebugUtil.log("featureditems :" + featuredItems.size());
        // The number of sections can change, so all rows are rebound.
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, not a copy; swapItems builds new lists on every call, so
     * sections never share one.
     */
    private static class ChannelAdapter extends BaseAdapter {
        Context context;
        List<OnAirChannel> list;

        public ChannelAdapter(Context context, List<OnAirChannel> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public OnAirChannel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every tile reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A recycled tile view is reused, and a new one is inflated only when none is given.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_on_air_channel_item, null);
            }
            TextView title = convertView.findViewById(R.id.channel_title);
            ImageView image = convertView.findViewById(R.id.channel_image);
            OnAirChannel channel = getItem(position);
            title.setText(channel.title);
            // The logo is loaded on every call, and the click listener is replaced each time, so a
            // reused view opens the channel it currently shows.
            Glide.with(context).load(channel.getLogoImage().url).into(image);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnAirEventsFragment.show(channel);
                }
            });
            return convertView;
        }
    }

}
