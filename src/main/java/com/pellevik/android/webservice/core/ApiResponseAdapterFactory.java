/*
 * Turns failed API responses into exceptions while Gson reads them. The read hook sees the raw
 * JSON tree before the delegate adapter builds the object. When the status object's success flag
 * is false, it throws ApiException with the server's user message and error code, so no failed
 * response object is returned. Writing passes through unchanged.
 */
package com.pellevik.android.webservice.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

/**
 * Checks the status of responses that follow schema {status:{}, payload:{...}} and throws an
 * {@link ApiException} when the status is not successful.
 *
 * @param <T> The Type of the class wrapping the payload data
 */
public class ApiResponseAdapterFactory<T extends ApiResponse> extends HookedJsonAdapterFactory<T> {

  private static final String KEY_STATUS = "status";
  private static final String KEY_SUCCESS = "success";
  private static final String KEY_ERR_CODE = "err_code";
  private static final String KEY_USER_MSG = "user_msg";

  public ApiResponseAdapterFactory(Class<T> cls) {
    super(cls);
  }

  @Override
  protected JsonElement hookRead(JsonElement element, TypeToken<T> type, TypeAdapter<T> delegate, Gson gson) {
    // Arrays, primitives and JSON null go to the delegate untouched.
    if (!element.isJsonObject()) {
      return element;
    }

    JsonObject jsonObj = element.getAsJsonObject();
    if (jsonObj.has(KEY_STATUS)) {
      JsonObject statusObj = jsonObj.getAsJsonObject(KEY_STATUS);
      // A response without a status key is deserialized normally; with one, success is read as a
      // boolean and false leads to the exception.
      if (!statusObj.getAsJsonPrimitive(KEY_SUCCESS).getAsBoolean()) {
        element = handleResultNotOk(statusObj);
      }
    }

    return element;
  }

  /**
   * Never returns normally; the JsonElement return type only lets hookRead assign its result.
   */
  private JsonElement handleResultNotOk(JsonObject statusObj) {
    JsonPrimitive errCodeKV = statusObj.getAsJsonPrimitive(KEY_ERR_CODE);
    JsonPrimitive userMsgKV = statusObj.getAsJsonPrimitive(KEY_USER_MSG);
    // Missing keys become null, so the exception may carry neither message nor code.
    final String errCode = errCodeKV != null ? errCodeKV.getAsString() : null;
    final String userMsg = userMsgKV != null ? userMsgKV.getAsString() : null;

    throw new ApiException(userMsg, errCode);
  }

  @Override
  protected JsonElement hookWrite(T value, JsonElement element, TypeToken<T> type, TypeAdapter<T> delegate, Gson gson) {
    return element;
  }
}
