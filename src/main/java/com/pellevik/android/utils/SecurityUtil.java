package com.pellevik.android.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the Authorization value the comments and payment services check.
 */
public class SecurityUtil {

    /**
     * The secret the app and those services share.
     */
    public static final String SHARED_SECRET = "pellevik-comments-shared-secret";

    /**
     * Returns {@code base64url(payload) + "." + base64url(signature)}, where
     * <ul>
     * <li>payload is the UTF-8 JSON object of the given entries (null values left out) plus
     * {@code "iat"}: the issue time in whole seconds since 1970-01-01T00:00:00Z, e.g.
     * {@code {"token":"abc","iat":1700000000}};</li>
     * <li>signature is HMAC-SHA256, keyed with the UTF-8 bytes of {@link #SHARED_SECRET}, over the
     * ASCII bytes of the first part (the encoded payload, as it appears before the dot);</li>
     * <li>base64url is the URL-safe alphabet of RFC 4648 section 5 without padding or line
     * breaks.</li>
     * </ul>
     * A server checks the signature of the first part, then reads the claims (the app sends
     * {@code token}: the user's access token) and may check {@code iat}.
     */
    public static String generateAuthToken(Map<String, Object> claims) {
        Map<String, Object> payload = new LinkedHashMap<>(claims);
        payload.put("iat", System.currentTimeMillis() / 1000);
        String encodedPayload = encode(new Gson().toJson(payload).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SHARED_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(encodedPayload.getBytes(StandardCharsets.US_ASCII));
            return encodedPayload + "." + encode(signature);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is part of every Java and Android runtime.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
