/*
 * Shows a bare loading screen through MainActivity under the tag "loading" and tells the host to
 * hide the navigation bar while it is displayed.
 */
package com.pellevik.android.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;

public class LoadingFragment extends Fragment implements NavigationBarInfo.Provider {

    public static void show() {
        MainActivity.getInstance()
                .showFragment(new LoadingFragment(), true, "loading", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading, container, false);
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        // Overrides only showNavigationBar, and it returns false.
        return new NavigationBarInfo() {
            @Override
            public boolean showNavigationBar() {
                return false;
            }
        };
    }
}
