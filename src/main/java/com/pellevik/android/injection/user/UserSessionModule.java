/*
 * Provides the per-session objects for a user component: the logged-in profile, an OkHttp client
 * with logging and signature interceptors, a Retrofit built on that client, and the API created
 * from it. Each binding carries the session scope, so one component reuses a single instance of
 * each. The profile passed to the constructor is the source of the interceptor's access token.
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.AppSettings;
import com.pellevik.android.injection.app.PellevikOnlyRxCallAdapterFactory;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.api.PellevikApi;
import com.pellevik.android.webservice.core.BaseUrl;

import dagger.Module;
import dagger.Provides;

import java.util.List;

import javax.inject.Named;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Retrofit;

@Module
public class UserSessionModule {

    private static final String USER_HTTP_CLIENT = "user_http_client";
    private static final String USER_RETROFIT = "user_retrofit";

    private final Profile currentUser;

    public UserSessionModule (Profile user) {
        currentUser = user;
    }

    @PerUserSession @Provides
    public Profile userInfo() {
        return currentUser;
    }

    /**
     * The name lets retrofit() ask for this particular client rather than any OkHttpClient.
     */
    @PerUserSession @Provides @Named(USER_HTTP_CLIENT)
    public OkHttpClient httpClient(HttpLoggingInterceptor loggingInterceptor,
                                   UserSessionSignatureInterceptor userSignatureInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        List<Interceptor> interceptors = builder.interceptors();
        // OkHttp runs application interceptors in the order they were added, so the logger sees
        // each request before the signature interceptor adds its headers.
        interceptors.add(loggingInterceptor);
        interceptors.add(userSignatureInterceptor);

        return builder.build();
    }

    @PerUserSession @Provides @Named(USER_RETROFIT)
    public Retrofit retrofit(@Named(USER_HTTP_CLIENT) OkHttpClient okHttpClient,
                             BaseUrl baseUrl,
                             Converter.Factory jsonConverterFactory) {
        // Retrofit's baseUrl rejects a URL whose path does not end in a slash, so BaseUrl.getUrl()
        // must return one that does.
        return new Retrofit.Builder()
                .addConverterFactory(jsonConverterFactory)
                .addCallAdapterFactory(PellevikOnlyRxCallAdapterFactory.create())
                .client(okHttpClient)
                .baseUrl(baseUrl.getUrl())
                .build();
    }

    @PerUserSession @Provides
    public PellevikApi pellevikApi(@Named(USER_RETROFIT) Retrofit retrofit) {
        return retrofit.create(PellevikApi.class);
    }

    @PerUserSession @Provides
    public UserSessionSignatureInterceptor userSignatureInterceptor(Profile profile) {
        // The access token is read from the profile once, when the interceptor is built, and stays
        // fixed for as long as that interceptor is reused.
        return new UserSessionSignatureInterceptor(AppSettings.getInstance().getCurrentAppVersion(), profile.accessToken);
    }
}
