/*
 * Pairs each button action with its icon drawable, read by ActionButton.
 */
package com.pellevik.android.common;

import com.pellevik.android.R;

public enum ActionButtonType {

    UPVOTE(R.drawable.action_button_upvote),
    DOWNVOTE(R.drawable.action_button_downvote),
    SHARE(R.drawable.action_button_share),
    COMMENT(R.drawable.action_button_comment);

    public int iconId;

    ActionButtonType(int id) {
        iconId = id;
    }

    /**
     * Maps 0, 1 and 2 to UPVOTE, DOWNVOTE and SHARE; any other value, such as 3 or -1, gives
     * COMMENT.
     */
    public static ActionButtonType getById(int id)
    {
        if (id == 0)
            return UPVOTE;
        if (id == 1)
            return DOWNVOTE;
        if (id == 2)
            return SHARE;
        return COMMENT;
    }
}
