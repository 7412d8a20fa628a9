/*
 * Token text field for choosing teams. Each Team token is drawn as a styled text chip, and every
 * filtering pass sends the lower-cased text being typed to the Filter from setFilter and, when
 * set, to the OnSearchListener. Other tokens, such as the search icon, are drawn by
 * TokenCompleteTextViewWithSearch.
 */
package com.pellevik.android.posting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.webservice.teams.Team;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class TagCompletionView extends TokenCompleteTextViewWithSearch {

    public OnSearchListener listener;
    /**
     * Must be set through setFilter before the user types, because performFiltering calls it
     * without a null check.
     */
    private Filter filter;

    public TagCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    protected View getViewForObject(Object object) {
        if (object instanceof Team) {
            Team tag = (Team) object;

            TextView view = new TextView(getContext());
            view.setText(tag.name + ",");

            int hPadding = ScreenUtil.dotsToPixels(3);
            int vPadding = ScreenUtil.dotsToPixels(1);
            view.setPadding(hPadding, vPadding, hPadding, vPadding);

            view.setTextAppearance(getContext(), R.style.PostTagTokenText);
            CalligraphyUtils.applyFontToTextView(getContext(), view, "fonts/Forza-Book.otf");

            view.setBackgroundResource(R.drawable.tag_token);

            return view;
        }

        return super.getViewForObject(object);
    }

    /**
     * Deletes the partial text just before the cursor that the token library treats as the current
     * completion. Example: with the cursor at 12 and completion text "ars", characters 9 to 12 are
     * removed.
     */
    public void clearCurrentText() {
        int end = getSelectionEnd();
        getText().delete(end - currentCompletionText().length(), end);
    }

    @Override
    protected void performFiltering(@NonNull CharSequence text, int start, int end, int keyCode) {
        // The lower-cased query goes to the Filter first, then to the base filtering, and last to
        // the listener.
        String query = text.subSequence(start, end).toString().toLowerCase();
        this.filter.filter(query);
        super.performFiltering(text, start, end, keyCode);

        if (listener != null) {
            listener.search(query);
        }
    }

    public interface OnSearchListener {
        void search(String query);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
