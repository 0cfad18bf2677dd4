/*
 * Static helpers that collect every Gauge in a view tree and then filter that list by pid.
 */
package com.garmin.android.apps.mech.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class Gauges {

    /**
     * Walks the children depth-first in child order; a view that is both a Gauge and a ViewGroup
     * is added before its own descendants.
     */
    public static ArrayList<Gauge> findGaugesIn(ViewGroup vg) {
        ArrayList<Gauge> gauges = new ArrayList<Gauge>();
        int s = vg.getChildCount();
        for (int i=0; i<s; i+=1) {
            View v = vg.getChildAt(i);
            if (v instanceof Gauge) {
                gauges.add((Gauge)v);
            }
            if (v instanceof ViewGroup) {
                gauges.addAll(findGaugesIn((ViewGroup)v));
            }
        }
        return gauges;
    }

    /**
     * Keeps the input order and returns a new list, empty when nothing matches.
     */
    public static ArrayList<Gauge> findGaugesWithPID(ArrayList<Gauge> gauges, int pid) {
        ArrayList<Gauge> results = new ArrayList<Gauge>();
        for (Gauge g:gauges) {
            if (g.getPid() == pid) {
                results.add(g);
            }
        }
        return results;
    }

}
