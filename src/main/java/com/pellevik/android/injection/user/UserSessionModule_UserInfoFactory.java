/*
 * Supplies the session Profile straight from UserSessionModule.userInfo, which returns the profile
 * given to the module's constructor. Because the result is null-checked, a module built with a
 * null profile throws a NullPointerException on get().
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.webservice.Profile;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserSessionModule_UserInfoFactory implements Factory<Profile> {
  private final UserSessionModule module;

  public UserSessionModule_UserInfoFactory(UserSessionModule module) {
    this.module = module;
  }

  @Override
  public Profile get() {
    return Preconditions.checkNotNull(
        module.userInfo(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Profile> create(UserSessionModule module) {
    return new UserSessionModule_UserInfoFactory(module);
  }
}
