/*
 * Robolectric host glue for MechMain's tabs: stands in for Robolectric's ShadowTabHost (which only
 * records tab specs) and leaves android.widget.TabHost to its real code, so tabs show their
 * activity's window. Registered in src/test/resources/robolectric.properties.
 */
package com.garmin.android.apps.mech.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
