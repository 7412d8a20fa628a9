/*
 * Feeds a RecyclerView with the events of one channel. swapItems orders the incoming events as
 * live first, then preshow and not-started, then closed. When a channel is set, it also puts a
 * label row built from that channel at the top. Rows whose event has a null id are drawn as a
 * label and all others as event rows. Tapping an event row opens OnAirChatVideoActivity for that
 * event, while preshow and not-started rows are disabled.
 */
package com.pellevik.android.onair;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pellevik.android.R;
import com.pellevik.android.common.DateUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.onair.model.OnAirChannel;
import com.pellevik.android.onair.model.OnAirEvent;
import com.pellevik.android.webservice.Analytics;

import java.util.ArrayList;
import java.util.List;

class OnAirEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int ITEM_TYPE_LABEL = 0;
	private static final int ITEM_TYPE_EVENT = 1;

	private final Context context;
	private final LayoutInflater inflater;

	private final List<OnAirEvent> items = new ArrayList<>();

	/**
	 * Read only by swapItems, so it must be set before items are swapped in for the label row to
	 * appear.
	 */
	public OnAirChannel channel;

	OnAirEventsAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case ITEM_TYPE_LABEL: {
				View view = inflater.inflate(R.layout.item_on_air_labels, parent, false);
				return new LabelsHolder(view);
			}
			case ITEM_TYPE_EVENT: {
				View view = inflater.inflate(R.layout.item_on_air_events, parent, false);
				return new EventsHolder(view);
			}
			// getItemViewType returns only the two types above; any other type gets a holder
			// around a blank view.
			default: {
				View view = new View(context);
				return new RecyclerView.ViewHolder(view) {
					@Override
					public String toString() {
						return super.toString();
					}
				};
			}
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final OnAirEvent event = items.get(position);
		if (holder instanceof EventsHolder) {
			((EventsHolder)holder).bind(event, isLastPosition(position));
		} else if (holder instanceof LabelsHolder) {
			((LabelsHolder)holder).bind(event);
		}
	}


	/**
	 * True only for the final row, whose divider is then hidden.
	 */
	public boolean isLastPosition(int position) {
		return position == getItemCount() - 1;
	}


	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		final OnAirEvent event = items.get(position);
		// The label row built in swapItems has no id, so a null id selects the label layout; any
		// event that arrives with a null id would be drawn as a label too.
		if ( event.id == null)
			return ITEM_TYPE_LABEL;
		return ITEM_TYPE_EVENT;
	}

	/**
	 * Trace for incoming [CLOSED a, LIVE b, PRESHOW c, LIVE d, NOT_STARTED e]: a gives [a]; b is
	 * inserted at 0, giving [b,a]; c at 1 gives [b,c,a]; d at 1 gives [b,d,c,a]; e at 3 gives
	 * [b,d,c,e,a]. Each group keeps arrival order.
	 */
	void swapItems(List<OnAirEvent> newItems) {
		items.clear();
		int liveNum = 0;
		int preshowNum = 0;
		for (int i = 0; i < newItems.size(); i++) {
			OnAirEvent item = newItems.get(i);
			switch (item.status) {
				case PRESHOW: {
					// Goes to the end of the preshow group, right after the live events;
					// preshowNum also counts not-started events, so the two states mix in arrival
					// order.
					items.add(preshowNum+liveNum, item);
					preshowNum++;
					break;
				}
				case LIVE: {
					// Inserting at liveNum appends to the live group at the front, keeping arrival
					// order.
					items.add(liveNum, item);
					liveNum++;
					break;
				}
				case CLOSED: {
					items.add(item);
					break;
				}
				case NOT_STARTED: {
					// Shares the preshow slot and counter, so not-started events are not grouped
					// separately.
					items.add(preshowNum+liveNum, item);
					preshowNum++;
					break;
				}
			}
		}
		// Added after sorting at index 0, so it sits above the live group and shifts every event
		// down by one.
		if( channel != null) {
			OnAirEvent channelLabel = new OnAirEvent();
			channelLabel.startImage = channel.getLogoImage().url;
			channelLabel.description = channel.getDescription();
			channelLabel.chatChannelId = channel.getId();
			items.add(0, channelLabel);
		}
		notifyDataSetChanged();
	}

	private class LabelsHolder extends RecyclerView.ViewHolder {
		private TextView contentText;

		private ImageView liveHeader;

		private LabelsHolder(View itemView) {
			super(itemView);
			contentText = (TextView) itemView.findViewById(R.id.live_event_content);
			liveHeader = (ImageView) itemView.findViewById(R.id.live_event_image);
		}

		private void bind(OnAirEvent event) {
			if (event == null) {
				return;
			}
			// The label row shows the channel logo and description copied into the synthetic
			// event.
			Glide.with(context).load(event.startImage).into(liveHeader);
			 contentText.setText(event.description);
		}
	}

	private class EventsHolder extends RecyclerView.ViewHolder {

		private ImageView event_live;
		private TextView dateText;
		private TextView summaryText;
		private ImageView watchButton;
		private View divider;

		private EventsHolder(View itemView) {
			super(itemView);
			event_live = (ImageView) itemView.findViewById(R.id.event_live);
			dateText = (TextView) itemView.findViewById(R.id.event_date);
			summaryText = (TextView) itemView.findViewById(R.id.event_summary);
			watchButton = (ImageView) itemView.findViewById(R.id.event_status);
			divider = itemView.findViewById(R.id.divider);
		}

		private void bind(final OnAirEvent event, boolean isLast) {
			if (event == null) {
				return;
			}

			// A missing start time shows fixed text instead of a formatted date.
			if (event.dateTimeStart != null) {
				final long timestamp = event.dateTimeStart.getTime();
				DebugUtil.log(event.dateTimeStart.toString());
				final String dateText = DateUtil.format(event.dateTimeStart, "MMM dd,yyyy 'at' HH:mm");
				this.dateText.setText(dateText);
			} else {
				this.dateText.setText("No start time");
			}

			// Hides the divider under the last row only.
			divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
			summaryText.setText(event.name);
			event_live.setVisibility( event.status == OnAirEventStatus.LIVE ?  View.VISIBLE : View.GONE);

			// Only live and closed events can be opened. A disabled item view does not fire its
			// click listener, so preshow and not-started rows ignore taps.
			watchButton.setEnabled(event.status != OnAirEventStatus.PRESHOW && event.status != OnAirEventStatus.NOT_STARTED);

			itemView.setEnabled(event.status != OnAirEventStatus.PRESHOW && event.status != OnAirEventStatus.NOT_STARTED);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugUtil.log("stone", event.name + event.id);
					Analytics.liveBroadcastSelected(event.name);
					// Passes the event id and name, whether it is closed, its super chat flag and
					// its premium price to the activity's intent factory.
					Intent intent = OnAirChatVideoActivity.actionView(
							context,
							event.id,
							event.name,
							event.status == OnAirEventStatus.CLOSED,
							event.supportSuperChat,
							event.premiumEventPrice);
						context.startActivity(intent);
				}
			});
		}

	}

}
