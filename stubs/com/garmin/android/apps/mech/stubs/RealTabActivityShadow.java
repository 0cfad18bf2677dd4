/*
 * Robolectric host glue for MechMain's tabs: stands in for Robolectric's ShadowTabActivity (whose
 * getTabHost() returns a detached TabHost) and leaves android.app.TabActivity to its real code.
 * Registered for all tests and the start command in src/test/resources/robolectric.properties.
 */
package com.garmin.android.apps.mech.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class RealTabActivityShadow extends ShadowActivityGroup {
}
