/*
 * Runs a three-legged OAuth sign-in with Twitter inside a WebView and links the resulting account
 * to the current user on the app's own backend. The backend signs each Twitter call. First it
 * returns an Authorization header for the request-token step, which the activity posts to Twitter
 * with OkHttp before opening Twitter's authenticate page. The activity then catches the redirect
 * to the callback URL and asks the backend for a second signed header carrying the verifier. It
 * exchanges that header for an access token and sends the token to the backend, keeping the
 * request token and its secret in fields between the two legs; each outcome finishes the activity
 * with one of the three public result codes.
 */
package com.pellevik.android.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.GetTwitterAccessTokenHeaderBody;
import com.pellevik.android.webservice.model.GetTwitterRequestTokenHeaderBody;
import com.pellevik.android.webservice.model.GetTwitterTokenHeaderResponse;
import com.pellevik.android.webservice.model.LinkSocialAccountBody;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TwitterLoginActivity extends Activity {
    /**
     * Result codes passed to setResult; the failure code also carries a "message" extra, while
     * cancel and success carry no data.
     */
    public static final int LOGIN_SUCCESS = 1000;
    public static final int LOGIN_FAIL = 10001;
    public static final int LOGIN_CANCELED = 10002;

    /**
     * Sent to the backend as the OAuth callback and matched by substring in
     * shouldOverrideUrlLoading, so any navigation whose URL contains it ends the web step.
     */
    private static final String CALLBACK_URL = "https://client.app.example/";
    private static final String TWITTER_BASE = "https://api.twitter.com";
    /**
     * Request token and secret from the first leg; parseVerifier compares the redirect's token
     * against oauthToken, and getAccessTokenHeader sends both to the backend.
     */
    private String oauthToken;
    private String oauthTokenSecret;

    private View loading;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_login);

        loading = findViewById(R.id.loading);
        webView = (WebView) findViewById(R.id.webview);
        // Routes WebView navigation: the callback redirect is consumed and parsed, any URL without
        // "twitter" in it aborts the login, and everything else loads normally.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(CALLBACK_URL)) {
                    parseVerifier(url);
                    return true;
                }

                // Tested after the callback check because the callback host does not contain
                // "twitter" and would otherwise be treated as an error.
                if (!url.contains("twitter")) {
                    handleError();
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner hides once a page finishes; parseVerifier shows it again while the
                // token exchange runs.
                loading.setVisibility(View.GONE);
            }
        });

        // Starts the chain; the WebView stays empty until the request token arrives and loadUrl is
        // called.
        getRequestTokenHeader();
    }

    private void getRequestTokenHeader() {
        MainActivity.setContext(getApplicationContext());
        String url = WebService.getDefaultEndpoint("/v2/twitter/requesttoken/header");
        GetTwitterRequestTokenHeaderBody body = new GetTwitterRequestTokenHeaderBody(CALLBACK_URL);
        // The backend builds the signed Authorization header; the call runs on the io scheduler
        // and delivers its result on the main thread.
        UserOperations.getInstance().api().getTwitterRequestTokenHeader(url, body)
                .filter(new Func1<ApiResponse<GetTwitterTokenHeaderResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<GetTwitterTokenHeaderResponse> response) {
                        // Throwing rather than returning false sends a null or headerless response
                        // to the error subscriber, so filter never drops an item and map can
                        // dereference data without a check.
                        if (response == null || response.data == null || response.data.header() == null) {
                            throw new RuntimeException("error response");
                        }

                        return true;
                    }
                }).map(new Func1<ApiResponse<GetTwitterTokenHeaderResponse>, String>() {
            @Override
            public String call(ApiResponse<GetTwitterTokenHeaderResponse> response) {
                return response.data.header();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String header) {
                        requestRequestToken(header);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        handleError();
                    }
                });
    }

    /**
     * Posts an empty form to Twitter's request_token endpoint with the backend-signed header;
     * OkHttp runs enqueue callbacks on its own worker thread, which is why parseRequestToken
     * reaches the WebView through loadUrl.
     */
    private void requestRequestToken(final String header) {
        OkHttpClient okHttpClient = MainApplication.getAppComponent().okHttpClient();
        FormBody formBody = new FormBody.Builder().build();
        final Request request = new Request.Builder()
                .url(TWITTER_BASE + "/oauth/request_token")
                .method("POST", formBody)
                .header("Authorization", header)
                .build();

        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugUtil.logError(e);
                handleError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DebugUtil.log(">>>>>>>>>>>>>>>>" + response);

                // Only a 200 is parsed; string() reads the body to the end, while any other status
                // closes the response explicitly before failing.
                if (response.code() == 200) {
                    parseRequestToken(response.body().string());
                } else {
                    response.close();
                    handleError();
                }
            }
        });
    }

    /**
     * Twitter answers with a form-encoded body, so prefixing "?" turns it into a URI whose query
     * URLEncodedUtils can split; for example
     * "oauth_token=A&oauth_token_secret=B&oauth_callback_confirmed=true" yields three pairs,
     * stores A and B, and sets confirmed.
     */
    private void parseRequestToken(String str) {
        List<NameValuePair> params = null;
        try {
            URI uri = new URI("?" + str);
            params = URLEncodedUtils.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            DebugUtil.logError(e);
        }
        // A URI syntax error leaves params null, so confirmed stays false and the login fails.
        boolean confirmed = false;
        if (params != null) {
            for (NameValuePair pair : params) {
                if ("oauth_token".equals(pair.getName())) {
                    oauthToken = pair.getValue();
                } else if ("oauth_token_secret".equals(pair.getName())) {
                    oauthTokenSecret = pair.getValue();
                } else if ("oauth_callback_confirmed".equals(pair.getName()) && "true".equals(pair.getValue())) {
                    confirmed = true;
                }
            }
        }

        // Twitter must confirm the callback; otherwise the flow stops before any page is shown.
        if (confirmed) {
            loadUrl(TWITTER_BASE + "/oauth/authenticate?oauth_token=" + oauthToken);
        } else {
            handleError();
        }
    }

    private void loadUrl(final String url) {
        // Loads directly when already on the main thread and otherwise posts to the WebView, since
        // the caller may be an OkHttp callback thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            webView.loadUrl(url);
        } else {
            webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    private void parseVerifier(String url) {
        // Swaps the WebView for the spinner so the callback page is never displayed during the
        // exchange.
        loading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        List<NameValuePair> params = null;
        try {
            URI uri = new URI(url);
            params = URLEncodedUtils.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            DebugUtil.logError(e);
        }

        String verifier = null;
        boolean validToken = false;
        if (params != null) {
            for (NameValuePair pair : params) {
                if ("oauth_token".equals(pair.getName()) && oauthToken.equals(pair.getValue())) {
                    validToken = true;
                } else if ("oauth_verifier".equals(pair.getName())) {
                    verifier = pair.getValue();
                }
            }
        }

        if (!validToken || verifier == null) {
            handleError();
        } else {
            getAccessTokenHeader(verifier);
        }
    }

    /**
     * Second leg: the backend signs the access-token request from the request token, its secret
     * and the verifier, with the same error routing as getRequestTokenHeader.
     */
    private void getAccessTokenHeader(String verifier) {
        String url = WebService.getDefaultEndpoint("/v2/twitter/accesstoken/header");
        GetTwitterAccessTokenHeaderBody body = new GetTwitterAccessTokenHeaderBody(oauthToken, oauthTokenSecret, verifier);
        UserOperations.getInstance().api().getTwitterAccessTokenHeader(url, body)
                .filter(new Func1<ApiResponse<GetTwitterTokenHeaderResponse>, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse<GetTwitterTokenHeaderResponse> response) {
                        if (response == null || response.data == null || response.data.header() == null) {
                            throw new RuntimeException("error response");
                        }

                        return true;
                    }
                }).map(new Func1<ApiResponse<GetTwitterTokenHeaderResponse>, String>() {
            @Override
            public String call(ApiResponse<GetTwitterTokenHeaderResponse> response) {
                return response.data.header();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String header) {
                        requestAccessToken(header);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        handleError();
                    }
                });
    }

    /**
     * No method is set, so OkHttp sends a GET to access_token with the signed header; response
     * handling mirrors requestRequestToken.
     */
    private void requestAccessToken(String header) {
        OkHttpClient okHttpClient = MainApplication.getAppComponent().okHttpClient();
        final Request request = new Request.Builder()
                .url(TWITTER_BASE + "/oauth/access_token")
                .addHeader("Authorization", header)
                .build();

        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugUtil.logError(e);
                handleError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                DebugUtil.log(">>>>>>>>>>>>>>>>" + response);

                if (response.code() == 200) {
                    parseAccessToken(response.body().string());
                } else {
                    response.close();
                    handleError();
                }
            }
        });
    }

    /**
     * Parses the access-token body the same way as parseRequestToken; the locals shadow the
     * request-token fields, which stay unchanged, and both values must be present to continue.
     */
    private void parseAccessToken(String str) {
        List<NameValuePair> params = null;
        try {
            URI uri = new URI("?" + str);
            params = URLEncodedUtils.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            DebugUtil.logError(e);
        }

        String oauthToken = null;
        String oauthTokenSecret = null;
        if (params != null) {
            for (NameValuePair pair : params) {
                if ("oauth_token".equals(pair.getName())) {
                    oauthToken = pair.getValue();
                } else if ("oauth_token_secret".equals(pair.getName())) {
                    oauthTokenSecret = pair.getValue();
                }
            }
        }

        if (oauthToken != null && oauthTokenSecret != null) {
            pushTwitterTokenToService(oauthToken, oauthTokenSecret);
        } else {
            handleError();
        }
    }

    /**
     * Links the access token to the current user on the backend; only success or failure matters,
     * so the response is reduced to a Completable.
     */
    private void pushTwitterTokenToService(final String oauthToken, final String oauthTokenSecret) {
        final String url = WebService.getDefaultEndpoint("/v2/settings/twitter");
        final LinkSocialAccountBody body = new LinkSocialAccountBody(oauthToken, oauthTokenSecret);
        UserOperations.getInstance().api().linkSocialMediaAccount(url, body)
                .toCompletable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
            @Override
            public void call() {
                // On success the local user record is flagged and persisted before the activity
                // returns LOGIN_SUCCESS.
                AppSettings.getInstance().currentUser.hasTwitterAuth = true;
                AppSettings.getInstance().saveCurrentUser();
                handleSuccess();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                DebugUtil.logError(throwable);
                if (throwable instanceof ApiException) {
                    // An already-linked account gets its own message; any other API error or other
                    // exception uses the default text.
                    if ("ACCOUNT_ALREADY_LINKED".equals(((ApiException) throwable).getErrCode())) {
                        handleError(getResources().getString(R.string.twitter_error_already_linked));
                    } else {
                        handleError();
                    }
                } else {
                    handleError();
                }

                // Session cookies are cleared after a failed link, through the asynchronous API on
                // Lollipop and newer and the older call below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {

                        }
                    });
                } else {
                    CookieManager.getInstance().removeSessionCookie();
                }
            }
        });
    }

    private void handleSuccess() {
        setResult(LOGIN_SUCCESS);
        finish();
    }

    /**
     * Generic failure path using the default error text.
     */
    private void handleError() {
        handleError(getResources().getString(R.string.twitter_error_default));
    }

    /**
     * Finishes with LOGIN_FAIL, putting the text in the "message" extra only when it is not null.
     */
    private void handleError(String errorMsg) {
        Intent data = new Intent();
        if (errorMsg != null) {
            data.putExtra("message", errorMsg);
        }
        setResult(LOGIN_FAIL, data);
        finish();
    }

    /**
     * Back press cancels the flow at any step and returns LOGIN_CANCELED without data.
     */
    @Override
    public void onBackPressed() {
        setResult(LOGIN_CANCELED);
        finish();
    }
}
