package com.pellevik.android;

import android.os.Build;
import android.provider.Settings;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.pellevik.android.injection.app.AppComponent;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates this in place of the manifest's MainApplication ("Test" + its name). The
 * real start runs; SoLoader is only told that there is no native library folder here, and the
 * device's CPU ABI is the one of the machine (Robolectric reports armeabi-v7a everywhere, which
 * makes FFmpeg ask for an ARM JNI library that no JVM here has); it has an Android ID, which
 * Robolectric leaves empty. Fresco's pipeline, the app's own with its OkHttp client, keeps encoded
 * images in Java memory and uses no native code, which a JVM lacks. Each test is a new start of
 * the process, so the one-per-process settings and Firebase app of the previous test are dropped
 * first. Play services' app issues this install its push token (PlayServicesTokens).
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        FirebaseApp.clearInstancesForTest();
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e2f8a41c07d93b6");
        SoLoader.setInTestMode();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
                "aarch64".equals(System.getProperty("os.arch")) ? "arm64-v8a" : "x86_64");
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this,
                        ReflectionHelpers.<AppComponent>getField(this, "appComponent").okHttpClient())
                .setDownsampleEnabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
        PlayServicesTokens.install(this);
    }
}
