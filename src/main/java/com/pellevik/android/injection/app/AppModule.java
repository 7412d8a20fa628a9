/*
 * Supplies app-level bindings to Dagger: the MainApplication passed to the constructor, the same
 * object as the qualified Context, one private SharedPreferences file, and a singleton
 * FFmpeg-backed video processor.
 */
package com.pellevik.android.injection.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellevik.android.MainApplication;
import com.pellevik.android.common.FFVideoProcessor;
import com.pellevik.android.common.VideoProcessor;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public class AppModule {

    public static final String NAME_APP_PREFERENCES = "NAME_APP_PREFERENCES";

    private static final String SHARED_PREFERENCES_FILE = "PELLEVIK_PREFS";
    protected final MainApplication application;

    public AppModule(MainApplication application) {
        this.application = application;
    }

    @Provides
    @Singleton
    MainApplication provideApplication() {
        return application;
    }


    /**
     * Not scoped, but every call returns the same application anyway.
     */
    @Provides
    @AppContext
    Context provideContext() {
        return application;
    }

    /**
     * One private preferences file, PELLEVIK_PREFS, opened once for the whole app.
     */
    @Provides
    @Singleton
    @Named(NAME_APP_PREFERENCES)
    SharedPreferences sharedPreferences(MainApplication application) {
        return application.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Static, so it can be called without a module instance; it takes the qualified Context from
     * provideContext.
     */
    @Provides
    @Singleton
    static VideoProcessor videoProcessor(@AppContext Context context) {
        return new FFVideoProcessor(context, FFmpeg.getInstance(context));
    }

}
