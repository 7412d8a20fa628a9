/*
 * Holds one app-wide user session. Logging in builds a session component from the app component,
 * and logging out drops it. api() rebuilds a component from the stored current user whenever none
 * exists.
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainApplication;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.api.PellevikApi;

public final class UserOperations {
    private static UserOperations instance;

    private UserOperations() {
    }

    public static UserOperations getInstance() {
        if (instance == null) {
            instance = new UserOperations();
        }
        return instance;
    }

    private UserComponent userComponent;

    /**
     * Replaces any existing component, so a second login starts a fresh set of session-scoped
     * objects.
     */
    public void onLoggedIn(Profile user) {
        userComponent = MainApplication.getAppComponent()
                .createUserComponent(new UserSessionModule(user));
    }

    public void onLoggedOut() {
        userComponent = null;
    }

    public boolean loggedIn() {
        return userComponent != null;
    }

    /**
     * After onLoggedOut, calling this logs in again as a side effect, so loggedIn() becomes true.
     */
    public PellevikApi api() {
        if (userComponent == null) {
            final Profile user = AppSettings.getInstance().currentUser;
            onLoggedIn(user);
        }
        return userComponent.api();
    }
}
