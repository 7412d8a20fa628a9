/*
 * A Dagger factory that calls the UploadService constructor directly with values from its two
 * providers, creating a new instance on each get().
 */
package com.pellevik.android.webservice.upload;

import com.pellevik.android.common.VideoProcessor;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

public final class UploadService_Factory implements Factory<UploadService> {
  private final Provider<Map<String, String>> cloudinaryConfigProvider;
  private final Provider<VideoProcessor> videoProcessorProvider;

  public UploadService_Factory(
      Provider<Map<String, String>> cloudinaryConfigProvider,
      Provider<VideoProcessor> videoProcessorProvider) {
    this.cloudinaryConfigProvider = cloudinaryConfigProvider;
    this.videoProcessorProvider = videoProcessorProvider;
  }

  @Override
  public UploadService get() {
    // No null check is needed here, because a constructor call cannot return null.
    return new UploadService(cloudinaryConfigProvider.get(), videoProcessorProvider.get());
  }

  public static Factory<UploadService> create(
      Provider<Map<String, String>> cloudinaryConfigProvider,
      Provider<VideoProcessor> videoProcessorProvider) {
    return new UploadService_Factory(cloudinaryConfigProvider, videoProcessorProvider);
  }

  /** Proxies {@link UploadService#UploadService(Map, VideoProcessor)}. */
  public static UploadService newUploadService(Map<String,String> cloudinaryConfig, VideoProcessor videoProcessor) {
    // Lets code outside a provider build an UploadService from explicit arguments, since the
    // constructor itself is package-private.
    return new UploadService(cloudinaryConfig, videoProcessor);
  }
}
