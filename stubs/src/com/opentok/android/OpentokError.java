/*
 * Stand-in for OpenTok's OpentokError: the served SDK runs only on a device's native libraries, so
 * the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

/** An error reported to a session, publisher or subscriber listener. */
public class OpentokError {

    /** Which kind of object reported the error. */
    public enum ErrorDomain {
        SessionErrorDomain,
        PublisherErrorDomain,
        SubscriberErrorDomain
    }

    public enum ErrorCode {
        /** connect() could not connect, e.g. without a token. */
        ConnectionFailed,
        /** An established connection was lost. */
        ConnectionDropped,
        /** The call needs a connected session. */
        SessionDisconnected
    }

    private final ErrorDomain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorDomain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorDomain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
