/*
 * Supplies the session OkHttpClient by pulling a logging interceptor and a signature interceptor
 * from their providers and passing them to UserSessionModule.httpClient. get() does no caching
 * itself: each call asks both providers again and builds a fresh client, so any reuse depends on
 * whatever wraps this factory.
 */
package com.pellevik.android.injection.user;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class UserSessionModule_HttpClientFactory implements Factory<OkHttpClient> {
  private final UserSessionModule module;

  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private final Provider<UserSessionSignatureInterceptor> signatureInterceptorProvider;

  public UserSessionModule_HttpClientFactory(
      UserSessionModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<UserSessionSignatureInterceptor> signatureInterceptorProvider) {
    this.module = module;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
    this.signatureInterceptorProvider = signatureInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Dagger's Preconditions.checkNotNull turns a null from the module into a NullPointerException
    // with this message instead of passing null on.
    return Preconditions.checkNotNull(
        module.httpClient(loggingInterceptorProvider.get(), signatureInterceptorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      UserSessionModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider,
      Provider<UserSessionSignatureInterceptor> signatureInterceptorProvider) {
    return new UserSessionModule_HttpClientFactory(module, loggingInterceptorProvider, signatureInterceptorProvider);
  }
}
