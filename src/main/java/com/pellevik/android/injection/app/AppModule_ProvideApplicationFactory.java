/*
 * Dagger factory for the MainApplication an AppModule holds. create and the constructor only keep
 * the module, and each get asks it again.
 */
package com.pellevik.android.injection.app;

import com.pellevik.android.MainApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the MainApplication the module was built with.
 */
public final class AppModule_ProvideApplicationFactory implements Factory<MainApplication> {
  private final AppModule module;

  public AppModule_ProvideApplicationFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public MainApplication get() {
    // A null from provideApplication throws a NullPointerException with this message instead of
    // being injected.
    return Preconditions.checkNotNull(
        module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MainApplication> create(AppModule module) {
    return new AppModule_ProvideApplicationFactory(module);
  }
}
