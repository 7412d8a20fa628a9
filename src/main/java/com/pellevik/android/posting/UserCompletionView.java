/*
 * Token text field for choosing users. Each User token is shown as a styled chip with the full
 * name, and each filtering pass sends the raw text being typed to the AddPeopleFragment held in
 * listener. An empty ArrayAdapter is installed so the view has an adapter, but it gives no
 * suggestions of its own.
 */
package com.pellevik.android.posting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.webservice.User;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;

public class UserCompletionView extends TokenCompleteTextViewWithSearch {

    /**
     * Must be set before typing starts; performFiltering calls search on it without a null check,
     * unlike TagCompletionView.
     */
    public AddPeopleFragment listener;
    private Filter filter;

    public UserCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Empty list with layout id 0, so this adapter has nothing to show; MainActivity's
        // instance is the context.
        ArrayAdapter<User> mockAdapter = new ArrayAdapter<User>(MainActivity.getInstance(), 0, new ArrayList<User>());
        setAdapter(mockAdapter);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    protected View getViewForObject(Object object) {
        if (object instanceof User) {
            User tag = (User) object;

            TextView view = new TextView(MainActivity.getInstance());
            view.setText(tag.fullName + ",");

            int hPadding = ScreenUtil.dotsToPixels(3);
            int vPadding = ScreenUtil.dotsToPixels(1);
            view.setPadding(hPadding, vPadding, hPadding, vPadding);

            view.setTextAppearance(MainActivity.getInstance(), R.style.PostTagTokenText);
            CalligraphyUtils.applyFontToTextView(MainActivity.getInstance(), view, "fonts/Forza-Book.otf");

            view.setBackgroundResource(R.drawable.tag_token);

            return view;
        }

        return super.getViewForObject(object);
    }

    /**
     * Removes the partial completion text just before the cursor, the same way TagCompletionView
     * does.
     */
    public void clearCurrentText() {
        int end = getSelectionEnd();
        getText().delete(end - currentCompletionText().length(), end);
    }

    @Override
    protected void performFiltering(@NonNull CharSequence text, int start, int end, int keyCode) {
        // The text is passed as typed, not lower-cased as in TagCompletionView, and only after the
        // base filtering has run.
        super.performFiltering(text, start, end, keyCode);
        listener.search(text.subSequence(start, end).toString());
    }
}
