package com.pellevik.android.profile;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run in place of Robolectric's ShadowTabHost, which keeps its own tab list
 * (not cleared by clearAllTabs), puts the tab indicators outside the TabWidget and finds the
 * TabWidget through the activity. The profile's FragmentTabHost needs the framework's behaviour.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The real TabSpec too (Robolectric's ShadowTabSpec keeps the indicator to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
