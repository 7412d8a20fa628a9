/*
 * A Dagger factory that asks the module for its Cloudinary config map on each get() and keeps no
 * cached copy.
 */
package com.pellevik.android.webservice.upload;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Map;

public final class UploadModule_CloudinaryConfigFactory implements Factory<Map<String, String>> {
  private final UploadModule module;

  public UploadModule_CloudinaryConfigFactory(UploadModule module) {
    this.module = module;
  }

  @Override
  public Map<String, String> get() {
    // checkNotNull throws with this message if the module method ever returns null, because the
    // binding is not declared @Nullable.
    return Preconditions.checkNotNull(module.cloudinaryConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Map<String, String>> create(UploadModule module) {
    return new UploadModule_CloudinaryConfigFactory(module);
  }

  /** Proxies {@link UploadModule#cloudinaryConfig()}. */
  public static Map<String, String> proxyCloudinaryConfig(UploadModule instance) {
    return instance.cloudinaryConfig();
  }
}
