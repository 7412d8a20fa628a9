package com.pellevik.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code in place of Robolectric's shadows, which keep
 * tabs in a list of their own (not cleared by clearAllTabs), put the tab indicators outside the
 * TabWidget and find the TabWidget through the activity's view tree, so a tab host whose view has
 * left the window gets null. The profile's and the teams' tab hosts need the framework's behaviour.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
