/*
 * Static helpers for lists and int arrays: trimming a list to a length limit, iterating with an
 * early exit through ListItemHandler, and converting between comma-separated text, int[] and
 * ArrayList.
 */
package com.garmin.android.apps.mech.util;

import java.util.ArrayList;

public class Lists {

    /**
     * Returning false from onItem stops forEachItemIn before the remaining items.
     */
    public interface ListItemHandler<T> {
        public boolean onItem(T item);
    }

    //////////////////////////////////////////////////////////////////////////
    public static <T> ArrayList<T> filterToMaxLength(ArrayList<T> list, int maxLen) {
        ArrayList<T> ret;
        // A list already within the limit is returned itself, not copied, so later changes to
        // either one show in both. A negative maxLen yields an empty list.
        if (list.size() <= maxLen) {
            ret = list;
        } else if (maxLen == 0) {
            ret = new ArrayList<T>();
        } else {
            ret = new ArrayList<T>();
            int listSize = list.size();
            for (int i = 0; i < maxLen && i <= listSize; i++) {
                ret.add(list.get(i));
            }
        }

        return ret;
    }

    //////////////////////////////////////////////////////////////////////////
    public static <T> ArrayList<T> filterToMinMax(ArrayList<T> list, int minLen, int maxLen) {
        ArrayList<T> ret;
        // When the list is shorter than maxLen, the list itself is returned. Otherwise, if maxLen
        // exceeds minLen, the result is the minLen items ending just before index maxLen: size 10,
        // min 3 and max 5 give indices 2, 3 and 4. If maxLen is at or below minLen, the first
        // maxLen items are kept.
        if (list.size() < maxLen) {
            ret = list;
        } else if (maxLen == 0) {
            ret = new ArrayList<T>();
        } else if (maxLen > minLen) {
            ret = new ArrayList<T>();
            for (int i = maxLen - minLen ; i < maxLen; i++) {
                ret.add(list.get(i));
            }
        } else {
            ret = new ArrayList<T>();
            for (int i = 0; i < maxLen; i++) {
                ret.add(list.get(i));
            }
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static <T> void forEachItemIn(Iterable<T> items, ListItemHandler<T> handler) {
        for (T o : items) {
            if (!handler.onItem(o)) {
                break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public static int[] parseToIntArray(String intStr) {
        // split drops trailing empty segments, so "1,2," gives [1, 2]. Any empty or non-numeric
        // segment, including the whole string "" or a segment with spaces, turns the whole result
        // into an empty array.
        String[] segments = intStr.split(",");
        int[] ret = new int[segments.length];

        for (int i = 0; i < segments.length; i++) {
            try {
                ret[i] = Integer.valueOf(segments[i]);
            } catch (NumberFormatException ex) {
                ret = new int[0];
                break;
            }
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static int[] toRawIntArray(ArrayList<Integer> list) {
        int[] ret = new int[list.size()];

        for (int i = 0; i < ret.length; i++) {
            // Unboxing a null element throws NullPointerException.
            ret[i] = list.get(i);
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static ArrayList<Integer> toArrayList(int[] values) {
        ArrayList<Integer> ret = new ArrayList<Integer>();

        for (int v : values) {
            ret.add(v);
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static <T> ArrayList<T> toArrayList(T[] items) {
        ArrayList<T> ret = new ArrayList<T>();

        for (T item : items) {
            ret.add(item);
        }

        return ret;
    }
}
