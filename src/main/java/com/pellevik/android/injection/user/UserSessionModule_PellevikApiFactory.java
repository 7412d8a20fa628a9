/*
 * Holds the module and a Retrofit provider, both fixed at construction. get() does not cache, so
 * every call asks the provider again and has Retrofit create a new API proxy. A null result fails
 * with a NullPointerException.
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.webservice.api.PellevikApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Supplies the session's PellevikApi by passing the Retrofit from its provider to the module.
 */
public final class UserSessionModule_PellevikApiFactory implements Factory<PellevikApi> {
  private final UserSessionModule module;

  private final Provider<Retrofit> retrofitProvider;

  public UserSessionModule_PellevikApiFactory(UserSessionModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PellevikApi get() {
    return Preconditions.checkNotNull(
        module.pellevikApi(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Builds the same factory as the constructor, typed as Factory<PellevikApi>.
   */
  public static Factory<PellevikApi> create(UserSessionModule module, Provider<Retrofit> retrofitProvider) {
    return new UserSessionModule_PellevikApiFactory(module, retrofitProvider);
  }
}
