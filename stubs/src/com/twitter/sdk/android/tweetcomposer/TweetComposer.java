/*
 * Stand-in for Twitter Kit's TweetComposer (not served by any registry here). Own code written
 * from the app's calls.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    private TweetComposer() {
    }

    /**
     * Opens the web tweet composer with the text filled in.
     */
    public static class Builder {

        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Starts an ACTION_VIEW intent on https://twitter.com/intent/tweet?text=TEXT (URL-encoded),
         * in a new task when the context is not an Activity.
         */
        public void show() {
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?text="
                    + Uri.encode(text == null ? "" : text));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
