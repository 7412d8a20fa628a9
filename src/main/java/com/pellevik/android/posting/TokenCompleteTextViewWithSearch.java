/*
 * Token text field that keeps a search-icon token in the field and hides it from outside
 * listeners. The constructor adds the icon as an Integer drawable id and registers this view as
 * the library's token listener. setTokenListener is overridden to store an outside listener
 * instead; events for other tokens are passed on to it, and a removed icon is added back.
 */
package com.pellevik.android.posting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.tokenautocomplete.TokenCompleteTextView;

public class TokenCompleteTextViewWithSearch extends TokenCompleteTextView implements TokenCompleteTextView.TokenListener {

    private TokenListener tokenListener;

    public TokenCompleteTextViewWithSearch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTokenClickStyle(TokenClickStyle.SelectDeselect);
        addObject(new Integer(R.drawable.icon_search));
        // Calls super.setTokenListener because this class's own override only stores an outside
        // listener and would never register with the library.
        super.setTokenListener(this);
    }

    @Override
    protected View getViewForObject(Object object) {
        if (object instanceof Integer) {
            ImageView view = new ImageView(getContext());
            view.setPadding(0, ScreenUtil.dotsToPixels(4),
                    ScreenUtil.dotsToPixels(3), ScreenUtil.dotsToPixels(4));
            view.setImageResource(((Integer) object).intValue());
            return view;
        }

        // Subclasses draw their own token types and fall back to this method for the Integer icon.
        return null;
    }

    @Override
    public void setTokenListener(TokenListener listener) {
        this.tokenListener = listener;
    }

    @Override
    public void onTokenAdded(Object token) {
        if (this.tokenListener != null && !(token instanceof Integer)) {
            this.tokenListener.onTokenAdded(token);
        }
    }

    @Override
    public void onTokenRemoved(Object token) {
        if (token instanceof Integer) {
            // Adding the icon again on removal means it returns each time the user deletes it.
            addObject(new Integer(R.drawable.icon_search));
        } else {
            if (this.tokenListener != null) {
                this.tokenListener.onTokenRemoved(token);
            }
        }
    }

    @Override
    protected Object defaultObject(String completionText) {
        return null;
    }
}
