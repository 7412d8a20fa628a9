/*
 * A Dagger factory that builds an UploadService through UploadModule.provideUploadService instead
 * of calling the constructor. On each get() it resolves the config map and the VideoProcessor from
 * their providers, so every call yields a new service.
 */
package com.pellevik.android.webservice.upload;

import com.pellevik.android.common.VideoProcessor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class UploadModule_ProvideUploadServiceFactory implements Factory<UploadService> {
  private final UploadModule module;
  private final Provider<Map<String, String>> cloudinaryConfigProvider;
  private final Provider<VideoProcessor> videoProcessorProvider;

  public UploadModule_ProvideUploadServiceFactory(
      UploadModule module,
      Provider<Map<String, String>> cloudinaryConfigProvider,
      Provider<VideoProcessor> videoProcessorProvider) {
    this.module = module;
    this.cloudinaryConfigProvider = cloudinaryConfigProvider;
    this.videoProcessorProvider = videoProcessorProvider;
  }

  @Override
  public UploadService get() {
    // The config provider is resolved before the processor provider. A null result from the module
    // method fails here with the given message rather than reaching callers.
    return Preconditions.checkNotNull(
        module.provideUploadService(cloudinaryConfigProvider.get(), videoProcessorProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UploadService> create(
      UploadModule module,
      Provider<Map<String, String>> cloudinaryConfigProvider,
      Provider<VideoProcessor> videoProcessorProvider) {
    // Only stores the three dependencies; nothing is resolved until get() is called.
    return new UploadModule_ProvideUploadServiceFactory(module, cloudinaryConfigProvider, videoProcessorProvider);
  }
}
