package com.pellevik.android.settings;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code. Robolectric's default shadows keep tabs in a
 * list of their own and answer getTabWidget() from the activity's view tree, so a tab host whose
 * view has left the window (ProfileFragment.onPause once the next screen replaced it) gets null.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
