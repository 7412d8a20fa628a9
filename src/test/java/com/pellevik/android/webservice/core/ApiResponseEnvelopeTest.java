/*
 * Checks that the Gson from NetworkModule unwraps the {status, payload} envelope into ApiResponse.
 * A successful status hands the payload on as data. A failed status makes fromJson throw
 * ApiException, which carries err_code and user_msg.
 */
package com.pellevik.android.webservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.lang.reflect.Type;

/** The {status, payload} envelope as the app's own Gson (NetworkModule.gson) reads it. */
public class ApiResponseEnvelopeTest {

    private final Gson gson = new NetworkModule().gson();
    /**
     * The TypeToken keeps the generic argument, so Gson reads payload as a JsonObject.
     */
    private final Type type = new TypeToken<ApiResponse<JsonObject>>() {}.getType();

    @Test
    public void failedStatusBecomesApiExceptionWithErrCode() {
        try {
            gson.fromJson("{\"status\":{\"success\":false,\"err_code\":\"INVALID_CLIENT_TOKEN\","
                    + "\"user_msg\":\"Please sign in again\"},\"payload\":{}}", type);
            // This is reached only if fromJson returned instead of throwing.
            fail("a failed status must throw");
        } catch (ApiException e) {
            assertEquals("INVALID_CLIENT_TOKEN", e.getErrCode());
            assertEquals("Please sign in again", e.getMessage());
        }
    }

    @Test
    public void failedStatusWithoutCodeGivesNullCode() {
        try {
            // The status here has neither a payload nor an err_code, yet the exception is still
            // thrown, with a null code.
            gson.fromJson("{\"status\":{\"success\":false}}", type);
            fail("a failed status must throw");
        } catch (ApiException e) {
            assertEquals(null, e.getErrCode());
        }
    }

    @Test
    public void successfulStatusHandsOnPayload() {
        ApiResponse<JsonObject> response = gson.fromJson(
                "{\"status\":{\"success\":true},\"payload\":{\"id\":7}}", type);
        assertTrue(response.status.isSuccess);
        // The payload object arrives in the data field.
        assertEquals(7, response.data.get("id").getAsInt());
    }
}
