package com.garmin.android.apps.mech.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GraphTest {

    @Test
    public void graphBuiltInCodeDrawsAndTakesNewColors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Graph graph = new Graph(activity);
        activity.setContentView(graph, new ViewGroup.LayoutParams(200, 100));
        graph.setValues(new ArrayList<Integer>(Arrays.asList(10, 50)));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(graph).clearWasInvalidated();
        graph.setGraphColor(Color.BLUE);
        graph.setBorderColor(Color.GREEN);
        assertTrue(shadowOf(graph).wasInvalidated());

        final List<String> labels = new ArrayList<String>();
        final List<Integer> rects = new ArrayList<Integer>();
        final List<Integer> lines = new ArrayList<Integer>();
        graph.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (!"-".equals(text)) {
                    labels.add(text);
                }
            }

            @Override
            public void drawRect(Rect r, Paint paint) {
                rects.add(paint.getColor());
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(paint.getColor());
            }
        });
        // The labels of the default scale, largest first; the border, then the background.
        assertEquals(Arrays.asList("75", "50", "25", "0"), labels);
        assertEquals(Arrays.asList(Color.GREEN, Color.WHITE), rects);
        assertEquals(Arrays.asList(Color.BLUE, Color.BLUE), lines);
    }
}
