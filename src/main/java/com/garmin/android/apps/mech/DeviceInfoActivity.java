/*
 * Bare activity that only forwards onCreate to Activity and sets no content view.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.os.Bundle;

public class DeviceInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
