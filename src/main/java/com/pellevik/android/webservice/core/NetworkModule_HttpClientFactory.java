package com.pellevik.android.webservice.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Supplies the app-wide OkHttpClient named {@link NetworkModule#HTTP_CLIENT}; every get calls the
 * module again, the single instance comes from DoubleCheck in DaggerAppComponent.
 */
public final class NetworkModule_HttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  public NetworkModule_HttpClientFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    // A null client throws instead of being returned.
    return Preconditions.checkNotNull(module.httpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(NetworkModule module) {
    return new NetworkModule_HttpClientFactory(module);
  }
}
