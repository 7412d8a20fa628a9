package com.pellevik.android;

import android.os.Build;

import com.facebook.soloader.SoLoader;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates this in place of the manifest's MainApplication ("Test" + its name). The
 * real start runs; SoLoader is only told that there is no native library folder here, and the
 * device's CPU ABI is the one of the machine (Robolectric reports armeabi-v7a everywhere, which
 * makes FFmpeg ask for an ARM JNI library that no JVM here has). Each test is a new start of the
 * process, so the one-per-process settings object of the previous test is dropped first.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        SoLoader.setInTestMode();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
                "aarch64".equals(System.getProperty("os.arch")) ? "arm64-v8a" : "x86_64");
        super.onCreate();
    }
}
