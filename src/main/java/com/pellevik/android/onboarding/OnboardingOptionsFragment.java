/*
 * Shows the team the user just picked, with its cheer, over a background tinted in the team's
 * color, and offers three next steps during onboarding. Moving on calls
 * OnboardingSuggestedUsersFragment.show with the team name, trying again asks MainActivity to pop
 * this screen by TAG, and adding more opens OnboardingAddMoreFragment with the same id and name.
 * If the current user is still marked as not onboarded when the view is created, the server is
 * told that onboarding is complete while a loading view shows. A failed call opens an alert whose
 * Retry button repeats the request, and onDestroyView dismisses that alert and cancels the
 * request.
 */
package com.pellevik.android.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.core.ApiResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OnboardingOptionsFragment extends BaseFragment implements View.OnClickListener, NavigationBarInfo.Provider {
    public static final String TAG = OnboardingOptionsFragment.class.getSimpleName();

    private static final String ARG_ID = "arg_id";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_CHEER = "arg_cheer";
    private static final String ARG_COLOR = "arg_color";

    /**
     * Stays -1 when the arguments have no id.
     */
    private int id;
    private String teamName;
    private String cheer;
    private int color;
    private TextView nameText;
    private TextView cheerLabel;
    private View loadingView;

    private Subscription subscription;
    /**
     * Set only when the server answers. The completion callback reads it to tell a real answer
     * from a stream that ended empty.
     */
    private boolean onboardingCompleted;
    /**
     * Created on the first failure and reused for any later failure.
     */
    private AlertDialog errorAlert;

    public static OnboardingOptionsFragment newInstance(int id, String name, String cheer, int color) {
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_NAME, name);
        args.putString(ARG_CHEER, cheer);
        args.putInt(ARG_COLOR, color);
        OnboardingOptionsFragment fragment = new OnboardingOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            id = args.getInt(ARG_ID, -1);
            teamName = args.getString(ARG_NAME);
            cheer = args.getString(ARG_CHEER);
            // The color is not saved in onSaveInstanceState; it is read again from the arguments
            // whenever onCreate runs.
            color = args.getInt(ARG_COLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View rl = view.findViewById(R.id.onboarding_options_layout);

        // The layout background must be a LayerDrawable with a bg_cover layer. That layer is
        // replaced by the team color at alpha 117 out of 255, about 46% opaque.
        LayerDrawable bgLayer = (LayerDrawable) rl.getBackground();
        ColorDrawable drawable = new ColorDrawable(color);
        drawable.setAlpha(117);
        bgLayer.setDrawableByLayerId(R.id.bg_cover, drawable);

        nameText = (TextView) view.findViewById(R.id.team_name);
        loadingView = view.findViewById(R.id.loading);

        Button btnTryAgain = (Button) view.findViewById(R.id.try_again);
        Button btnAddMore = (Button) view.findViewById(R.id.add_more);
        Button btnMovinOn = (Button) view.findViewById(R.id.movin_on);

        btnTryAgain.setOnClickListener(this);
        btnAddMore.setOnClickListener(this);
        btnMovinOn.setOnClickListener(this);

        TextView label = (TextView) view.findViewById(R.id.label_a_fan_of);
        cheerLabel = (TextView) view.findViewById(R.id.label_cheer);

        AssetManager assetManager = getActivity().getAssets();

        label.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Forza-Medium.otf"));
        cheerLabel.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Forza-BlackItalic.otf"));
        nameText.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Vitesse-Black.otf"));
        btnAddMore.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Forza-Medium.otf"));
        btnMovinOn.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Forza-Medium.otf"));
        btnTryAgain.setTypeface(Typeface.createFromAsset(assetManager, "fonts/Forza-Book.otf"));

        // onViewStateRestored renders again afterwards with any saved values.
        renderView();

        // This request runs on each view creation while the flag is set. A success clears the flag
        // and saves the user, so later view creations skip it.
        if (AppSettings.getInstance().currentUser.hasntOnboarded) {
            onboardingComplete();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_ID, id);
        outState.putString(ARG_NAME, teamName);
        outState.putString(ARG_CHEER, cheer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved values replace those read from the arguments.
            id = savedInstanceState.getInt(ARG_ID);
            teamName = savedInstanceState.getString(ARG_NAME);
            cheer = savedInstanceState.getString(ARG_CHEER);
        }

        renderView();
    }

    private void renderView() {
        nameText.setText(teamName);
        cheerLabel.setText(cheer);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the three buttons registered in onViewCreated; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.movin_on:
                OnboardingSuggestedUsersFragment.show(teamName);
                break;

            case R.id.try_again:
                MainActivity.getInstance().pop(TAG);
                break;

            case R.id.add_more:
                loadMoreTags();
                break;
        }
    }

    private void loadMoreTags() {
        OnboardingAddMoreFragment fragment = OnboardingAddMoreFragment.newInstance(id, teamName);
        MainActivity.getInstance().showFragment(fragment, true, OnboardingAddMoreFragment.TAG, true);
    }

    private void onboardingComplete() {
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }

        // The analytics event is sent before the request, so each retry records it again.
        Analytics.onboardingCompleted();

        subscription = UserOperations.getInstance().api()
                .onboardingComplete()
                .filter(new Func1<ApiResponse, Boolean>() {
                    @Override
                    public Boolean call(ApiResponse response) {
                        // A null response is dropped rather than turned into an error. The stream
                        // then completes without a value, and the completion handler shows the
                        // error alert.
                        return response != null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse>() {
                    @Override
                    public void call(ApiResponse response) {
                        // onNext sets the flag, clears the stored onboarding flag and saves the
                        // user. Hiding the loading view waits for completion.
                        onboardingCompleted = true;
                        AppSettings appSettings = AppSettings.getInstance();
                        appSettings.currentUser.hasntOnboarded = false;
                        appSettings.saveCurrentUser();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        alertCompleteError();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Completion without an answer counts as a failure; otherwise the loading
                        // view is hidden. While the error alert shows, the loading view stays
                        // visible.
                        if (!onboardingCompleted) {
                            alertCompleteError();
                        } else {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void alertCompleteError() {
        // Built lazily from the current activity. Its Retry button calls onboardingComplete again.
        if (errorAlert == null) {
            errorAlert = AlertUtil.createAlertDialog(getActivity(), "We lost you...",
                    "Bad cell reception? At a crowded event? Give it another try.", "Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onboardingComplete();
                        }
                    });
        }

        // This guard keeps a repeated failure from showing the same dialog twice.
        if (!errorAlert.isShowing()) {
            errorAlert.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view, and unsubscribing stops
        // callbacks from reaching views that are gone.
        if (errorAlert != null && errorAlert.isShowing()) {
            errorAlert.dismiss();
        }
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Hides the navigation bar on this screen.
        return new NavigationBarInfo() {

            @Override
            public boolean showNavigationBar() {
                return false;
            }
        };
    }

}
