package com.pellevik.android;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the live screens and the profile URL screen. They keep their own subscriptions, dialogs
 * and loading views, so it adds nothing to AppCompatActivity; the maintenance check runs app-wide
 * in MainApplication each time the app comes to the foreground.
 */
public class BaseMaintainActivity extends AppCompatActivity {
}
