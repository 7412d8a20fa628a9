/*
 * Models a crew entry that can pass between Android components as a Parcelable. The five profile
 * fields are fixed once set, whether by the constructor, by convertFrom from a UserResponse, or by
 * reading a Parcel. The followed and blocked flags stay mutable. Equality and hash code rest on id
 * alone.
 */
package com.pellevik.android.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.pellevik.android.webservice.model.UserResponse;

public class Crew implements Parcelable {
    public final String id;
    public final String name;
    public final String avatar;
    public final int score;
    public final String headline;

    public boolean followed;
    public boolean blocked;

    public Crew(String id, String name, String avatar, int score, String headline) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.score = score;
        this.headline = headline;
    }

    /* Constructor used by parcelable */
    protected Crew(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; reordering either side
        // shifts every later value.
        this.id = in.readString();
        this.name = in.readString();
        this.avatar = in.readString();
        this.score = in.readInt();
        this.headline = in.readString();

        // Both flags travel as one boolean array, with index 0 for followed and index 1 for
        // blocked. The length must match the two values written, or readBooleanArray fails.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        this.followed = booleans[0];
        this.blocked = booleans[1];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeInt(this.score);
        dest.writeString(this.headline);
        dest.writeBooleanArray(new boolean[] { this.followed, this.blocked });
    }

    @SuppressWarnings("unused")
    public static final Creator<Crew> CREATOR = new Creator<Crew>() {
        @Override
        public Crew createFromParcel(Parcel in) {
            return new Crew(in);
        }

        @Override
        public Crew[] newArray(int size) {
            return new Crew[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (getClass() != o.getClass()) {
            return false;
        }

        // Crews with equal ids are equal even when name, score or flags differ, while a crew whose
        // id is null equals only itself.
        String itemId = ((Crew)o).id;
        return itemId != null && itemId.equals(this.id);
    }

    // just ensure that equal version for same id still generate same hashcode
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Maps imageUrl to avatar and headerLine to headline; a null response yields null rather than
     * a Crew.
     */
    public static Crew convertFrom(UserResponse userResponse) {
        if (userResponse != null) {
            return new Crew(userResponse.id(), userResponse.name(), userResponse.imageUrl(), userResponse.score(), userResponse.headerLine());
        } else {
            return null;
        }
    }
}
