/*
 * Holds one archived live post's message, links and counters so it can travel between activities
 * as a Parcelable. Fields go into the parcel in one fixed order, so the Parcel constructor and
 * writeToParcel must always change together.
 */
package com.pellevik.android.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 支持跨Activity传送
 */
public class LiveArchivePost implements Parcelable {
    final String postId;
    final String message;
    final String shareUrl;
    final int viewedCount;
    final int durationInSec;
    final int upVoteCount;
    final int downVoteCount;

    /**
     * The only field that is not final: it can be replaced after construction once the archive URL
     * becomes known.
     */
    String archiveUrl;

    public LiveArchivePost(String postId, String message, String archiveUrl,
                           String shareUrl, int viewedCount, int durationInSec,
                           int upVoteCount, int downVoteCount) {
        this.postId = postId;
        this.message = message;
        this.archiveUrl = archiveUrl;
        this.shareUrl = shareUrl;
        this.viewedCount = viewedCount;
        this.durationInSec = durationInSec;
        this.upVoteCount = upVoteCount;
        this.downVoteCount = downVoteCount;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, four strings then four
     * ints; reordering either side would put values into the wrong fields.
     */
    protected LiveArchivePost(Parcel in) {
        postId = in.readString();
        message = in.readString();
        archiveUrl = in.readString();
        shareUrl = in.readString();
        viewedCount = in.readInt();
        durationInSec = in.readInt();
        upVoteCount = in.readInt();
        downVoteCount = in.readInt();
    }

    /**
     * Android uses this to rebuild a post, or an array of posts, from a parcel.
     */
    public static final Creator<LiveArchivePost> CREATOR = new Creator<LiveArchivePost>() {
        @Override
        public LiveArchivePost createFromParcel(Parcel in) {
            return new LiveArchivePost(in);
        }

        @Override
        public LiveArchivePost[] newArray(int size) {
            return new LiveArchivePost[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that the Parcel constructor reads back.
        dest.writeString(postId);
        dest.writeString(message);
        dest.writeString(archiveUrl);
        dest.writeString(shareUrl);
        dest.writeInt(viewedCount);
        dest.writeInt(durationInSec);
        dest.writeInt(upVoteCount);
        dest.writeInt(downVoteCount);
    }
}
