/*
 * Base PublisherListener whose three callbacks only write a debug log line, so a subclass can
 * override just the events it needs and leave the rest logged.
 */
package com.pellevik.android.live;

import com.pellevik.android.common.DebugUtil;
import com.opentok.android.OpentokError;
import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;

/*
 * Implementation of SDK Listener for wrapper some of useless callback.
 */
class PublisherListenerWrapper implements PublisherKit.PublisherListener {
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        DebugUtil.log("empty implementation of PublisherListener.onStreamCreated()");
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        DebugUtil.log("empty implementation of PublisherListener.onStreamDestroyed()");

    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        DebugUtil.log("empty implementation of PublisherListener.onError()");
    }
}
