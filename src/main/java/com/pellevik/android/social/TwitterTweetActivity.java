/*
 * Opens Twitter's web tweet composer in a WebView, prefilled with the text passed in the "tweet"
 * extra, and lets the user post from that page.
 */
package com.pellevik.android.social;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterTweetActivity extends Activity {
    public static final String TWEET = "tweet";
    public static final int TWEET_FAIL = 0;
    public static final int TWEET_SUCCESS = 1;
    private static final String INTENT_URL = "https://twitter.com/intent/tweet";

    private View loading;
    private WebView webView;

    /**
     * When true, the next finished page load closes the activity instead of revealing the page.
     */
    private boolean finishOnLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_login);

        loading = findViewById(R.id.loading);
        webView = (WebView) findViewById(R.id.webview);
        // The spinner from the shared layout is hidden from the start, so the page appears as it
        // loads.
        loading.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugUtil.log("loading url: " + url);
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (finishOnLoad) {
                    finish();
                } else {
                    super.onPageFinished(view, url);
                    loading.setVisibility(View.GONE);
                }
            }
        });

        String tweet = getIntent().getStringExtra(TWEET);
        String intentUrl = null;
        try {
            // The text is URL-encoded into the text query parameter, e.g. "hi there" becomes
            // "?text=hi+there"; a missing extra throws inside encode and is logged by the generic
            // catch, leaving intentUrl null.
            intentUrl = INTENT_URL + "?text=" + URLEncoder.encode(tweet, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugUtil.logError(e);
        } catch (Exception e) {
            DebugUtil.logError(e);
        }

        webView.loadUrl(intentUrl);
    }
}
