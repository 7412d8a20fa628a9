/*
 * Supplies the session's signature interceptor by taking a Profile from its provider and handing
 * it to UserSessionModule.userSignatureInterceptor. That method builds the interceptor from the
 * app version and the profile's access token. Each get() builds a new interceptor.
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.webservice.Profile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserSessionModule_UserSignatureInterceptorFactory
    implements Factory<UserSessionSignatureInterceptor> {
  private final UserSessionModule module;

  private final Provider<Profile> userInfoProvider;

  public UserSessionModule_UserSignatureInterceptorFactory(
      UserSessionModule module, Provider<Profile> userInfoProvider) {
    this.module = module;
    this.userInfoProvider = userInfoProvider;
  }

  @Override
  public UserSessionSignatureInterceptor get() {
    // A null from the module becomes a NullPointerException with this message rather than being
    // returned.
    return Preconditions.checkNotNull(
        module.userSignatureInterceptor(userInfoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<UserSessionSignatureInterceptor> create(
      UserSessionModule module, Provider<Profile> userInfoProvider) {
    return new UserSessionModule_UserSignatureInterceptorFactory(module, userInfoProvider);
  }
}
