/*
 * Common interface for the gauge widgets, so code that drives a gauge can set its texts, colours
 * and value without knowing which kind it has.
 */
package com.garmin.android.apps.mech.widget;

/**
 * A dial face that shows a title, a value text and a unit, and may move a hand. Every
 * implementation is also a View. The chain methods return the dial so calls can be joined.
 */
public interface Dial {

    /**
     * The draw flags switch parts of the dial on or off.
     */
    Dial drawTitle(boolean b);

    Dial drawValueText(boolean b);

    Dial drawUnit(boolean b);

    Dial drawScale(boolean b);

    Dial drawRim(boolean b);

    Dial drawFace(boolean b);

    Dial setTitle(String title);

    Dial setValueText(String value);

    Dial setUnitText(String unit);

    Dial setTitleColor(int c);

    Dial setValueTextColor(int c);

    Dial setUnitTextColor(int c);

    /**
     * @param valueNormalized the value as a percentage of full scale (0-100; may exceed 100)
     */
    void setDialValue(float valueNormalized);
}
