/*
 * Base SessionListener whose every callback only writes a debug log line. LiveSubscriberActivity's
 * sessionListener extends it and overrides only onStreamReceived and onStreamDropped, so
 * connection, disconnection and error events from that session end up in these logging bodies.
 */
package com.pellevik.android.live;

import com.pellevik.android.common.DebugUtil;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;

/*
 * Implementation of SDK Listener for wrapper some useless callback.
 */
class SessionListenerWrapper implements Session.SessionListener {

    @Override
    public void onConnected(Session session) {
        DebugUtil.log("empty implementation of SessionListener.onConnected()");
    }

    @Override
    public void onDisconnected(Session session) {
        DebugUtil.log("empty implementation of SessionListener.onDisconnected()");
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        DebugUtil.log("empty implementation of SessionListener.onStreamReceived()");
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        DebugUtil.log("empty implementation of SessionListener.onStreamDropped()");
    }

    /**
     * Session errors get no handling here beyond the log line unless a subclass overrides this.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {
        DebugUtil.log("empty implementation of SessionListener.onError()");
    }
}
