/*
 * Factory that builds a VideoProcessor by passing the provided Context to the static
 * AppModule.videoProcessor.
 */
package com.pellevik.android.injection.app;

import android.content.Context;

import com.pellevik.android.common.VideoProcessor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_VideoProcessorFactory implements Factory<VideoProcessor> {
  private final Provider<Context> contextProvider;

  public AppModule_VideoProcessorFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VideoProcessor get() {
    // A null result throws a NullPointerException carrying this message instead of being returned.
    return Preconditions.checkNotNull(
        AppModule.videoProcessor(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Each call wraps the provider in a new factory; any caching is left to the caller.
   */
  public static Factory<VideoProcessor> create(Provider<Context> contextProvider) {
    return new AppModule_VideoProcessorFactory(contextProvider);
  }

  /** Proxies {@link AppModule#videoProcessor(Context)}. */
  public static VideoProcessor proxyVideoProcessor(Context context) {
    // Unlike get, returns the result without a null check.
    return AppModule.videoProcessor(context);
  }
}
