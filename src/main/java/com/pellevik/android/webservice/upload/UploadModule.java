/*
 * A Dagger module that builds a Cloudinary config map holding only the cloud name, then passes it
 * with a VideoProcessor into a new UploadService.
 */
package com.pellevik.android.webservice.upload;

import com.pellevik.android.common.VideoProcessor;

import dagger.Module;
import dagger.Provides;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

@Module public class UploadModule {
  private static final String TAG = UploadModule.class.getSimpleName();

  public static final String CLOUDINARY_CONFIG = "cloudinary_config";

  @Provides public UploadService provideUploadService(@Named(CLOUDINARY_CONFIG) Map<String, String> cloudinaryConfig, VideoProcessor videoProcessor) {
    return new UploadService(cloudinaryConfig, videoProcessor);
  }

  @Provides @Named(CLOUDINARY_CONFIG) Map<String, String> cloudinaryConfig() {
    Map<String, String> config = new HashMap<>();
    config.put("cloud_name", "example-cloud");
    return config;
  }
}
