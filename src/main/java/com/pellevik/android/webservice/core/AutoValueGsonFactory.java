package com.pellevik.android.webservice.core;

import com.google.gson.TypeAdapterFactory;

/**
 * AutoValueGsonFactory allows us to serialize and deserialize AutoValue classes
 * with Gson.
 */
public abstract class AutoValueGsonFactory implements TypeAdapterFactory {

  /**
   * Returns the concrete subclass, which dispatches to each model's own typeAdapter.
   */
  public static TypeAdapterFactory create() {
    return new AutoValueGson_AutoValueGsonFactory();
  }
}
