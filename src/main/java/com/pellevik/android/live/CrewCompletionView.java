/*
 * A token text field for picking crews, where each chosen Crew appears as a styled inline chip.
 * Text typed after the tokens is filtered by the base class and also reported to an optional
 * search listener. The built-in dropdown gets an empty adapter, so it has nothing of its own to
 * suggest.
 */
package com.pellevik.android.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.posting.TokenCompleteTextViewWithSearch;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.Collections;

public class CrewCompletionView extends TokenCompleteTextViewWithSearch {

    private OnSearchListener searchListener;

    public CrewCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setAdapter(new ArrayAdapter<Crew>(context, 0, Collections.<Crew>emptyList()));
    }

    @Override
    protected View getViewForObject(Object object) {
        if (object instanceof Crew) {
            Crew crew = (Crew)object;
            TextView textView = new TextView(getContext());
            // The trailing comma separates chips in the text; objects that are not Crew fall back
            // to the base class view.
            textView.setText(crew.name + ",");

            textView.setPadding(ScreenUtil.dotsToPixels(3), ScreenUtil.dotsToPixels(1), ScreenUtil.dotsToPixels(3), ScreenUtil.dotsToPixels(1));
            textView.setTextAppearance(getContext(), R.style.PostTagTokenText);
            CalligraphyUtils.applyFontToTextView(getContext(), textView, "fonts/Forza-Book.otf");
            textView.setBackgroundResource(R.drawable.tag_token);
            return textView;
        }

        return super.getViewForObject(object);
    }

    public void clearCurrentText() {
        // Deletes the text typed after the last token. For example, with the cursor at 20 and
        // current completion text "ars" (3 characters), the range 17 to 20 is removed.
        int end = getSelectionEnd();
        getText().delete(end - currentCompletionText().length(), end);
    }

    @Override
    protected void performFiltering(@NonNull CharSequence text, int start, int end, int keyCode) {
        super.performFiltering(text, start, end, keyCode);

        // The listener is optional and receives only the start-to-end span that the base class is
        // filtering on.
        if (searchListener != null) {
            searchListener.onSearch(text.subSequence(start, end).toString());
        }
    }

    public void setSearchListener(OnSearchListener listener) {
        this.searchListener = listener;
    }

    public interface OnSearchListener {
        void onSearch(String text);
    }
}
