/*
 * Shows a web page for one settings entry inside a WebView with a progress bar. The entry's title
 * and lookup key travel as fragment arguments. show() builds the fragment and hands it to the main
 * activity; onCreateView inflates the layout, connects both client classes to the progress bar,
 * then calls loadUrl. For a logged-in user loadUrl asks the web service for the URL; otherwise it
 * picks one of four built-in pages by key, and a missing URL ends in an error alert naming the
 * title. The WebView is destroyed and its field cleared when the view or fragment goes away, and
 * the back button first walks the WebView history.
 */
package com.pellevik.android.settings;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingsWebViewFragment extends Fragment implements NavigationBarInfo.Provider {
    public static HashMap<String, String> urls;
    /**
     * Both values go into the arguments bundle, so they survive fragment recreation; getKey and
     * getSettingsTitle read them back from there.
     */
    public static void show(String title, String key) {

        SettingsWebViewFragment fragment = new SettingsWebViewFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("key", key);
        fragment.setArguments(args);

        MainActivity.getInstance().showFragment(fragment, true, "web-settings", true);
    }

    /**
     * Returns null when no "key" argument was set; in the logged-out branch no page matches null,
     * so the error alert is shown.
     */
    public String getKey() {
        return getArguments().getString("key", null);
    }

    private ProgressBar progressBar;
    private WebView webView;
    public String getUrl(){ return "sportsclub-org.example";}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Empties the container before inflating with attachToRoot false; the fragment manager
        // attaches the returned view itself.
        container.removeAllViews();

        View rootView = inflater.inflate(R.layout.settings_web_view, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        webView = (WebView) rootView.findViewById(R.id.webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new FCWebViewClient());
        webView.setWebChromeClient(new FCWebChromeClient());

        // Loading starts only after webView is assigned, because loadUrl works on the field.
        loadUrl();

        return rootView;
    }

    public void loadUrl() {

        // Only LOGGED_IN takes the service path; every other login state, including one still
        // logging in, uses the built-in pages below.
        if (AppSettings.getInstance().loginState == AppSettings.LoginState.LOGGED_IN) {

            // Logged-in users get the page URLs from the service
            WebService.getPolicyOptions(new FCJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject serviceResponse) {
                    DebugUtil.log("URL LOad: " + serviceResponse.toString());

                    // A null payload leaves url null, which leads to the error alert below.
                    JSONObject response = WebService.ifSuccessReturnPayload(serviceResponse);
                    String url = null;

                    if (response != null) {
                        // The setting's key names the field in the payload; a missing field gives
                        // null rather than an empty string, so it is caught by the null check.
                        url = response.optString(getKey(), null);
                    }

                    // The reply arrives asynchronously, and the view may have been destroyed
                    // meanwhile; both destroy paths null the field, so the result is then dropped
                    // without loading or alerting.
                    if (webView == null) {
                        return;
                    }

                    if (url != null) {
                        webView.loadUrl(url);
                    }
                    else {
                        AlertUtil.show("Loading Error", "Unable to retrieve the " + getSettingsTitle() + ". Please try again later.");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

                    // A failed request ends in the same alert as a missing URL, and no retry is
                    // made.
                    AlertUtil.show("Loading Error", "Unable to retrieve the " + getSettingsTitle() + ". Please try again later.");
                }
            });
        }


        else {
            String url = null;
            String key = getKey();
            // Keys are compared exactly, with the literal first so a null key is fine; any other
            // key leaves url null.
            if ("aup_url".equals(key)) {
                url = "http://sportsclub.example/aup.html";
            } else if ("pp_url".equals(key)) {
                url = "http://sportsclub.example/pp.html";
            } else if ("tos_url".equals(key)) {
                url = "http://sportsclub.example/tos.html";
            } else if ("faq_url".equals(key)) {
                url = "http://sportsclub.example/faq.html";
            }
            if (url != null) {
                webView.loadUrl(url);
            }
            else {
                AlertUtil.show("Loading Error", "Unable to retrieve the " + getSettingsTitle() + ". Please try again later.");
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume(){
        webView.onResume();
        super.onResume();
    }
    @Override
    public void onDestroyView() {
        // Either this method or onDestroy may run first; clearing the field makes the second check
        // fail, so each WebView is destroyed once.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // The WebView is normally destroyed in onDestroyView; any instance still held is destroyed
        // here. The field is cleared so the destroyed instance is not kept.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    private String getSettingsTitle() {

        Bundle args = getArguments();
        // Falls back to "Settings" when no title was given; the result feeds both the navigation
        // bar title and the alert text.
        String title = args.getString("title", "Settings");
        return title;
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {

        return new NavigationBarInfo() {
            @Override
            public String getTitle() {

                return getSettingsTitle();
            }

            @Override
            public boolean handleLeftClick() {

                // Returning true marks the click as handled by stepping back one page; once the
                // history is empty it returns false and leaves the click unhandled.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        };
    }

    private class FCWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Runs for every page start, including pages reached through links, and onPageFinished
            // hides the bar again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets the WebView load each link itself, inside this fragment.
            return false;
        }
    }

    private class FCWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            // Passes the WebView's 0 to 100 progress value to the bar unchanged.
            progressBar.setProgress(newProgress);
        }
    }
}
