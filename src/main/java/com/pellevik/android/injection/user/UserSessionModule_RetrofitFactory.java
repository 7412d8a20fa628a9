/*
 * Supplies the session Retrofit by fetching an OkHttpClient, a BaseUrl and a JSON converter
 * factory from three providers and passing them, in that order, to UserSessionModule.retrofit. The
 * providers are fixed at construction and read on every get(), which builds a new Retrofit each
 * time without caching.
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.webservice.core.BaseUrl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class UserSessionModule_RetrofitFactory implements Factory<Retrofit> {
  private final UserSessionModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<BaseUrl> baseUrlProvider;

  private final Provider<Converter.Factory> jsonConverterFactoryProvider;

  public UserSessionModule_RetrofitFactory(
      UserSessionModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<BaseUrl> baseUrlProvider,
      Provider<Converter.Factory> jsonConverterFactoryProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.baseUrlProvider = baseUrlProvider;
    this.jsonConverterFactoryProvider = jsonConverterFactoryProvider;
  }

  @Override
  public Retrofit get() {
    // All three providers are queried before the module runs, so if any one of them throws, no
    // Retrofit is built. A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.retrofit(okHttpClientProvider.get(), baseUrlProvider.get(), jsonConverterFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(
      UserSessionModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<BaseUrl> baseUrlProvider,
      Provider<Converter.Factory> jsonConverterFactoryProvider) {
    return new UserSessionModule_RetrofitFactory(module, okHttpClientProvider, baseUrlProvider, jsonConverterFactoryProvider);
  }
}
