package com.pellevik.android.common;

/**
 * Times as the iOS apps exchange them: seconds since the reference date 2001-01-01T00:00:00Z, as a
 * double (an NSDate's timeIntervalSinceReferenceDate).
 */
public class NSDate {

    /**
     * Seconds from 1970-01-01T00:00:00Z to the reference date 2001-01-01T00:00:00Z.
     */
    private static final long REFERENCE_DATE_POSIX_SECONDS = 978307200L;

    public static double currentTimeIntervalSinceReferenceDate() {
        return System.currentTimeMillis() / 1000.0 - REFERENCE_DATE_POSIX_SECONDS;
    }

    /**
     * For example 0.0 is 978307200000 ms, and 1.5 is 978307201500 ms.
     */
    public static long nsdateToPosixMilliseconds(double secondsSinceReferenceDate) {
        return Math.round((secondsSinceReferenceDate + REFERENCE_DATE_POSIX_SECONDS) * 1000);
    }
}
