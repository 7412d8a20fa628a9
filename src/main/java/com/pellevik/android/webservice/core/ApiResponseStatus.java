/*
 * Holds the status block of an API response; Gson fills the fields by their annotated JSON names
 * instead of calling the protected constructor.
 */
package com.pellevik.android.webservice.core;

import com.google.gson.annotations.SerializedName;

/**
 * The status part of an Api response.
 */
public class ApiResponseStatus {
  @SerializedName("success")
  public final boolean isSuccess;
  @SerializedName("err_code")
  public final String errCode;
  @SerializedName("user_msg")
  public final String userMsg;

  protected ApiResponseStatus(boolean isSuccess, String errCode, String userMsg) {
    this.isSuccess = isSuccess;
    this.errCode = errCode;
    this.userMsg = userMsg;
  }
}
