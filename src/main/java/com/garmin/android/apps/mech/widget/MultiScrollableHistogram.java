/*
 * Keeps every category's full series next to the shorter window the parent histogram draws, and
 * lets touch gestures move that window. Categories come in through addCategory, which records them
 * here and in the parent. setAllValues then appends data, stretches each non-empty series to the
 * length of the longest one and pushes a trimmed slice to the parent. Touches on the graph go to a
 * gesture detector: scroll and fling shift each category's limit and push a new filtered slice,
 * while a confirmed tap places the graph's long-press mark, which the next scroll or fling clears.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garmin.android.apps.mech.util.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MultiScrollableHistogram extends MultiHistogram {

    private static final String TAG = MultiScrollableHistogram.class.getSimpleName();

    private static final int FLING_VELOCITY_THRESHOLD = 300;

   /**
    * Full series per tag, keyed like the parent's mCategories; the gesture handlers look up every
    * displayed tag here, so each tag the parent shows needs an entry in this map.
    */
   private HashMap<String, Category> mAllCategories = new HashMap<String, Category>();
   /**
    * Items visible at once; it is also the lowest limit a scroll can reach and the divisor that
    * turns graph width into pixels per item.
    */
   private final int mNumOfItems = 20;
   /**
    * Length of the longest series seen since setAllCategories; every non-empty series is stretched
    * to this length.
    */
   int mMaxCatVal = 0;

    public MultiScrollableHistogram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGesture();
    }

    public MultiScrollableHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    public MultiScrollableHistogram(Context context) {
        super(context);
        initGesture();
    }
    
    /**
     * @return the mAllCategories
     */
    public HashMap<String, Category> getAllCategories() {
        return mAllCategories;
    }

    /**
     * @param data data that populate the histogram 
     */
    public void setAllCategories(HashMap<String, Category> data) {
        // Both maps and the running maximum are reset so new data starts fresh; only tag, title,
        // color and limit are taken from each entry, and values arrive later through setAllValues.
        mAllCategories.clear();
        clearCategories();
        mMaxCatVal = 0;
        if (data != null) {
        	for (String key : data.keySet()) {
        		Category cat = data.get(key);
        		this.addCategory(key, cat.title, cat.color, cat.limit);
        	}
        }
    }
    
    private GestureDetector mGestureDetector;

    private void initGesture() {

        // Every touch on the graph is handed to the detector and consumed; the detector is
        // assigned just below, which works because the listener reads it only when a touch
        // arrives.
        mGraph.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.v(TAG, String.format("onScroll(): distanceX=%.2f distanceY=%.2f", 
                        distanceX, distanceY));
                mGraph.resetLongPress();
                int maxItems = mNumOfItems;
                // With a 400-pixel graph this is 20, so a 45-pixel scroll gives an increment of 2;
                // a graph under 20 pixels gives 0, which the guard below keeps from being a
                // divisor.
                int distBetweenItems = mGraph.mGraphWidth / maxItems;
                int sx = MultiScrollableHistogram.this.getScrollX();
                sx += distanceX;
                if (sx < 0) { sx = 0; }
                if (MultiScrollableHistogram.this.getWidth() + sx > mGraph.mGraphWidth) {
                	sx = (int) (sx - distanceX);
                }
                
                for (String key : mCategories.keySet()) {
                	int all_categories_size = mAllCategories.get(key).values.size();
                	int limit = mCategories.get(key).limit;
                	String tag = mCategories.get(key).tag;
                	
                    int increment;
                    if (distBetweenItems == 0) {
                        increment = 0;
                    } else {
                        increment = (int) distanceX / distBetweenItems;
                    }
                    // With 50 values and a limit of 20, increment 2 gives 22, and a later
                    // increment of -5 gives 20 rather than 17.
                    if (increment > 0 && limit < all_categories_size) {
                        limit = Math.min(all_categories_size, limit + increment);
                    } else if (increment < 0) {
                        limit = Math.max(maxItems, limit + increment);
                    }
                    setLengthLimit(tag, limit);
                    ArrayList<Integer> filtered = Lists.filterToMinMax(mAllCategories.get(key).values, maxItems, limit);
                    setValues(tag, filtered);
                }               
                MultiScrollableHistogram.this.invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings slower than 300 pixels per second either way are left unhandled.
                if (velocityX < FLING_VELOCITY_THRESHOLD && velocityX > -FLING_VELOCITY_THRESHOLD) {
                    return false;
                }
                mGraph.resetLongPress();
                int maxItems = mNumOfItems;
                int distBetweenItems = mGraph.mGraphWidth / maxItems;
                for (String key : mCategories.keySet()) {                	
                    int increment = (int) velocityX / distBetweenItems;
                    int limit = mCategories.get(key).limit;
                    String tag = mAllCategories.get(key).tag;
                    int all_categories_size = mAllCategories.get(key).values.size();
                    // With 20 pixels per item, a limit of 20 and 50 values, velocity -600 gives
                    // increment -30 and limit 50, while 600 gives increment 30 and limit 20.
                    if (increment < 0) {
                        limit = Math.min(all_categories_size, limit - increment);
                    } else if (increment > 0) {
                        limit = Math.min(maxItems, limit + increment);
                    }
                    setLengthLimit(tag, limit);
                    ArrayList<Integer> filtered = Lists.filterToMinMax(mAllCategories.get(key).values, maxItems, limit);
                    setValues(tag, filtered);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mGraph.setLongPress(e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * A tag already stored keeps its entry and collected values; the call always reaches the
     * parent, and the result is true only when the tag was new to this map.
     */
    @Override
    public boolean addCategory(String tag, String title, int color, int limit) {
        boolean added = false;
        if (!mAllCategories.containsKey(tag)) {
            added = true;
        }
        if (added) {
            Category cat = new Category();
            cat.tag = tag;
            cat.title = title;
            cat.color = color;
            cat.limit = limit;

            mAllCategories.put(tag, cat);
        }
        
        super.addCategory(tag, title, color, limit);
        return added;
    }
    
	/**
	 * Appends to the stored series, so the tag must have been added first or the lookup yields
	 * null. A new longest series makes every non-empty series stretch to that length with its
	 * limit reset; otherwise only this one is stretched to the current maximum.
	 */
	@Override
	public void setAllValues(String tag, Collection<Integer> values) {				
		Category cat = mAllCategories.get(tag);		
		cat.values.addAll(values);
		if (cat.values.size() > mMaxCatVal) {
			mMaxCatVal = cat.values.size();
			
			for (String key : mAllCategories.keySet()) {		
                Category category = mAllCategories.get(key);
                if (category.values.size() > 0) {
		            if (category.values.size() <= mMaxCatVal) {                		
                        category.values = InterpolateArray.interpolate(mMaxCatVal, category.values);
	                    ArrayList<Integer> filtered = Lists.filterToMaxLength(category.values, mNumOfItems);
	                    setLengthLimit(key, mNumOfItems);
	                    setValues(key, filtered);			                	        	            	                		                		
		            }
                }
            }
		} else {									        	            	                		                		
            cat.values = InterpolateArray.interpolate(mMaxCatVal, cat.values);
		    ArrayList<Integer> filtered = Lists.filterToMaxLength(cat.values, mNumOfItems);
		    setLengthLimit(tag, mNumOfItems);
		    setValues(tag, filtered);				
		}        		                    
    }
	
	
	/**
	 * Stretches a list to a given size by repeating its elements.
	 */
	private static class InterpolateArray {

		/**
		 * With outSize 7 and a, b, c, ntimes is 2 and rest 1: the first part gives a, a, b, b and
		 * the last element gets one extra copy, c, c, c. An empty list comes back unchanged.
		 */
		private static ArrayList<Integer> interpolate(int outSize, ArrayList<Integer> in) {
			int inSize = in.size();

			if (inSize > 0) {
				int ntimes = outSize / inSize, rest = outSize % inSize;
				ArrayList<Integer> stretched;				
				if (rest == 0) {
					stretched = padTo(0, inSize, ntimes, in);
				} else {
					stretched = padTo(0, inSize - rest, ntimes, in);
					stretched.addAll(padTo(inSize - rest, inSize, ntimes + 1, in));
				}
				return stretched;
			}
			return in;
		}

		/**
		 * Repeats each element from index k up to end in place ntimes and returns ntimes * (end
		 * - k) values.
		 */
		private static ArrayList<Integer> padTo(int k, int end, int ntimes, ArrayList<Integer> shorter) {
			int w = ntimes * (end-k);
			int tmp[] = new int[w];
			for(int i = 0; i < ntimes; i++) {
				int l = k;
				// Pass i writes consecutive elements at i, i + ntimes, and so on, so each element
				// fills ntimes adjacent slots; for k 0, end 2 and ntimes 2 the array becomes a, a,
				// b, b.
				for(int j = i; (j< w) && (l < end); j+=ntimes) {
					for (int m = 0; m < w; m++) {
						tmp[j] = shorter.get(l);
					}
					l++;
				}
			}
			return toList(tmp);
		}
		
		private static ArrayList<Integer> toList(int[] array) {
		    ArrayList<Integer> list = new ArrayList<Integer>();
			
			for (int i : array) {
				list.add(i);
			}
			return list;
	    }
	}	
	
	
}
