/*
 * Stand-in for OpenTok's Session: the served SDK runs only on a device's native libraries, so the
 * app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client's connection to a session, kept in one in-process registry of sessions by session id:
 * every Session connected with the same id (in this process) is a client of the same session, so
 * a test can play another client (e.g. the producer) with its own Session. Listeners are called on
 * the main looper.
 * <ul>
 * <li>{@link #connect(String)} calls onConnected, then onStreamReceived for each stream the other
 * clients publish. Other clients hear onConnectionCreated (and this one hears it for each of
 * them) unless the listening session was built with connection events suppressed. The token's
 * {@code connection_data=} parameter (URL-encoded, up to the next {@code &}) becomes the
 * connection's data; a token without it gives a connection without data.</li>
 * <li>{@link #publish(PublisherKit)} creates a stream: the publisher hears onStreamCreated, the
 * other clients onStreamReceived. {@link #unpublish(PublisherKit)} gives onStreamDestroyed and
 * onStreamDropped.</li>
 * <li>{@link #sendSignal(String, String)} reaches every connected client, the sender
 * included.</li>
 * <li>{@link #disconnect()} unpublishes, drops the connection (onConnectionDestroyed to the
 * others) and calls onDisconnected.</li>
 * </ul>
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    /** Never called here: an in-process connection does not drop. */
    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public static class Builder {
        private final String sessionId;
        private boolean connectionEventsSuppressed;

        /** The API key is not checked: every key reaches the same in-process sessions. */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /** When true, the session's connection listener hears of no other client. */
        public Builder connectionEventsSuppressed(boolean suppressed) {
            this.connectionEventsSuppressed = suppressed;
            return this;
        }

        public Session build() {
            return new Session(sessionId, connectionEventsSuppressed);
        }
    }

    /** Connected sessions by session id. Guarded by itself. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final String sessionId;
    private final boolean connectionEventsSuppressed;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private ReconnectionListener reconnectionListener;
    /** This client's connection while connected, otherwise null. */
    private volatile Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    private Session(String sessionId, boolean connectionEventsSuppressed) {
        this.sessionId = sessionId;
        this.connectionEventsSuppressed = connectionEventsSuppressed;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        this.reconnectionListener = listener;
    }

    /**
     * Connects with the given token. Without a token (null or empty) the listener hears onError
     * with ConnectionFailed. A second call while connected does nothing.
     */
    public void connect(String token) {
        if (connection != null) {
            return;
        }
        if (token == null || token.isEmpty()) {
            final OpentokError error = new OpentokError(OpentokError.ErrorDomain.SessionErrorDomain,
                    OpentokError.ErrorCode.ConnectionFailed, "No token to connect with");
            post(() -> {
                if (sessionListener != null) {
                    sessionListener.onError(this, error);
                }
            });
            return;
        }
        final Connection mine = new Connection(connectionData(token));
        List<Session> others;
        synchronized (CONNECTED) {
            List<Session> clients = CONNECTED.get(sessionId);
            if (clients == null) {
                clients = new ArrayList<>();
                CONNECTED.put(sessionId, clients);
            }
            others = new ArrayList<>(clients);
            clients.add(this);
            connection = mine;
        }
        post(() -> {
            if (connection == mine && sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
        for (Session other : others) {
            Connection theirs = other.connection;
            if (theirs == null) {
                continue;
            }
            notifyConnectionCreated(theirs);
            other.notifyConnectionCreated(mine);
            for (Stream stream : other.publishedStreams()) {
                notifyStreamReceived(stream);
            }
        }
    }

    /**
     * Leaves the session: unpublishes this client's publishers, drops its subscriptions and
     * connection, then calls onDisconnected. Does nothing when not connected.
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        synchronized (subscribers) {
            subscribers.clear();
        }
        final Connection gone = connection;
        List<Session> others;
        synchronized (CONNECTED) {
            List<Session> clients = CONNECTED.get(sessionId);
            clients.remove(this);
            if (clients.isEmpty()) {
                CONNECTED.remove(sessionId);
            }
            others = new ArrayList<>(clients);
            connection = null;
        }
        for (final Session other : others) {
            other.post(() -> {
                if (other.connection != null && !other.connectionEventsSuppressed
                        && other.connectionListener != null) {
                    other.connectionListener.onConnectionDestroyed(other, gone);
                }
            });
        }
        post(() -> {
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    /**
     * Publishes the publisher's camera as a new stream (starting the camera if needed). Without a
     * connection the publisher hears onError with SessionDisconnected. Publishing a publisher
     * that is already published does nothing.
     */
    public void publish(final PublisherKit publisher) {
        if (connection == null) {
            final OpentokError error = new OpentokError(
                    OpentokError.ErrorDomain.PublisherErrorDomain,
                    OpentokError.ErrorCode.SessionDisconnected, "The session is not connected");
            post(() -> {
                if (publisher.listener != null) {
                    publisher.listener.onError(publisher, error);
                }
            });
            return;
        }
        if (publisher.stream != null) {
            return;
        }
        final Stream stream = new Stream(connection, publisher.name, publisher.publishVideo,
                publisher.width, publisher.height);
        synchronized (CONNECTED) {
            publisher.session = this;
            publisher.stream = stream;
            publishers.add(publisher);
        }
        publisher.getCapturer().startCapture();
        post(() -> {
            if (publisher.listener != null) {
                publisher.listener.onStreamCreated(publisher, stream);
            }
        });
        for (Session other : otherClients()) {
            other.notifyStreamReceived(stream);
        }
    }

    /**
     * Takes the publisher's stream out of the session: the publisher hears onStreamDestroyed and
     * the other clients onStreamDropped (their subscriptions to it end). Does nothing when the
     * publisher is not published here.
     */
    public void unpublish(final PublisherKit publisher) {
        final Stream stream;
        synchronized (CONNECTED) {
            if (publisher.session != this || publisher.stream == null) {
                return;
            }
            stream = publisher.stream;
            publisher.stream = null;
            publishers.remove(publisher);
        }
        post(() -> {
            if (publisher.listener != null) {
                publisher.listener.onStreamDestroyed(publisher, stream);
            }
        });
        for (final Session other : otherClients()) {
            synchronized (other.subscribers) {
                for (SubscriberKit subscriber : new ArrayList<>(other.subscribers)) {
                    if (subscriber.getStream().equals(stream)) {
                        other.subscribers.remove(subscriber);
                    }
                }
            }
            other.post(() -> {
                if (other.connection != null && other.sessionListener != null) {
                    other.sessionListener.onStreamDropped(other, stream);
                }
            });
        }
    }

    /**
     * Subscribes to the subscriber's stream if it is still published in this session. When the
     * stream has video, the subscriber's video listener then hears onVideoDataReceived.
     */
    public void subscribe(final SubscriberKit subscriber) {
        if (connection == null || !isPublishedHere(subscriber.getStream())) {
            return;
        }
        synchronized (subscribers) {
            if (!subscribers.contains(subscriber)) {
                subscribers.add(subscriber);
            }
        }
        if (subscriber.getStream().hasVideo()) {
            postVideoDataReceived(subscriber);
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    /** Sends a signal to every client connected to the session, this one included. */
    public void sendSignal(final String type, final String data) {
        final Connection from = connection;
        if (from == null) {
            return;
        }
        for (final Session client : clients()) {
            client.post(() -> {
                if (client.connection != null && client.signalListener != null) {
                    client.signalListener.onSignalReceived(client, type, data, from);
                }
            });
        }
    }

    /** Nothing to pause: the stand-in carries no media. */
    public void onPause() {
    }

    public void onResume() {
    }

    /** Tells the stream's subscribers that its publisher switched video off or on. */
    void videoChanged(final Stream stream, final boolean enabled) {
        stream.hasVideo = enabled;
        for (Session client : clients()) {
            List<SubscriberKit> receiving = new ArrayList<>();
            synchronized (client.subscribers) {
                for (SubscriberKit subscriber : client.subscribers) {
                    if (subscriber.getStream().equals(stream)) {
                        receiving.add(subscriber);
                    }
                }
            }
            for (final SubscriberKit subscriber : receiving) {
                client.post(() -> {
                    if (!client.isSubscribed(subscriber) || subscriber.videoListener == null) {
                        return;
                    }
                    if (enabled) {
                        subscriber.videoListener.onVideoEnabled(subscriber, "publishVideo");
                    } else {
                        subscriber.videoListener.onVideoDisabled(subscriber, "publishVideo");
                    }
                });
                if (enabled) {
                    client.postVideoDataReceived(subscriber);
                }
            }
        }
    }

    /** Calls onVideoDataReceived once per subscriber, when it first gets video. */
    private void postVideoDataReceived(final SubscriberKit subscriber) {
        post(() -> {
            if (isSubscribed(subscriber) && !subscriber.videoDataReceived
                    && subscriber.getStream().hasVideo() && subscriber.videoListener != null) {
                subscriber.videoDataReceived = true;
                subscriber.videoListener.onVideoDataReceived(subscriber);
            }
        });
    }

    private boolean isSubscribed(SubscriberKit subscriber) {
        synchronized (subscribers) {
            return connection != null && subscribers.contains(subscriber);
        }
    }

    private void notifyConnectionCreated(final Connection other) {
        post(() -> {
            if (connection != null && !connectionEventsSuppressed && connectionListener != null) {
                connectionListener.onConnectionCreated(this, other);
            }
        });
    }

    private void notifyStreamReceived(final Stream stream) {
        post(() -> {
            if (connection != null && sessionListener != null && isPublishedHere(stream)) {
                sessionListener.onStreamReceived(this, stream);
            }
        });
    }

    private boolean isPublishedHere(Stream stream) {
        for (Session client : clients()) {
            if (client.publishedStreams().contains(stream)) {
                return true;
            }
        }
        return false;
    }

    private List<Stream> publishedStreams() {
        List<Stream> streams = new ArrayList<>();
        synchronized (CONNECTED) {
            for (PublisherKit publisher : publishers) {
                streams.add(publisher.stream);
            }
        }
        return streams;
    }

    /** Every session connected with this session id, this one included if connected. */
    private List<Session> clients() {
        synchronized (CONNECTED) {
            List<Session> clients = CONNECTED.get(sessionId);
            return clients == null ? new ArrayList<>() : new ArrayList<>(clients);
        }
    }

    private List<Session> otherClients() {
        List<Session> others = clients();
        others.remove(this);
        return others;
    }

    private void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static String connectionData(String token) {
        String key = "connection_data=";
        int start = token.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = token.indexOf('&', start);
        String value = end < 0 ? token.substring(start) : token.substring(start, end);
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
