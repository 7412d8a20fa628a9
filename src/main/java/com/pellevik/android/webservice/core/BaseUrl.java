/*
 * Holds the fixed API root address, ending in a slash.
 */
package com.pellevik.android.webservice.core;

public class BaseUrl {

  private final String url;

  public BaseUrl () {
    url = "https://api.example" + "/";
  }

  public String getUrl() {
    return url;
  }
}
