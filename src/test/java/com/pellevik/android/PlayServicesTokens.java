package com.pellevik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push-token part of Google Play services' app on the phone (none under a JVM).
 * Installed with the app, it issues this install a token of its own making, answers firebase-iid's
 * requests for it (the library's messenger to Play services, shadowed here), and on request issues
 * a new one and hands the app's INSTANCE_ID_EVENT service the event, as Play services does.
 * TestMainApplication installs it for the start and every test; robolectric.properties names it.
 */
@Implements(className = "com.google.firebase.iid.zzao")
public class PlayServicesTokens {
    private static final String PACKAGE = "com.google.android.gms";
    private static volatile String token;

    /**
     * Play services' app, with the permission and the receiver that firebase-iid looks for, and the
     * screen that Google sign-in hands off to.
     */
    static void install(Context context) {
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        app.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(app);
        ComponentName requests = new ComponentName(PACKAGE, PACKAGE + ".TokenRequests");
        packages.addReceiverIfNotPresent(requests);
        packages.addIntentFilterForReceiver(requests, new IntentFilter("com.google.iid.TOKEN_REQUEST"));
        ComponentName signIn = new ComponentName(PACKAGE, PACKAGE + ".SignIn");
        packages.addActivityIfNotPresent(signIn);
        IntentFilter signInFilter = new IntentFilter("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        signInFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(signIn, signInFilter);
        token = null;
        issueNewToken(context);
    }

    /** Issues this install a new token, which the app's INSTANCE_ID_EVENT service then hears of. */
    public static void issueNewToken(Context context) {
        boolean hadOne = token != null;
        token = "play-" + UUID.randomUUID();
        new Thread(() -> {
            try {
                String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
                if (hadOne) {
                    FirebaseInstanceId.getInstance().deleteToken(sender, "*");
                }
                FirebaseInstanceId.getInstance().getToken(sender, "*");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
                String service = context.getPackageManager().resolveService(event, 0).serviceInfo.name;
                try {
                    Robolectric.buildService(Class.forName(service).asSubclass(Service.class), event)
                            .create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }).start();
    }

    /** Play services' answer to a token request (or to its deletion). */
    @Implementation
    protected Bundle zza(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString(request.containsKey("delete") ? "unregistered" : "registration_id", token);
        return answer;
    }
}
