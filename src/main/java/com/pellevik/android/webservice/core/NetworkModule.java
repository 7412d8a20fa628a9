/*
 * Dagger module providing single shared instances of the networking pieces: the API root, a
 * logging interceptor, a Gson that knows the model adapters and rejects failed responses, a
 * Retrofit converter on that Gson, and an HTTP client.
 */
package com.pellevik.android.webservice.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class NetworkModule {

  public static final String HTTP_CLIENT = "http_client";

  private static final String TAG = NetworkModule.class.getSimpleName();


  @Provides
  @Singleton
  public BaseUrl endpoints() {
    return new BaseUrl();
  }

  @Provides
  @Singleton
  public HttpLoggingInterceptor loggingInterceptor() {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // BODY logs headers and full request and response bodies.
    logging.setLevel(HttpLoggingInterceptor.Level.BODY);
    return logging;
  }

  @Provides
  @Singleton
  public Gson gson() {
    return new GsonBuilder()
            .registerTypeAdapterFactory(AutoValueGsonFactory.create())
            .registerTypeAdapterFactory(ApiResponse.ADAPTER_FACTORY)
            .create();
  }

  @Provides
  @Singleton
  public Converter.Factory jsonConverterFactory(Gson gson) {
    return GsonConverterFactory.create(gson);
  }

  @Named(NetworkModule.HTTP_CLIENT)
  @Provides
  @Singleton
  public OkHttpClient httpClient() {
    OkHttpClient.Builder client = new OkHttpClient.Builder();
    return client.build();
  }
}
