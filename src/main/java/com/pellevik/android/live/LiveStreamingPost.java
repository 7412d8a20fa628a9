/*
 * Carries one live-streaming post's poster details, message, vote counts, live session id and
 * shared URL between activities as a Parcelable. Every field is final and set once, either by the
 * full constructor or from a parcel, so a post cannot change after it is built.
 */
package com.pellevik.android.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 支持跨Activity传送
 */
public class LiveStreamingPost implements Parcelable {
    final String postId;
    final String posterName;
    final String posterId;
    final String posterAvatar;
    final int posterScore;

    final String message;
    final int likeCount;
    final int dislikeCount;

    final String liveSessionId;
    final String sharedUrl;

    public LiveStreamingPost(String postId, String posterName, String posterId,
                             String posterAvatar, int posterScore, String message,
                             int likeCount, int dislikeCount, String liveSessionId, String sharedUrl) {
        this.postId = postId;
        this.posterName = posterName;
        this.posterId = posterId;
        this.posterAvatar = posterAvatar;
        this.posterScore = posterScore;
        this.message = message;
        this.likeCount = likeCount;
        this.dislikeCount = dislikeCount;
        this.liveSessionId = liveSessionId;
        this.sharedUrl = sharedUrl;
    }

    /**
     * Reads the fields in exactly writeToParcel's order: four strings, an int, a string, two ints,
     * then two strings. Adding a field means putting it at the same position on both sides, or
     * every later value shifts into the wrong field.
     */
    protected LiveStreamingPost(Parcel in) {
        postId = in.readString();
        posterName = in.readString();
        posterId = in.readString();
        posterAvatar = in.readString();
        posterScore = in.readInt();
        message = in.readString();
        likeCount = in.readInt();
        dislikeCount = in.readInt();
        liveSessionId = in.readString();
        sharedUrl = in.readString();
    }

    /**
     * Android uses this to recreate a post, or an array of posts, from a parcel.
     */
    public static final Creator<LiveStreamingPost> CREATOR = new Creator<LiveStreamingPost>() {
        @Override
        public LiveStreamingPost createFromParcel(Parcel in) {
            return new LiveStreamingPost(in);
        }

        @Override
        public LiveStreamingPost[] newArray(int size) {
            return new LiveStreamingPost[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because only strings and ints are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout the Parcel constructor reads; note that posterScore
        // sits between posterAvatar and message, not with the other ints.
        dest.writeString(postId);
        dest.writeString(posterName);
        dest.writeString(posterId);
        dest.writeString(posterAvatar);
        dest.writeInt(posterScore);
        dest.writeString(message);
        dest.writeInt(likeCount);
        dest.writeInt(dislikeCount);
        dest.writeString(liveSessionId);
        dest.writeString(sharedUrl);
    }
}
