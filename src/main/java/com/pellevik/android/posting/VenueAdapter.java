/*
 * List adapter that shows venues as rows with a name and an address line. setVenues replaces the
 * adapter's own copy of the list and tells the ListView to redraw. getView reuses recycled rows
 * through a VenueHolder stored in each row's tag.
 */
package com.pellevik.android.posting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.webservice.Venue;

import java.util.ArrayList;
import java.util.List;

class VenueAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; setVenues copies entries into it, so later changes to the caller's
     * list are not shown.
     */
    private final List<Venue> venues = new ArrayList<>();
    private final LayoutInflater inflater;

    VenueAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    void setVenues(List<Venue> newVenues) {
        this.venues.clear();
        // A null list leaves the adapter empty.
        if (newVenues != null) {
            this.venues.addAll(newVenues);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return venues.size();
    }

    @Override
    public Object getItem(int position) {
        return venues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they refer to different venues after the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VenueHolder holder;
        // A row is inflated only when there is none to recycle; the holder saves the findViewById
        // lookups for reused rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.venue_item, parent, false);
            holder = new VenueHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VenueHolder) convertView.getTag();
        }
        Venue venue = venues.get(position);
        holder.bindView(venue);
        return convertView;
    }

    private class VenueHolder {

        private TextView nameText, addressText;

        private VenueHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.name);
            addressText = (TextView) view.findViewById(R.id.address);
        }

        private void bindView(Venue venue) {
            if (venue == null) {
                return;
            }

            nameText.setText(venue.venueName);

            String city = venue.city;
            // The street is put in front only when it is present and not empty. Example: street
            // "S" and city "C" give "S, C"; with no street the line is just "C".
            if (venue.street != null && !venue.street.isEmpty()) {
                city = venue.street + ", " + city;
            }
            addressText.setText(city);
        }
    }
}
