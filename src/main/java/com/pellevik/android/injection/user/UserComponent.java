/*
 * Dagger subcomponent for one user session, exposing that session's API client.
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.webservice.api.PellevikApi;

import dagger.Subcomponent;

@PerUserSession
@Subcomponent(modules = {UserSessionModule.class})
public interface UserComponent {

    PellevikApi api();
}
