package com.pellevik.android.webservice.core;

/**
 * Defines the callbacks used by request to respond to the result of the network request.
 */
public interface CoreObjectHandler {

  /**
   * Notifies the success of the network request.
   *
   * @param coreObject the deserialised {@code CoreObject}
   */
  public void onSuccess(CoreObject coreObject);

  /**
   * Notifies the failure of the network request.
   *
   * @param coreObject    the deserialised {@code CoreObject}
   * @param responseError whether the failure came from an error response
   */
  public void onFail(CoreObject coreObject, boolean responseError);
}
