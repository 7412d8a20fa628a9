/*
 * Opening tutorial page whose buttons open sign-in, the terms page or the privacy page directly.
 * The "get started" press is handed to a callback that the host sets, so the host decides what
 * comes next.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellevik.android.R;
import com.pellevik.android.settings.SettingsWebViewFragment;

public class TutorialFirstFragment extends Fragment implements View.OnClickListener {
    private Callback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.signin).setOnClickListener(this);
        view.findViewById(R.id.get_started).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);
        view.findViewById(R.id.terms).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin:
                SignInFragment.show();
                break;

            case R.id.get_started:
                // With no callback set, the get started press does nothing.
                if (callback != null) {
                    callback.onGetStartedClicked();
                }
                break;

            case R.id.terms:
                SettingsWebViewFragment.show("Terms of Use", "tos_url");
                break;

            case R.id.privacy_policy:
                SettingsWebViewFragment.show("Privacy Policy", "pp_url");
                break;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the host that owns this page and passed in through setCallback.
     */
    interface Callback {
        void onGetStartedClicked();
    }

}
