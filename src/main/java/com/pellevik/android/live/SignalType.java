/*
 * Holds the string keys for signal types and vote payloads sent over the live session.
 * LiveSubscriberActivity switches on the type keys in its signal listener, and sendVote sends
 * TYPE_VOTE with VOTE_UP or VOTE_DOWN as data.
 */
package com.pellevik.android.live;

/**
 * Signal types and vote data exchanged over the live session.
 */
class SignalType {
    static final String TYPE_STREAM_DURATION = "streamDuration";
    /**
     * Its data is read as whole minutes and converted to seconds on the receiving side.
     */
    static final String TYPE_SESSION_LIMIT = "sessionLimit";

    static final String TYPE_TOTAL_VIEWERS = "total_viewers";
    static final String TYPE_TOTAL_UPVOTES = "total_upvotes";
    static final String TYPE_TOTAL_DOWNVOTES = "total_downvotes";

    static final String TYPE_CURRENT_VIEWERS = "total_current_viewers";
    static final String TYPE_CREATION_TIME = "creation_time";
    static final String TYPE_VOTE = "vote";

    // vote data
    static final String VOTE_UP = "up";
    static final String VOTE_DOWN = "down";
}
