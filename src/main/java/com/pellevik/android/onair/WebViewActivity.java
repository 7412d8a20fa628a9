/*
 * Shows one URL in an in-app browser with back, forward, refresh and share buttons, with
 * JavaScript and DOM storage enabled. The URL comes from the intent extra set by show. A
 * WebViewClient shows or hides the progress bar and updates the back and forward buttons on each
 * page start and finish. A WebChromeClient feeds the progress and swaps the web view for a
 * full-screen black container when the page requests a custom view. That container, and the
 * orientation change, go to MainActivity's instance rather than this activity. The share menu
 * copies the current URL, composes a mail or reposts.
 */
package com.pellevik.android.onair;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pellevik.android.BaseActivity;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ImageUtil;
import com.pellevik.android.posting.ComposeFragment;
import com.pellevik.android.webservice.NewsFeedPost;

public class WebViewActivity extends BaseActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    private NewsFeedPost post;
    private WebView webView;
    private String mUrl;

    /**
     * True while the full-screen custom view is attached; the back button hides it before
     * navigating.
     */
    private boolean videoShowing;
    private ImageButton backButton, forwardButton, refreshButton, shareButton;
    private ProgressBar progressBar;
    private FCWebChromeClient chromeClient;

    /**
     * Starts the activity with the URL in the "url" extra that onCreate reads.
     */
    public static void show(Context context, String url) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("url", url);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_web_view);
        mUrl = getIntent().getStringExtra("url");
        backButton = (ImageButton) findViewById(R.id.back_button);
        forwardButton = (ImageButton) findViewById(R.id.forward_button);
        refreshButton = (ImageButton) findViewById(R.id.refresh_button);
        shareButton = (ImageButton) findViewById(R.id.share_button);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webview);
        // enables javascript on the webview
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new FCWebViewClient());
        chromeClient = new FCWebChromeClient();
        webView.setWebChromeClient(chromeClient);

        // Loads only after both clients are set, so the first page already drives the progress bar
        // and button states.
        webView.loadUrl(getUrl());
        MainActivity.getInstance().addHorizontalScrollView(webView);
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Mirrors the web view's history in the back and forward buttons through ImageUtil. It does
     * nothing once the web view has been destroyed.
     */
    private void updateButtonStates() {
        if (webView != null) {
            ImageUtil.setImageButtonEnabled(backButton, webView.canGoBack(),
                    R.drawable.browser_icon_back);
            ImageUtil.setImageButtonEnabled(forwardButton, webView.canGoForward(),
                    R.drawable.browser_icon_forward);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves full screen before pausing, so the custom view is not left attached to
        // MainActivity's root while this activity is in the background.
        if (chromeClient != null) {
            if (chromeClient.customView != null)
                chromeClient.onHideCustomView();
        }
        webView.onPause();
    }

    @Override
    public void onResume() {
        // Resumes the web view before the superclass resume, the reverse of onPause, which pauses
        // it afterwards.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Destroyed and then nulled, so any later updateButtonStates call does nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            // Back first closes full screen and then also steps back in history.
            if (videoShowing) {
                chromeClient.onHideCustomView();
            }
            webView.goBack();
        } else if (v.getId() == R.id.forward_button) {
            webView.goForward();
        } else if (v.getId() == R.id.refresh_button) {
            webView.reload();
        } else if (v.getId() == R.id.share_button) {
            showShareMenu();
        }

    }

    private void showShareMenu() {
        // The popup is anchored to the share button but built with MainActivity's instance as its
        // context.
        PopupMenu popupMenu = new PopupMenu(MainActivity.getInstance(), shareButton);
        popupMenu.getMenuInflater().inflate(R.menu.browser_share, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    private class FCWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            updateButtonStates();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            updateButtonStates();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

    }

    private class FCWebChromeClient extends WebChromeClient {
        /**
         * Non-null only while full screen. onHideCustomView returns early when it is null, so a
         * second hide does nothing.
         */
        private RelativeLayout customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Hides the web view and wraps the page's view in a match-parent black container added
            // to MainActivity's root view, then allows sensor rotation. If that root is not found,
            // the container is not shown, but videoShowing is still set.
            webView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            customView = new RelativeLayout(MainActivity.getContext());
            customView.setBackgroundColor(Color.BLACK);
            customView.setLayoutParams(rlParam);

            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            customView.addView(view);

            customViewCallback = callback;
            RelativeLayout root = (RelativeLayout) MainActivity.getInstance().findViewById(R.id.root_view);
            if (root != null) {
                root.addView(customView);
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            videoShowing = true;
        }

        @Override
        public void onHideCustomView() {

            if (customView == null)
                return;
            customView.setVisibility(View.GONE);

            RelativeLayout root = (RelativeLayout) MainActivity.getInstance().findViewById(R.id.root_view);
            if (root != null) {
                root.removeView(customView);
                // Orientation goes back to portrait only when the container was actually removed
                // from the root.
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            webView.setVisibility(View.VISIBLE);
            customView = null;
            // the callback is notified so the page leaves full screen too
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            customViewCallback = null;
            videoShowing = false;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.copy) {
            ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // Copies the URL now loaded, which may differ from the launch URL after navigation.
            ClipData clip = ClipData.newPlainText("simple text", webView.getUrl());
            clipboard.setPrimaryClip(clip);

            return true;

        } else if (item.getItemId() == R.id.mail) {
            // The rfc822 type narrows the chooser to mail apps, and the body is HTML with the
            // current URL followed by a download link. If no app can take it, the error is logged
            // and the item still counts as handled.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, "URL from Arena");
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    Html.fromHtml(webView.getUrl()
                            + " <br/><br/><br/>You can download Arena <a href=\"http://www.arena.example\">here.</a>"));
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                DebugUtil.logError(ex);
            }
            return true;
        } else if (item.getItemId() == R.id.repost) {
            ComposeFragment.show(post);
            return true;
        }
        return false;
    }
}
