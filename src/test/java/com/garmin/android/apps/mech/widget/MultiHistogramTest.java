package com.garmin.android.apps.mech.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmin.android.apps.mech.AppConstants;
import com.garmin.android.apps.mech.HistogramActivity;
import com.garmin.android.apps.mech.MultiHistogramTestActivity;
import com.garmin.android.apps.mech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MultiHistogramTest {

    @Test
    public void testScreenShowsEachSeriesAndKeepsAtMostLimit() {
        Activity activity = Robolectric.buildActivity(MultiHistogramTestActivity.class).setup().get();
        MultiHistogram histogram = (MultiHistogram) activity.findViewById(R.id.histogram);

        activity.findViewById(R.id.addValue).performClick();

        HashMap<String, MultiHistogram.Category> cats = histogram.getCategories();
        assertEquals(Arrays.asList(50, 30, 40, 80, 35, 46, 70, 10, 20, 99, 6, 48, 24), cats.get("speed").values);
        assertEquals(12, cats.get("rpm").values.size());
        // 1000 values were added to "load", whose limit is 200: the last 200 stay.
        assertEquals(200, cats.get("load").values.size());
        assertEquals(Color.MAGENTA, cats.get("load").color);
        assertEquals(Arrays.asList("Speed", "Throttle", "RPM", "Load"), legend(histogram));

        // A second press rebuilds the same four series instead of adding to them.
        activity.findViewById(R.id.addValue).performClick();
        assertEquals(4, cats.size());
        assertEquals(13, cats.get("speed").values.size());
        assertEquals(200, cats.get("load").values.size());
    }

    @Test
    public void valuesForUnknownTagsAreIgnored() {
        MultiHistogram histogram = new MultiHistogram(RuntimeEnvironment.getApplication());
        histogram.addCategory("rpm", "RPM", Color.RED, 3);
        assertFalse(histogram.addCategory("rpm", "Other", Color.BLUE, 9));

        // Trip sends every history item to every listener, shown or not.
        histogram.addValue("load", 10);
        histogram.clearValues("load");
        histogram.setValues("speed", new int[] { 1, 2 });
        histogram.setLengthLimit("speed", 5);
        for (int v : new int[] { 10, 20, 30, 40 }) {
            histogram.addValue("rpm", v);
        }

        assertEquals(1, histogram.getCategories().size());
        assertEquals("RPM", histogram.getCategories().get("rpm").title);
        assertEquals(Arrays.asList(20, 30, 40), histogram.getCategories().get("rpm").values);
    }

    @Test
    public void clickReachesListenerAndLongPressShowsValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiHistogram histogram = new MultiHistogram(activity);
        activity.setContentView(histogram, new ViewGroup.LayoutParams(400, 300));
        histogram.addCategory("rpm", "RPM", Color.RED, 20);
        histogram.addCategory("speed", "Speed", Color.GREEN, 20);
        histogram.getCategories().get("speed").formatter = new MultiHistogram.Category.Formatter() {
            public String formatValue(android.content.Context context, int valueIndex, Number value) {
                return "#" + valueIndex + "=" + value;
            }
        };
        histogram.setValues("rpm", new int[] { 15, 25, 35 });
        histogram.setValues("speed", new int[] { 40, 50, 60 });
        final int[] clicks = { 0 };
        histogram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        View graph = histogram.mGraph;
        float right = graph.getLeft() + graph.getWidth() - 4;
        float middle = graph.getTop() + graph.getHeight() / 2f;

        // A tap on the graph is a click on the histogram (FuelEconomyTab opens its picker).
        touch(histogram, MotionEvent.ACTION_DOWN, right, middle);
        touch(histogram, MotionEvent.ACTION_UP, right, middle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
        assertEquals(Arrays.asList("RPM", "Speed"), legend(histogram));

        // A long press marks the right end: the last value of each series.
        touch(histogram, MotionEvent.ACTION_DOWN, right, middle);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(histogram, MotionEvent.ACTION_UP, right, middle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
        assertEquals(Arrays.asList("RPM: 35 %", "Speed: #2=60"), legend(histogram));
    }

    @Test
    public void histogramScreenShowsPassedSeriesAndTappedValues() {
        HashMap<String, MultiHistogram.Category> cats = new HashMap<String, MultiHistogram.Category>();
        cats.put("rpm", new MultiHistogram.Category("rpm", "RPM", 0xFFFF0000, 3,
                new ArrayList<Integer>(Arrays.asList(66, 77, 88))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistogramActivity.class)
                .putExtra("extra.ser.data", cats).putExtra("extra.title", "Run");
        HistogramActivity activity = Robolectric.buildActivity(HistogramActivity.class, intent).setup().get();
        MultiHistogram histogram = (MultiHistogram) activity.findViewById(R.id.histogram);

        assertEquals(Arrays.asList(66, 77, 88), histogram.getCategories().get("rpm").values);
        assertEquals(Arrays.asList("RPM"), legend(histogram));

        // A tap at the left edge of the graph shows the first value in rpm, through the formatter
        // HistogramActivity sets on the category after handing it over.
        View graph = histogram.mGraph;
        float y = graph.getTop() + graph.getHeight() / 2f;
        touch(histogram, MotionEvent.ACTION_DOWN, graph.getLeft() + 1, y);
        touch(histogram, MotionEvent.ACTION_UP, graph.getLeft() + 1, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String rpm = AppConstants.sFormatters.get("rpm").formatValue(activity, 0, 66);
        assertTrue(rpm.endsWith(" rpm"));
        assertEquals(Arrays.asList("RPM: " + rpm), legend(histogram));
        assertTrue(activity.getTitle().toString().contains("Run"));
    }

    @Test
    public void scrollableHistogramTakesNewCategoriesAndFlingsOnFromTheScrolledWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiScrollableHistogram histogram = new MultiScrollableHistogram(activity);
        activity.setContentView(histogram, new ViewGroup.LayoutParams(420, 300));
        histogram.setAllCategories(category("rpm"));
        histogram.setAllValues("rpm", series(200));
        // The chart is handed another, shorter series under another tag.
        histogram.setAllCategories(category("speed"));
        histogram.setAllValues("speed", series(100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("speed"), new ArrayList<String>(histogram.getCategories().keySet()));
        assertEquals(series(100), histogram.getAllCategories().get("speed").values);

        // Two slow drags to the left move the window on; a flick to the left then moves it further.
        View graph = histogram.mGraph;
        long t = drag(graph, 0, 400, 40, 1000);
        t = drag(graph, t, 400, 40, 1000);
        int scrolled = histogram.getCategories().get("speed").limit;
        assertTrue(String.valueOf(scrolled), scrolled > 40);
        drag(graph, t, 400, 10, 25);
        int flung = histogram.getCategories().get("speed").limit;
        assertTrue(scrolled + " then " + flung, flung > scrolled);
        assertEquals(series(100).subList(flung - 20, flung), histogram.getCategories().get("speed").values);
    }

    private static HashMap<String, MultiHistogram.Category> category(String tag) {
        HashMap<String, MultiHistogram.Category> cats = new HashMap<String, MultiHistogram.Category>();
        cats.put(tag, new MultiHistogram.Category(tag, tag, Color.RED, 20, new ArrayList<Integer>()));
        return cats;
    }

    private static ArrayList<Integer> series(int size) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            values.add(i % 100);
        }
        return values;
    }

    /** Eight moves of step px to the left from x, every ms milliseconds from time t; returns the end time. */
    private static long drag(View view, long t, float x, int step, int ms) {
        long down = t;
        view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        for (int i = 0; i < 8; i++) {
            x -= step;
            t += ms;
            view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x, 100, 0));
        return t + 1000;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static ArrayList<String> legend(MultiHistogram histogram) {
        ArrayList<String> texts = new ArrayList<String>();
        ViewGroup legend = (ViewGroup) histogram.findViewById(R.id.legend);
        for (int i = 0; i < legend.getChildCount(); i++) {
            texts.add(((TextView) legend.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }
}
