/*
 * Builds dashboards of dial gauges inside a caller-supplied ViewGroup. inflateView inflates one of
 * seven slot layouts, then for each position picks a concrete dial view, by category or by
 * explicit gauge type, and drops it, centred and filling, into the container that matches that
 * position. Each placed gauge gets the small integer id of its slot (1 to 7), and the rest of the
 * class relies on that id: replaceGaugeInView maps it back to the slot container to swap a gauge
 * in place, and getIndexOf matches it against a list of gauges. inflateView must have filled the
 * parent before replaceGaugeInView runs, because replacement reads the inflated hierarchy.
 */
package com.garmin.android.apps.mech.widget.factory;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.device.vehicle.VehicleData.Category;
import com.garmin.android.apps.mech.widget.AbstractDialGauge;
import com.garmin.android.apps.mech.widget.DigitalDialGauge;
import com.garmin.android.apps.mech.widget.FullDialGauge;
import com.garmin.android.apps.mech.widget.Gauge;
import com.garmin.android.apps.mech.widget.HalfDialGauge;
import com.garmin.android.apps.mech.widget.HistogramDialGauge;
import com.garmin.android.apps.mech.widget.WideDialGauge;

import java.util.ArrayList;

/**
 * Factory class that generates a concrete implementation of a dial gauge based on the category specified
 * as well as positions/arranges the gauges appropriately within the putative parent view
 */
public class GaugeFactory {

    /**
     * Slot ids assigned to placed gauges with View.setId. Each equals its slot position plus one,
     * and getParentLayoutIdForGauge maps it back to that slot's container, so these values must
     * stay unique and in step with that mapping.
     */
    private static final int GAUGE1 = 1;
    private static final int GAUGE2 = 2;
    private static final int GAUGE3 = 3;
    private static final int GAUGE4 = 4;
    private static final int GAUGE5 = 5;
    private static final int GAUGE6 = 6;
    private static final int GAUGE7 = 7;

    /**
     * Describes the various types of dial gauges
     */
    public enum GaugeTypes {
        /**
         * Explicit geometries used by getGauge when no category is given. HISTOGRAM can only be
         * reached this way, because no category case in getGauge creates it.
         */
        FULL, HALF, WIDE, DIGITAL, HISTOGRAM;
    }

    /**
     * Inflates the appropriate dial gauge views for layout xml within the putative parent view could contain
     * 
     * @param context
     * @param categoryList the categories of the dial objects
     * @param gaugeOrderList the ordered list of corresponding gauges numbers for the parent view to factor into layout positioning
     * @param parentView the temporary parent
     * @param gaugeTypeList the types of gauges.  When not null, the gauges are built from these types instead of categoryList
     */
    public static void inflateView(Context context, ArrayList<Category> categoryList, ArrayList<Integer> gaugeOrderList, int parentLayoutResId,
            int orientation, ViewGroup parentView, ArrayList<GaugeTypes> gaugeTypeList) {
    	// Inflation must come first, because the construct methods below look up slot containers
    	// such as firstLayout inside parentView, and those exist only once the layout is attached.
    	// A layout id that matches no case below is still inflated but gets no gauges.
    	populateParentViewWithChild(context, parentView, parentLayoutResId);
        switch (parentLayoutResId) {
            case R.layout.gauge_1:
            	// gaugeOrderList sets the loop count and the slot of each entry, and categoryList
            	// or gaugeTypeList is read at the same index, so the chosen list must be at least
            	// as long as gaugeOrderList. In the single layout the slot value is ignored and
            	// every entry goes to firstLayout with id GAUGE1.
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		// A non-null gaugeTypeList wins: the category is then passed as null, so
            		// getGauge builds by type and leaves the gauge without a category or vehicle.
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			constructSingleGaugeLayout(context, category, parentView, null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructSingleGaugeLayout(context, null, parentView, gaugeType);
            		}
            	}
                break;
            case R.layout.gauge_2:
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			constructDoubleGaugeLayout(context, category, parentView, gaugeOrderList.get(i), null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructDoubleGaugeLayout(context, null, parentView, gaugeOrderList.get(i), gaugeType);
            		}
            	}
                break;
            case R.layout.gauge_3:
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			constructTripleGaugeLayout(context, category, parentView, gaugeOrderList.get(i), null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructTripleGaugeLayout(context, null, parentView, gaugeOrderList.get(i), gaugeType);
            		}
            	}
                break;
            case R.layout.gauge_4:
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			// Layouts with four or more gauges also pass orientation, which their
            			// constructors use to skip slots outside portrait.
            			constructFourGaugeLayout(context, category, parentView, orientation, gaugeOrderList.get(i), null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructFourGaugeLayout(context, null, parentView, orientation, gaugeOrderList.get(i), gaugeType);
            		}
            	}
                break;
            case R.layout.gauge_5:
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			constructFiveGaugeLayout(context, category, parentView, orientation, gaugeOrderList.get(i), null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructFiveGaugeLayout(context, null, parentView, orientation, gaugeOrderList.get(i), gaugeType);
            		}
            	}
                break;
            case R.layout.gauge_6:
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			constructSixGaugeLayout(context, category, parentView, orientation, gaugeOrderList.get(i), null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructSixGaugeLayout(context, null, parentView, orientation, gaugeOrderList.get(i), gaugeType);
            		}
            	}
                break;
            case R.layout.gauge_7:
            	for (int i = 0; i < gaugeOrderList.size(); i++) {
            		if (gaugeTypeList == null) {
            			Category category = categoryList.get(i);
            			constructSevenGaugeLayout(context, category, parentView, orientation, gaugeOrderList.get(i), null);
            		} else {
            			GaugeTypes gaugeType = gaugeTypeList.get(i);
            			constructSevenGaugeLayout(context, null, parentView, orientation, gaugeOrderList.get(i), gaugeType);
            		}
            	}
                break;
        }
    }

    /**
     * Swaps (replaces) the oldGauge with a concrete implementation of a new dial gauge
     * 
     * @param context
     * @param oldGauge
     * @param newCategory
     * @param parentView
     * @param newGaugeType if the category is a general category, the gauge type must be specified 
     */
    public static Gauge replaceGaugeInView(Context context, View oldGauge, Category newCategory, ViewGroup parentView, GaugeTypes newGaugeType) {
    	// Expects parentView to be the ViewGroup filled earlier by inflateView, whose first child
    	// is the inflated root. The slot container is then found from the old gauge's id; for
    	// example, id 3 leads to thirdLayout.
    	ViewGroup grandparentView = ((ViewGroup) parentView.getChildAt(0));
    	RelativeLayout parentLayout = (RelativeLayout) grandparentView.findViewById(getParentLayoutIdForGauge(oldGauge.getId()));
        AbstractDialGauge newGauge = null;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The new gauge is built before anything is removed, so a category or type that yields no
        // gauge leaves the old one in place, and null is returned.
        newGauge = getGauge(newCategory, context, newGaugeType);
        if (newGauge != null) {
        	parentLayout.removeView(oldGauge);
        	newGauge.setLayoutParams(params);
			// Reusing the old id keeps the slot mapping intact, so the same slot can be replaced
			// again and getIndexOf still finds the gauge.
			newGauge.setId(oldGauge.getId());
        	parentLayout.addView(newGauge);
        	parentView.invalidate();
        }
        return newGauge;
    }

    /**
     * Places one gauge centred in firstLayout with id GAUGE1; repeated calls add further gauges to
     * that same container.
     */
    private static void constructSingleGaugeLayout(Context context, Category category, View parentView, GaugeTypes type) {
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
        AbstractDialGauge gauge = getGauge(category, context, type);
        // If the inflated layout has no firstLayout, or getGauge returned null, the add is skipped
        // silently.
        if ((parentLayout != null) && (gauge != null)) {
            gauge.setLayoutParams(params);
            gauge.setId(GAUGE1);
            parentLayout.addView(gauge);
        }
    }

    /**
     * Slot 0 goes to firstLayout as GAUGE1 and slot 1 to secondLayout as GAUGE2. Any other slot
     * leaves parentLayout null, so the gauge is not added; it is still built first, because
     * getGauge runs before the slot check.
     */
    private static void constructDoubleGaugeLayout(Context context, Category category, View parentView, int gaugeIndex, GaugeTypes type) {
        RelativeLayout parentLayout = null;
        int gaugeId = -1;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        AbstractDialGauge gauge = getGauge(category, context, type);
        
        if (gaugeIndex == 0) {
            parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
            gaugeId = GAUGE1;
        } else if (gaugeIndex == 1) {
            parentLayout = ((RelativeLayout) parentView.findViewById(R.id.secondLayout));
            gaugeId = GAUGE2;
        }
        if ((parentLayout != null) && (gauge != null)) {
            gauge.setLayoutParams(params);
            gauge.setId(gaugeId);
            parentLayout.addView(gauge);
        }
    }

    /**
     * Same pattern for slots 0 to 2; a slot value outside that range adds nothing.
     */
    private static void constructTripleGaugeLayout(Context context, Category category, View parentView, int gaugeIndex, GaugeTypes type) {
        RelativeLayout parentLayout = null;
        int gaugeId = -1;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        AbstractDialGauge gauge = getGauge(category, context, type);

        switch (gaugeIndex) {
            case 0:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
                gaugeId = GAUGE1;
                break;
            case 1:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.secondLayout));
                gaugeId = GAUGE2;
                break;
            case 2:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.thirdLayout));
                gaugeId = GAUGE3;
                break;
        }
        if ((parentLayout != null) && (gauge != null)) {
            gauge.setLayoutParams(params);
            gauge.setId(gaugeId);
            parentLayout.addView(gauge);
        }
    }

    /**
     * Slots 0 and 1 are placed in any orientation, but slots 2 and 3 only when orientation equals
     * Configuration.ORIENTATION_PORTRAIT. So in landscape a four-gauge layout receives two gauges.
     */
    private static void constructFourGaugeLayout(Context context, Category category, View parentView, int orientation, int gaugeIndex, GaugeTypes type) {
        RelativeLayout parentLayout = null;
        int gaugeId = -1;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        AbstractDialGauge gauge = getGauge(category, context, type);

        switch (gaugeIndex) {
            case 0:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
                gaugeId = GAUGE1;
                break;
            case 1:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.secondLayout));
                gaugeId = GAUGE2;
                break;
            case 2:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    parentLayout = ((RelativeLayout) parentView.findViewById(R.id.thirdLayout));
                    gaugeId = GAUGE3;
                }
                break;
            case 3:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.fourthLayout));
            		gaugeId = GAUGE4;
            	}
            	break;
        }
        if ((parentLayout != null) && (gauge != null)) {
        	gauge.setLayoutParams(params);
        	gauge.setId(gaugeId);
        	parentLayout.addView(gauge);
        }
    }

    /**
     * The switch matches only slots 0, 1, 3 and 4, and slots 3 and 4 are limited to portrait. For
     * any other slot, including 2, parentLayout stays null and no gauge is added.
     */
    private static void constructFiveGaugeLayout(Context context, Category category, View parentView, int orientation, int gaugeIndex, GaugeTypes type) {
        RelativeLayout parentLayout = null;
        int gaugeId = -1;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        AbstractDialGauge gauge = getGauge(category, context, type);
        switch (gaugeIndex) {
            case 0:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
                gaugeId = GAUGE1;
                break;
            case 1:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.secondLayout));
                gaugeId = GAUGE2;
                break;
            case 3:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.fourthLayout));
            		gaugeId = GAUGE4;
            	}
            	break;
            case 4:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.fifthLayout));
            		gaugeId = GAUGE5;
            	}
            	break;
        }
        if ((parentLayout != null) && (gauge != null)) {
            gauge.setLayoutParams(params);
            gauge.setId(gaugeId);
            parentLayout.addView(gauge);
        }
    }

    /**
     * Only slot 0 is placed in every orientation, and slots 1 to 3 need portrait. Slots without a
     * case add nothing, so in landscape this layout gets only the first gauge.
     */
    private static void constructSixGaugeLayout(Context context, Category category, View parentView, int orientation, int gaugeIndex, GaugeTypes type) {
        RelativeLayout parentLayout = null;
        int gaugeId = -1;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        AbstractDialGauge gauge = getGauge(category, context, type);
        switch (gaugeIndex) {
            case 0:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
                gaugeId = GAUGE1;
                break;
            case 1:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.secondLayout));
            		gaugeId = GAUGE2;
            	}
            	break;
            case 2:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.thirdLayout));
            		gaugeId = GAUGE3;
            	}
            	break;
            case 3:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.fourthLayout));
            		gaugeId = GAUGE4;
            	}
            	break;
        }
        if ((parentLayout != null) && (gauge != null)) {
        	gauge.setId(gaugeId);
            gauge.setLayoutParams(params);
            parentLayout.addView(gauge);
        }
    }

    /**
     * The switch matches slots 0 and 3 to 6. Slot 0 is placed in any orientation and slots 3 to 6
     * only in portrait; unmatched slots add nothing.
     */
    private static void constructSevenGaugeLayout(Context context, Category category, View parentView, int orientation, int gaugeIndex, GaugeTypes type) {
        RelativeLayout parentLayout = null;
        int gaugeId = -1;
        RelativeLayout.LayoutParams params = getGaugeLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        AbstractDialGauge gauge = getGauge(category, context, type);
        switch (gaugeIndex) {
            case 0:
                parentLayout = ((RelativeLayout) parentView.findViewById(R.id.firstLayout));
                gaugeId = GAUGE1;
                break;
            case 3:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.fourthLayout));
            		gaugeId = GAUGE4;
            	}
            	break;
            case 4:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.fifthLayout));
            		gaugeId = GAUGE5;
            	}
            	break;
            case 5:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.sixthLayout));
            		gaugeId = GAUGE6;
            	}
            	break;
            case 6:
            	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            		parentLayout = ((RelativeLayout) parentView.findViewById(R.id.seventhLayout));
            		gaugeId = GAUGE7;
            	}
            	break;
        }
        if ((parentLayout != null) && (gauge != null)) {
            gauge.setLayoutParams(params);
            gauge.setId(gaugeId); //correlate the view id to the gaugeNum
            parentLayout.addView(gauge);
        }
    }

	/**
	 * Determines which gauge implementation to display based on the category and gaugeType specified for the gauge
	 * @param category the category for the gauge to populate with vehicle data
	 * @param context
	 * @param type the type that will determine geometry and allow specification where category is generic enough to fit into multiple gauge implementations. Otherwise, category
	 * will take precedence in determining gauge implementation
	 * @return the gauge implementation that matches the type or category specified
	 */
    private static AbstractDialGauge getGauge(Category category, Context context, GaugeTypes type) {
    	// A non-null category decides the class, and type is then ignored. Only when category is
    	// null is type read, and a null type there makes the enum switch throw a
    	// NullPointerException. A category with no case returns null, which callers treat as
    	// nothing to add.
    	AbstractDialGauge gauge = null;
    	if (category != null) {
	        switch (category) {
	            // RPM, SPEED, PERCENTAGE and GENERIC share the full dial, while pressure,
	            // temperature and degrees each get their own geometry.
	            case RPM:
	            case SPEED:
	            case PERCENTAGE:
	            case GENERIC:
	                gauge = new FullDialGauge(context);
	                break;
	            case PRESSURE:
	                gauge = new WideDialGauge(context);
	                break;
	            case TEMPERATURE:
	                gauge = new HalfDialGauge(context);
	                break;
	            case DEGREES:
	                gauge = new DigitalDialGauge(context);
	                break;
	            default:
	                break;
	        }
    	} else {
    		switch (type) {
    		case FULL:
                gauge = new FullDialGauge(context);
                break;
    		case HALF:
                gauge = new HalfDialGauge(context);
                break;
    		case WIDE:
                gauge = new WideDialGauge(context);
                break;
    		case DIGITAL:
                gauge = new DigitalDialGauge(context);
                break;
    		case HISTOGRAM:
    			gauge = new HistogramDialGauge(context);
                break;
            default:
                break;
    		}
    	}
    	// Only gauges built from a category are bound to data: they receive that category and the
    	// vehicle returned by MechanicApp.getInstance(). Gauges built from a type come back
    	// without either.
    	if ((gauge != null) && (category != null)) {
    		gauge.setCategory(category);
    		gauge.setVehicle(MechanicApp.getInstance().getVehicle());
    	}
        return gauge;
    }

    /**
     * Returns the id of the parent layout that houses the gauge corresponding to gaugeResId for use in resetting layout in replaceGaugeInView
     * @param gaugeResId the id of the desired gauge to house
     * @return the id of the parent layout that manages gauge corresponding to gaugeResId, -1 if none
     */
    private static int getParentLayoutIdForGauge(int gaugeResId) {
    	// Inverse of the ids set by the construct methods: GAUGE n maps to the nth slot container,
    	// and any other id gives -1.
    	int resId = -1;
    	switch (gaugeResId) {
    		case GAUGE1:
    			resId = R.id.firstLayout;
    			break;
    		case GAUGE2:
    			resId = R.id.secondLayout;
    			break;
    		case GAUGE3:
    			resId = R.id.thirdLayout;
    			break;
    		case GAUGE4:
    			resId = R.id.fourthLayout;
    			break;
    		case GAUGE5:
    			resId = R.id.fifthLayout;
    			break;
    		case GAUGE6:
    			resId = R.id.sixthLayout;
    			break;
    		case GAUGE7:
    			resId = R.id.seventhLayout;
    			break;
    	}
    	return resId;
    }
    
	/**
	 * Uses the two-argument inflate with a non-null root, which attaches the inflated layout to
	 * viewHome, so the slot containers can then be found through it.
	 */
	private static void populateParentViewWithChild(Context context, ViewGroup viewHome, int layout) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layout, viewHome);
	}
	
	/**
	 * Returns in index of the gauge in the gaugeList corresponding to the view
	 * @param view the view specifying the gauge
	 * @param gaugeList
	 * @return the index of the gauge selected. -1 if none of the gauges correspond to the view specified
	 */
	public static int getIndexOf(View view, ArrayList<Gauge> gaugeList) {
		// Linear scan that compares view ids and returns the first match; an empty list gives -1.
		// Each Gauge is cast to View, so every entry must be a View. Matching works because
		// construct and replace give each gauge its slot number as its id.
		int index = -1;
		int size = gaugeList.size();
		for (int i = 0; i < size; i++) {
			Gauge currGauge = gaugeList.get(i);
			if (view.getId() == ((View)currGauge).getId()) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Returns a new instance on each call because callers add CENTER_IN_PARENT to it; shared
	 * params would collect rules across gauges. MATCH_PARENT in both directions makes each gauge
	 * fill its slot container.
	 */
	private static RelativeLayout.LayoutParams getGaugeLayoutParams() {
		 return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}
}
