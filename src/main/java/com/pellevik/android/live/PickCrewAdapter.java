/*
 * Drives a list of crew members in which rows whose crew id is in the selection map show a check
 * mark. The adapter keeps its own copy of the rows, replaced through swapItems, and a selection
 * map keyed by crew id in insertion order. getView inflates or reuses a row, keeps a CrewHolder in
 * the view's tag and binds the crew at that position. getSelectedCrew returns the map itself, not
 * a copy, so changes made through it show up on the next refresh of the list.
 */
package com.pellevik.android.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevik.android.R;
import com.pellevik.android.common.UserBadgeView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PickCrewAdapter extends BaseAdapter {

    /**
     * Filled by copying in swapItems, so later changes to the caller's list do not alter the rows.
     */
    private final List<Crew> data = new ArrayList<>();
    /**
     * Keyed by crew id, so duplicate ids keep one entry; re-putting an id replaces its value but
     * keeps its original position in iteration order.
     */
    private final LinkedHashMap<String, Crew> selectedCrew = new LinkedHashMap<>();
    private final LayoutInflater inflater;

    public PickCrewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so ids are not stable across swapItems calls.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        CrewHolder holder;
        // Inflates only when there is no recycled row; a recycled row already carries its holder
        // as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.find_user_item_small, viewGroup, false);
            holder = new CrewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = ((CrewHolder) convertView.getTag());
        }

        holder.bindData((Crew) getItem(position));
        return convertView;
    }

    /**
     * A null list clears all rows; either way the list is told to redraw.
     */
    public void swapItems(List<Crew> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    public LinkedHashMap<String, Crew> getSelectedCrew() {
        return selectedCrew;
    }

    /**
     * A null list leaves the current selection untouched, while an empty list clears it; the list
     * redraws after the map is rebuilt.
     */
    public void setSelectedCrew(List<Crew> crewList) {
        if (crewList == null) {
            return;
        }
        selectedCrew.clear();
        for (Crew c : crewList) {
            selectedCrew.put(c.id, c);
        }
        notifyDataSetChanged();
    }

    private class CrewHolder {

        private UserBadgeView userBadgeView;
        private TextView nameText;
        private ImageView checkIndicator;

        /**
         * The badge is disabled so tapping it inside a row does nothing of its own.
         */
        private CrewHolder(View itemView) {
            userBadgeView = (UserBadgeView) itemView.findViewById(R.id.badge);
            userBadgeView.setEnabled(false);
            nameText = (TextView) itemView.findViewById(R.id.name);
            checkIndicator = (ImageView) itemView.findViewById(R.id.button);
        }

        /**
         * A null crew returns early, leaving whatever a recycled row last showed.
         */
        private void bindData(Crew crew) {
            if (crew == null) {
                return;
            }
            nameText.setText(crew.name);
            // The score is passed as 0 because Crew supplies only id, name and avatar here.
            userBadgeView.setUser(crew.id, 0, crew.avatar);

            if (selectedCrew.containsKey(crew.id)) {
                checkIndicator.setVisibility(View.VISIBLE);
                checkIndicator.setImageResource(R.drawable.crew_list_added);
            } else {
                // Needed because a recycled row may still show the indicator from a previously
                // selected crew.
                checkIndicator.setVisibility(View.GONE);
            }
        }
    }
}
