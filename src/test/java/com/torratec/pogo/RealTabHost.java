package com.torratec.pogo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host runs the real TabHost: Robolectric's default shadow keeps tabs in a list of its own
 * and finds no TabWidget inside a fragment's view. Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The real TabSpec too, so that its indicator and content reach the real TabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
