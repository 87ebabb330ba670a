package com.belbelor.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets the real ActivityGroup code run (Robolectric's getCurrentActivity() is a stub). */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowEmbeddedActivity {
}
