/*
 * Dagger factory that obtains the API root from NetworkModule.endpoints each time get is called.
 */
package com.pellevik.android.webservice.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_EndpointsFactory implements Factory<BaseUrl> {
  private final NetworkModule module;

  public NetworkModule_EndpointsFactory (NetworkModule module) {
    this.module = module;
  }

  @Override
  public BaseUrl get() {
    // A null from the module method is rejected with this message rather than injected.
    return Preconditions.checkNotNull(module.endpoints(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BaseUrl> create(NetworkModule module) {
    return new NetworkModule_EndpointsFactory(module);
  }
}
