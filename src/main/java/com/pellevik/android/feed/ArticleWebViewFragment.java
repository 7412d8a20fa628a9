/*
 * Shows a web page inside the app with back, forward, refresh and share buttons. A static show
 * call stores the URL in the arguments bundle and hands the fragment to the main activity.
 * onCreateView wires the buttons, enables JavaScript and DOM storage, and loads that URL. The page
 * client shows the progress bar and refreshes the button states at each page start and finish,
 * while the chrome client feeds load progress to the bar and moves fullscreen video into an
 * overlay on the activity's root layout. Lifecycle methods pause, resume and finally destroy the
 * WebView, closing any fullscreen overlay first on pause.
 */
package com.pellevik.android.feed;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.ImageUtil;
import com.pellevik.android.posting.ComposeFragment;
import com.pellevik.android.webservice.NewsFeedPost;

/**
 * Acts as the click listener for all four toolbar buttons and as the item listener for the share
 * popup menu.
 */
public class ArticleWebViewFragment extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    private WebView webView;
    private ProgressBar progressBar;
    private FCWebChromeClient chromeClient;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton shareButton;
    /**
     * True between onShowCustomView and onHideCustomView; the back button checks it so it can
     * close the fullscreen overlay before navigating.
     */
    private boolean videoShowing;
    /**
     * Set only through the two-argument show and used as the repost target; unlike the URL, it is
     * not put in the arguments bundle.
     */
    private NewsFeedPost post;

    /**
     * Opens the page with no post attached, so the repost item later passes null to
     * ComposeFragment.show.
     */
    public static void show(String url) {
        show(url, null);
    }

    public static void show(String url, NewsFeedPost post) {
        ArticleWebViewFragment fragment = new ArticleWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.post = post;
        fragment.setArguments(bundle);
        MainActivity.getInstance().showFragment(fragment, true, "web", true);
    }

    public String getUrl() {
        // Returns null when the arguments hold no url entry.
        return getArguments().getString("url", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever views the container already holds before this layout is inflated into
        // it.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.article_web_view, container, false);
        backButton = (ImageButton) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(this);
        refreshButton = (ImageButton) view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(this);
        shareButton = (ImageButton) view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Find webview component
        webView = (WebView) view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new FCWebViewClient());
        chromeClient = new FCWebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(getUrl());
        // Registers this WebView with the activity; onDestroyView removes the same instance before
        // destroying it.
        MainActivity.getInstance().addHorizontalScrollView(webView);
        return view;
    }

    /**
     * Enables or greys out back and forward from the WebView's own history; the null check skips
     * this once the view has been destroyed.
     */
    private void updateButtonStates() {
        if (webView != null) {
            ImageUtil.setImageButtonEnabled(backButton, webView.canGoBack(), R.drawable.browser_icon_back);
            ImageUtil.setImageButtonEnabled(forwardButton, webView.canGoForward(), R.drawable.browser_icon_forward);
        }
    }

    /**
     * Keeps navigation inside this WebView and ties the progress bar and button states to page
     * loads.
     */
    private class FCWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself rather than handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar appears at each page start and hides at finish; onProgressChanged fills it
            // in between.
            progressBar.setVisibility(View.VISIBLE);
            updateButtonStates();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            updateButtonStates();
        }
    }

    private class FCWebChromeClient extends WebChromeClient {
        /**
         * Black full-screen wrapper around the video view; null whenever no video is fullscreen,
         * which onHideCustomView and onPause both check.
         */
        private RelativeLayout customView;
        /**
         * Held so onHideCustomView can report the end of fullscreen to the WebView.
         */
        private CustomViewCallback customViewCallback;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Hides the page and lays the supplied video view over the whole root layout inside a
            // black wrapper.
            webView.setVisibility(View.GONE);

            customView = new RelativeLayout(MainActivity.getContext());
            customView.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams containerBounds = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            customView.setLayoutParams(containerBounds);
            RelativeLayout.LayoutParams layoutParameters =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParameters);
            customView.addView(view);
            customViewCallback = callback;
            RelativeLayout root = (RelativeLayout) MainActivity.getInstance().findViewById(R.id.root_view);
            // Without a root_view the wrapper is built but never attached and orientation is left
            // alone, yet videoShowing is still set.
            if (root != null) {
                root.addView(customView);
                // Lets the sensor rotate the screen while video is fullscreen; onHideCustomView
                // locks it back to portrait.
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            videoShowing = true;
        }

        @Override
        public void onHideCustomView() {
            // Returning early makes repeated calls harmless, for example when onPause has already
            // closed the overlay.
            if (customView == null)// not fullscreen
            {
                return;
            }

            // Hide the custom view.
            customView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            RelativeLayout root = (RelativeLayout) MainActivity.getInstance().findViewById(R.id.root_view);
            if (root != null) {
                root.removeView(customView);
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The page becomes visible again only while the fragment still has a view.
            if (getView() != null) {
                webView.setVisibility(View.VISIBLE);
            }
            customView = null;
            // The callback is told the view is hidden unless its class name contains .chromium.,
            // in which case it is only dropped.
            if (customViewCallback != null && !customViewCallback.getClass().getName()
                    .contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }
            customViewCallback = null;
            videoShowing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any fullscreen video so the overlay is removed from the root layout and
        // orientation returns to portrait before pausing.
        if (chromeClient != null && chromeClient.customView != null) {
            chromeClient.onHideCustomView();
        }
        webView.onPause();
    }

    @Override
    public void onResume() {
        // The WebView resumes before the superclass call, the reverse of the order in onPause.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Must run while webView is still set; the WebView is destroyed and nulled right after.
        MainActivity.getInstance().removeHorizontalScrollView(webView);
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // onDestroyView has normally destroyed and nulled the WebView already, so this guard skips
        // a second destroy.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            // Closes the fullscreen video first so going back lands on the visible page.
            if (videoShowing) {
                chromeClient.onHideCustomView();
            }
            webView.goBack();
        } else if (view.getId() == R.id.forward_button) {
            webView.goForward();
        } else if (view.getId() == R.id.refresh_button) {
            webView.reload();
        } else if (view.getId() == R.id.share_button) {
            showShareMenu();
        }
    }

    private void showShareMenu() {
        // Anchors the popup to the share button and routes item taps to onMenuItemClick.
        PopupMenu menu = new PopupMenu(MainActivity.getInstance(), shareButton);
        menu.getMenuInflater().inflate(R.menu.browser_share, menu.getMenu());
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    /**
     * Returns true for the copy, mail and repost items and false for any other.
     */
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.copy) {
            ClipboardManager clipboard = (ClipboardManager) MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the WebView's current URL, which can differ from the starting argument after
            // navigation.
            ClipData clip = ClipData.newPlainText("simple text", webView.getUrl());
            clipboard.setPrimaryClip(clip);
            return true;

        } else if (item.getItemId() == R.id.mail) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle mail.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"URL from Sportvox");
            // Html.fromHtml turns the line breaks and the link after the URL into styled text.
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(webView.getUrl() +
                    " <br/><br/><br/>You can download Sportvox <a href=\"http://www.sportvox.example\">here.</a>"));
            try {
                startActivity(Intent.createChooser(sendIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                DebugUtil.logError(ex);
            }
            return true;

        } else if (item.getItemId() == R.id.repost) {
            // Hands the attached post to the compose screen; it is null when the fragment was
            // opened through the one-argument show.
            ComposeFragment.show(post);
            return true;
        }

        return false;
    }
}
