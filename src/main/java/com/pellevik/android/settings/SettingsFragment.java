/*
 * Renders a settings list for one of three screens and keeps the push-notification toggles in sync
 * with two backends. show() stores the chosen Screen in the arguments, and getScreen reads it back
 * both for the list contents and for the navigation title. onCreate takes the cached notification
 * JSON from AppSettings. When the user is logged in, it then loads the chat push flag from the
 * comments service and the full user settings from WebService, and merges them into that shared
 * settings object. Flipping a switch writes every key the switch covers and calls saveSettings,
 * which updates the comments service first and, once that succeeds, sends the settings without the
 * sound key to WebService. Rx work runs on io and delivers on the main thread; the subscription
 * container lives from onCreate to onDestroy.
 */
package com.pellevik.android.settings;

import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.badge.model.PushSettingInfo;
import com.pellevik.android.bridge.BaseObserverBridge;
import com.pellevik.android.bridge.IViewBridge;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.utils.SecurityUtil;
import com.pellevik.android.view.ProgressDialog;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiResponse;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SettingsFragment extends ListFragment implements NavigationBarInfo.Provider, IViewBridge {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Ids carried by BUTTON rows and matched in onListItemClick.
     */
    public static final int SIGN_OUT_ID = 1;
    public static final int ONBOARDING_ID = 2;
    public static final int DELETE_ACCOUNT_ID = 3;

    /**
     * The chat key's value comes from the comments service. The sound key is kept on the device
     * only and is removed before the settings are sent to WebService.
     */
    public static final String PUSH_CHAT_KEY = "notify_push_chat";
    public static final String SOUND_EFFECT_KEY = "notify_sound_effect";

    /**
     * The title is shown in the navigation bar. The enum is stored in the arguments as a
     * Serializable.
     */
    public enum Screen {
        SETTINGS("Settings"),
        ABOUT("About"),
        SUPPORT("Support");

        public String title;

        Screen(String title) {
            this.title = title;
        }
    }

    protected Context mContext;
    protected ProgressDialog progressDialog;
    /**
     * Created in onCreate and unsubscribed in onDestroy. addToCompositeDisposable ignores
     * additions while it is still null.
     */
    private volatile CompositeSubscription compositeSubscription;

    /**
     * The trailing numbers are the ordinals. Only HEADER against everything else changes the row's
     * view type.
     */
    private enum SettingInfoType {
        HEADER,         // 0
        SUBSCREEN,      // 1
        WEBVIEW,        // 2
        EMAIL,          // 3
        BUTTON,         // 4
        TOGGLE,         // 5
        INFO            // 6
    }

    /**
     * Which extra field matters depends on the type: subscreen for SUBSCREEN; data for WEBVIEW (a
     * key passed to the web view) and for TOGGLE (one or more setting keys joined by "|"); id for
     * BUTTON. toString returns the name, so the ArrayAdapter shows it in R.id.title.
     */
    private class SettingInfo {
        public SettingInfoType type;
        public String name;
        public Screen subscreen;
        public String data;
        public int id;

        public SettingInfo(SettingInfoType type, String name) {
            this.type = type;
            this.name = name;
        }

        public SettingInfo(SettingInfoType type, String name, Screen subscreen) {
            this(type, name);
            this.subscreen = subscreen;
        }

        public SettingInfo(SettingInfoType type, String name, String data) {
            this(type, name);
            this.data = data;
        }

        public SettingInfo(SettingInfoType type, String name, int id) {
            this(type, name);
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Set by the first toggle change and never reset here, so after one change every later
     * saveSettings call sends a request.
     */
    private boolean settingsChanged;
    /**
     * Holds the same object as AppSettings.notifications because it is assigned by reference, so
     * put calls change the cache as well.
     */
    private JSONObject settings;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(Throwable throwable) {
        Toast.makeText(mContext, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // getInstance may return null, and then loading shows nothing and hideLoading skips as
        // well.
        progressDialog = ProgressDialog.getInstance();
        if (progressDialog != null) {
            progressDialog.showProgress(mContext);
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.hideProgress();
        }
    }

    @Override
    public void addToCompositeDisposable(CompositeSubscription disposable) {
        if (compositeSubscription != null) {
            compositeSubscription.add(disposable);
        }
    }


    /**
     * Subscribes and unsubscribes on the io scheduler and delivers results to the observer on the
     * main thread.
     */
    protected <T> void executeRequest(Observable<T> observable, BaseObserverBridge<T> observer) {
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Wraps the current user's access token in a map under "token" and lets SecurityUtil build the
     * auth token from it; a current user must exist.
     */
    protected String genUserToken() {
        Map<String, Object> infos = new HashMap<>();
        String userToken = AppSettings.getInstance().currentUser.accessToken;
        infos.put("token", userToken);
        return SecurityUtil.generateAuthToken(infos);
    }

    /**
     * Prefixes a path such as "/api/v1/settings" with the comments-service base address.
     */
    protected String genCommentsUrl(String url) {
        return "https://comments.api.example" + url;

    }

    public static void show() {
        show(Screen.SETTINGS);
    }

    /**
     * Each screen, including the About and Support sub-screens opened from the list, is pushed as
     * a new instance under the tag "settings".
     */
    public static void show(Screen screen) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("screen", screen);
        fragment.setArguments(bundle);

        MainActivity.getInstance().showFragment(fragment, true, "settings", true);
    }

    public Screen getScreen() {
        return (Screen) getArguments().getSerializable("screen");
    }

    /*****************************************************************
     ******************** lifecycle observers methods ****************
     *****************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init rx base
        compositeSubscription = new CompositeSubscription();
        // The cached settings can already be null here. While they are null, getCurrentSetting
        // reports true for every toggle and changeSetting does nothing.
        settings = AppSettings.getInstance().notifications;

        loadSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View root = inflater.inflate(R.layout.settings, container, false);

        List<SettingInfo> content = new ArrayList<SettingInfo>();
        // Any screen without a case gets an empty list.
        switch (getScreen()) {
            default:
                break;
            case SETTINGS:

                content.add(new SettingInfo(SettingInfoType.HEADER, "Push Notifications"));
                // For TOGGLE rows, data holds the JSON keys that the row reads and writes.
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Play Sound", "notify_sound_effect"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "New followers", "notify_push_new_follower"));
                // One toggle can cover two keys. It shows the first key's value and writes both;
                // for example, switching it off sets both upvote and downvote to false.
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Up/Down votes", "notify_push_upvote|notify_push_downvote"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Comments", "notify_push_comment"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Tagged in posts", "notify_push_usertagged"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Post shares", "notify_push_share"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Pellevik score update", "notify_push_score_increase|notify_push_score_decrease"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Friends join", "notify_push_friend_join"));
                content.add(new SettingInfo(SettingInfoType.TOGGLE, "Chat", "notify_push_chat"));

                content.add(new SettingInfo(SettingInfoType.HEADER, "More"));
                content.add(new SettingInfo(SettingInfoType.SUBSCREEN, "About", Screen.ABOUT));
                content.add(new SettingInfo(SettingInfoType.SUBSCREEN, "Support", Screen.SUPPORT));
                content.add(new SettingInfo(SettingInfoType.BUTTON, "Delete Account", DELETE_ACCOUNT_ID));
                content.add(new SettingInfo(SettingInfoType.BUTTON, "Sign Out", SIGN_OUT_ID));
                break;
            case ABOUT:
                AppSettings appSettings = AppSettings.getInstance();
                // The data is a key such as "tos_url", which is passed along with the row name to
                // SettingsWebViewFragment.
                content.add(new SettingInfo(SettingInfoType.WEBVIEW, "Terms of Use", "tos_url"));
                content.add(new SettingInfo(SettingInfoType.WEBVIEW, "Privacy Policy", "pp_url"));
                content.add(new SettingInfo(SettingInfoType.WEBVIEW, "Acceptable Use Policy", "aup_url"));

                content.add(new SettingInfo(SettingInfoType.INFO, "Pellevik Version: " + appSettings.getCurrentAppVersion() + " (" + appSettings.getCurrentAppBuild() + ")"));
                break;
            case SUPPORT:
                content.add(new SettingInfo(SettingInfoType.WEBVIEW, "FAQ", "faq_url"));
                content.add(new SettingInfo(SettingInfoType.EMAIL, "Contact Support"));
                break;
        }

        setListAdapter(new ArrayAdapter<SettingInfo>(getActivity(), R.layout.settings_item, R.id.title, content) {

            @Override
            public int getItemViewType(int position) {
                SettingInfo info = getItem(position);
                if (info.type == SettingInfoType.HEADER) return 1;
                else return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Must be false because isEnabled differs by row. Headers, toggles and info rows
                // cannot be clicked; toggles react through the switch's own click listener
                // instead.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                SettingInfo info = getItem(position);
                return info.type != SettingInfoType.HEADER && info.type != SettingInfoType.TOGGLE && info.type != SettingInfoType.INFO;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SettingInfo item = getItem(position);
                if (item.type == SettingInfoType.HEADER) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(MainActivity.getInstance()).inflate(R.layout.settings_header, parent, false);
                    }
                    ((TextView) convertView).setText(item.name);
                } else {
                    // The ArrayAdapter inflates settings_item and puts the row's toString, the
                    // name, into R.id.title.
                    convertView = super.getView(position, convertView, parent);
                    if (item.type == SettingInfoType.SUBSCREEN || item.type == SettingInfoType.EMAIL) {
                        convertView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.toggle).setVisibility(View.GONE);
                    } else if (item.type == SettingInfoType.TOGGLE) {
                        convertView.findViewById(R.id.arrow).setVisibility(View.GONE);

                        Switch toggle = (Switch) convertView.findViewById(R.id.toggle);
                        toggle.setVisibility(View.VISIBLE);
                        // The keys ride on the view's tag, so the listener reads the keys of the
                        // row currently bound to a recycled view.
                        toggle.setTag(item.data);
                        // setChecked does not fire the OnClickListener, so rebinding a row never
                        // calls changeSetting; only a user tap does.
                        toggle.setChecked(getCurrentSetting(item.data));
                        toggle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                changeSetting((String) view.getTag(), ((Switch) view).isChecked());
                            }
                        });
                    } else {
                        // WEBVIEW, BUTTON and INFO rows show neither the arrow nor the switch.
                        convertView.findViewById(R.id.toggle).setVisibility(View.GONE);
                        convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    }

                    TextView textView = (TextView) convertView.findViewById(R.id.title);
                    // BUTTON rows are pink, INFO rows grey_16, and all others dark_grey.
                    if (item.type == SettingInfoType.BUTTON) {
                        textView.setTextColor(getResources().getColor(R.color.pink));
                    } else if (item.type == SettingInfoType.INFO) {
                        textView.setTextColor(getResources().getColor(R.color.grey_16));
                    } else {
                        textView.setTextColor(getResources().getColor(R.color.dark_grey));
                    }
                }

                return convertView;
            }
        });

        return root;
    }

    /**
     * A null key or missing settings gives true. Otherwise only the first key of a "|" list is
     * read, defaulting to true, so for "a|b" with "a" absent the toggle shows on.
     */
    public boolean getCurrentSetting(String key) {
        if (key == null || settings == null) return true;
        String[] keys = key.split("\\|");
        if (keys.length > 0) {
            return settings.optBoolean(keys[0], true);
        }

        return true;
    }

    public void changeSetting(String key, boolean value) {
        // Nothing happens until settings exist, either from the cache or from loadSettings.
        if (key == null || settings == null) return;

        settingsChanged = true;
        // Every key in the list is set; a JSONException on one key is logged and the rest are
        // still set before saving.
        String[] keys = key.split("\\|");
        for (String k : keys) {
            try {
                settings.put(k, value);
            } catch (JSONException je) {
                Log.e(TAG, je.getMessage());
            }
        }
        saveSettings();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SettingInfo info = (SettingInfo) getListAdapter().getItem(position);

        if (info.type == SettingInfoType.SUBSCREEN) {
            // Pushes another SettingsFragment for the sub-screen.
            show(info.subscreen);
        } else if (info.type == SettingInfoType.WEBVIEW) {
            SettingsWebViewFragment.show(info.name, info.data);
        } else if (info.type == SettingInfoType.BUTTON) {
            if (info.id == SIGN_OUT_ID) {
                // Signs out through AppSettings.
                AppSettings.getInstance().logout();
            } else if (info.id == ONBOARDING_ID) {
                MainActivity.getInstance().showOnboarding();
            } else if (info.id == SettingsFragment.DELETE_ACCOUNT_ID) {
                // On confirm the account is deleted on io. Success dismisses and logs out, while
                // an error is logged and shown, and leaves the dialog open.
                AlertUtil.createDeleteAccountDialog(getActivity(), (dialog, which) -> {
                    Observable<ApiResponse> observable = UserOperations.getInstance().api().deleteAccount();
                    observable.observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(response -> {
                                dialog.dismiss();
                                AppSettings.getInstance().logoutWithDeleteAccount();
                            }, throwable -> {
                                DebugUtil.logError(throwable);
                                onException(throwable);
                            });
                }).show();
            }
        } else if (info.type == SettingInfoType.EMAIL) {
            // Opens the support email through a chooser.
            openSupportEmail();
        }
    }

    private void openSupportEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type asks for email apps. If no activity is found, the exception is only
        // logged.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@helpdesk.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Pellevik Android App");
        try {
            startActivity(Intent.createChooser(intent, "Contact Support"));
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (compositeSubscription != null) {
            // Unsubscribes everything added through addToCompositeDisposable.
            compositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /*****************************************************************
     ******************** functional methods *************************
     *****************************************************************/


    private void loadSettings() {
        // When not logged in, the cached settings stay as they are and no request is made.
        if (AppSettings.getInstance().loginState == AppSettings.LoginState.LOGGED_IN) {
            String url = genCommentsUrl("/api/v1/settings");
            Observable<PushSettingInfo> observable = UserOperations.getInstance().api().getPushSettings(url, genUserToken());
            executeRequest(observable, new BaseObserverBridge<PushSettingInfo>(true, this) {
                @Override
                protected void onSuccess(PushSettingInfo info) {
                    // The chat flag from the comments service is kept here so it can be merged
                    // into the WebService payload below.
                    boolean pushSetting = info.isEnable_push();

                    WebService.getUserSettings(new FCJsonResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            super.onSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            JSONObject payload = WebService.ifSuccessReturnPayload(response);
                            if (payload != null) {
                                // The payload replaces the settings wholesale. Only when a cache
                                // exists, the local-only sound setting (default true) is carried
                                // over. The chat flag is always taken from the comments service.
                                settings = payload;
                                try {
                                    if (AppSettings.getInstance().notifications != null) {
                                        settings.put(SettingsFragment.SOUND_EFFECT_KEY, AppSettings.getInstance().notifications.optBoolean(SettingsFragment.SOUND_EFFECT_KEY, true));
                                    }
                                    settings.put(SettingsFragment.PUSH_CHAT_KEY, pushSetting);
                                } catch (JSONException je) {
                                    Log.e(TAG, je.getMessage());
                                }

                                AppSettings.getInstance().notifications = settings;

                                // The adapter is null until onCreateView runs. Notifying it
                                // rebinds the rows so the switches show the loaded values.
                                if (getListAdapter() != null) {
                                    ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // ignore
                        }
                    });
                }
            });
        }
    }

    private void saveSettings() {
        // Needs loaded settings and at least one change.
        if (settings != null && settingsChanged) {
            try {
                // get throws a JSONException when the chat key is absent. It is caught below, and
                // then no request is sent.
                Boolean pushEnable = (Boolean) settings.get("notify_push_chat");

                String url = genCommentsUrl("/api/v1/settings/update");
                Observable<PushSettingInfo> observable = UserOperations.getInstance().api().updatePushSettings(url, genUserToken(), pushEnable);
                executeRequest(observable, new BaseObserverBridge<PushSettingInfo>(true, this) {
                    @Override
                    protected void onSuccess(PushSettingInfo info) {
                        JSONObject copy = null;
                        try {
                            // Rebuilding the JSON from its string gives a separate object, so
                            // removing the sound key leaves the shared settings and the cache
                            // untouched.
                            copy = new JSONObject(settings.toString());
                        } catch (JSONException je) {
                            Log.e(TAG, je.getMessage());
                        }
                        copy.remove("notify_sound_effect");
                        // AppSettings.saveSettings is called after the comments service succeeds
                        // and before the WebService update is sent.
                        AppSettings.getInstance().saveSettings();

                        // Both responses are ignored, so local state is not rolled back if this
                        // update fails.
                        WebService.modifyUserSettings(copy, new FCJsonResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // ignore
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // ignore
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                // The title comes from the Screen stored in the arguments.
                return getScreen().title;
            }
        };
    }
}
