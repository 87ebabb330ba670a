package com.belbelor.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run, so that each tab starts its intent. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
