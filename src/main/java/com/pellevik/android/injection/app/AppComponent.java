/*
 * Declares the app-wide Dagger object graph built from AppModule, NetworkModule and UploadModule
 * with singleton scope, and the objects callers can pull from it. createUserComponent opens a
 * child graph for one user session.
 */
package com.pellevik.android.injection.app;

import android.content.Context;

import com.pellevik.android.MainApplication;
import com.pellevik.android.common.VideoProcessor;
import com.pellevik.android.injection.user.UserComponent;
import com.pellevik.android.injection.user.UserSessionModule;
import com.pellevik.android.webservice.core.NetworkModule;
import com.pellevik.android.webservice.upload.UploadModule;
import com.pellevik.android.webservice.upload.UploadService;
import com.google.gson.Gson;

import dagger.Component;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;

@Singleton
@Component(modules = {AppModule.class, NetworkModule.class, UploadModule.class})
public interface AppComponent {

    @AppContext Context context();

    MainApplication application();

    Gson gson();

    // Qualified so this client is told apart from other OkHttpClient bindings.
    @Named("http_client")
    OkHttpClient okHttpClient();

    VideoProcessor videoProcessor();

    UploadService uploadService();

    // sub components

    UserComponent createUserComponent(UserSessionModule userSessionModule);

}
