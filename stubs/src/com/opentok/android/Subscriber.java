/*
 * Stand-in for OpenTok's Subscriber: the served SDK runs only on a device's native libraries, so
 * the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import android.content.Context;

/** A subscriber to one stream, built with {@link Builder}. */
public class Subscriber extends SubscriberKit {

    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }

    private Subscriber(Context context, Stream stream) {
        super(context, stream, null);
    }
}
