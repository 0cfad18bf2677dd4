/*
 * Robolectric host glue for MechMain's tabs: stands in for Robolectric's ShadowTabHost.ShadowTabSpec
 * and leaves android.widget.TabHost.TabSpec to its real code. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.garmin.android.apps.mech.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
