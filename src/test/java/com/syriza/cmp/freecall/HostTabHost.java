/*
 * Declares shadows for TabHost and TabSpec that have no @Implementation methods, so every call
 * runs the real framework code rather than another shadow's.
 */
package com.syriza.cmp.freecall;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost and TabSpec run in place of Robolectric's ShadowTabHost, which keeps tab
 * specs in a list of its own and never puts the tab indicators into the TabWidget (the app's page
 * listeners scroll the strip to a tab's indicator view).
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
