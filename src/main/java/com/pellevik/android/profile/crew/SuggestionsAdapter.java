/*
 * Shows allegiance tag suggestions in a list that always starts with a fixed leaderboard entry,
 * followed by the tags last passed to swapItems. Each row shows the tag's name and image, picks a
 * placeholder and byline by whether the tag id is -1, and reports taps to the selection listener.
 */
package com.pellevik.android.profile.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.R;
import com.pellevik.android.webservice.model.AllegianceTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionsViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Never empty after construction, because initItems keeps the leaderboard entry at index 0.
     */
    private final List<AllegianceTag> items = new ArrayList<>();
    private OnSuggestionSelectedListener listener;

    public SuggestionsAdapter(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        initItems();
    }

    @Override
    public SuggestionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.find_team_item, parent, false);
        return new SuggestionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuggestionsViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null collection is ignored and the current rows stay. Otherwise the list is reset to the
     * leaderboard entry and the new tags follow it, so three tags give four rows.
     */
    public void swapItems(Collection<AllegianceTag> added) {
        if (added == null) {
            return;
        }
        initItems();
        items.addAll(added);
        notifyDataSetChanged();
    }

    private void initItems() {
        items.clear();
        // A synthetic first row; bind gives a tag with id -1 the leaderboard placeholder and
        // byline.
        AllegianceTag ranking = new AllegianceTag(-1, "Leaderboard", null);
        items.add(ranking);
    }

    class SuggestionsViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView bylineView;
        private SimpleDraweeView imageView;

        private SuggestionsViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            bylineView = (TextView) itemView.findViewById(R.id.byline);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.image);
        }

        private void bind(final AllegianceTag item) {
            if (item == null) {
                return;
            }
            imageView.setImageURI(item.imageUrl);
            nameView.setText(item.name);
            // The placeholder is set or cleared on every bind because holders are reused;
            // otherwise a tag row could keep the leaderboard placeholder.
            if (item.id == -1) {
                imageView.getHierarchy().setPlaceholderImage(R.drawable.invite_icon_topfancred);
                bylineView.setText("Top Pellevik");
            } else {
                imageView.getHierarchy().setPlaceholderImage(null);
                bylineView.setText("Since you like...");
            }
            // Replaced on each bind so a tap reports the tag bound now; with a null listener, taps
            // do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSuggestedTagSelected(item);
                    }
                }
            });
        }
    }

    public interface OnSuggestionSelectedListener {
        void onSuggestedTagSelected(AllegianceTag item);
    }

    public void setOnSuggestionSelectedListener(OnSuggestionSelectedListener listener) {
        this.listener = listener;
    }


}
