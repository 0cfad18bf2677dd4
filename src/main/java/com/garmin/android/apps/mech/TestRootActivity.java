/*
 * A menu of test screens in which six buttons share one click handler. The ground speed and
 * multi-histogram buttons each open their own test activity. The histogram-activity button builds
 * three categories of fixed sample data, speed, rpm and throttle, and passes them with a title to
 * HistogramActivity.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garmin.android.apps.mech.widget.MultiHistogram;

import java.util.ArrayList;
import java.util.HashMap;

public class TestRootActivity extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_root);

        // Each listed button is routed to this activity's onClick; an id with no case there falls
        // to the default and does nothing.
        for (int id : new int[] {
                R.id.dongle_test,
                R.id.ecogauge_test,
                R.id.groundspeed_test,
                R.id.histogram_test,
                R.id.multi_histogram_test,
                R.id.histo_act_test
        }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.groundspeed_test: {
                startActivity(new Intent(this, GroundSpeedTestActivity.class));
                break;
            }

            case R.id.multi_histogram_test: {
                startActivity(new Intent(this, MultiHistogramTestActivity.class));
                break;
            }

            case R.id.histo_act_test: {
                // Each category gets 15 fixed sample values, and each map key matches the
                // category's first constructor argument.
                HashMap<String, MultiHistogram.Category> cats = new HashMap<String, MultiHistogram.Category>();
                int[] speed = new int[]{10, 20, 30, 40, 50, 60, 70, 90, 88, 66, 44, 22, 11, 44, 33};
                int[] rpm = new int[]{40, 50, 70, 90, 30, 50, 44, 66, 44, 33, 22, 77, 99,66, 90};
                int[] throttle = new int[]{66, 77, 88, 99, 0, 44, 55, 44, 55, 44, 55, 44, 20, 50, 90};
                ArrayList<Integer> speeds = new ArrayList<Integer>();
                ArrayList<Integer> rpms = new ArrayList<Integer>();
                ArrayList<Integer> throttles = new ArrayList<Integer>();

                for (int s : speed)
                    speeds.add(s);

                for (int r : rpm)
                    rpms.add(r);

                for (int t : throttle)
                    throttles.add(t);

                // The count passed to each category is its list size, 15 in every case.
                cats.put("speed", new MultiHistogram.Category("speed", getString(R.string.history_type_speed), 0xFF00BA00, speeds.size(), speeds));
                cats.put("rpm", new MultiHistogram.Category("rpm", getString(R.string.history_type_rpm), AppConstants.CLR_ENGINE_RPM, rpms.size(), rpms));
                cats.put("throttle", new MultiHistogram.Category("throttle", getString(R.string.history_type_throttle), AppConstants.CLR_THROTTLE_POS, throttles.size(), throttles));
                
                Intent intent = new Intent(this, HistogramActivity.class);
                // The HashMap is added to the Intent as a Serializable extra under extra.ser.data,
                // with a fixed title under extra.title.
                intent.putExtra("extra.ser.data", cats).putExtra("extra.title", "Histogram test");
                startActivity(intent);
                break;
            }

            default: {
                break;
            }
        }
    }
}
