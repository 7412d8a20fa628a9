/*
 * Stand-in for AndroidX Emoji's BundledEmojiCompatConfig (not served by any registry here:
 * androidx.emoji is not listed). Own code written from the app's calls.
 */
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

/**
 * The config for emoji bundled with the app; it carries no settings here.
 */
public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
    }
}
