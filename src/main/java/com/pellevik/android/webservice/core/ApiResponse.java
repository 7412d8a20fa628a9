package com.pellevik.android.webservice.core;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;

/**
 * A Base class for responses that follow schema {status:{}, payload:{...}}
 *
 * @param <T> The Type of the class wrapping the payload data
 */
public class ApiResponse<T> {

  /**
   * Matches only the exact raw class ApiResponse, so subclasses of ApiResponse are not
   * status-checked.
   */
  public static final TypeAdapterFactory ADAPTER_FACTORY = new ApiResponseAdapterFactory<>(ApiResponse.class);

  @SerializedName("payload")
  public final T data;

  @SerializedName("status")
  public final ApiResponseStatus status;

  public ApiResponse(T data, ApiResponseStatus status) {
    this.data = data;
    this.status = status;
  }
}
