package com.pellevik.android.webservice.core;

/**
 * A RuntimeException thrown for failed Api requests, optionally carrying the server's error code.
 */
public class ApiException extends RuntimeException {

  /**
   * Null unless built with the (message, errCode) constructor; no other constructor sets it.
   */
  private String errCode;

  public ApiException() {}

  public ApiException(String message) {
    super(message);
  }

  public ApiException(String message, String errCode) {
    super(message);
    this.errCode = errCode;
  }

  public ApiException(String message, Throwable cause) {
    super(message, cause);
  }

  public ApiException(Throwable cause) {
    super(cause);
  }

  public String getErrCode() {
    return errCode;
  }
}
