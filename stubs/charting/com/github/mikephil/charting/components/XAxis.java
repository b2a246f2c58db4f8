/*
 * Stand-in for MPAndroidChart (not served by the registry): a small bar chart that draws its
 * bars, values, axis labels and limit lines from the data, with only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    /** The stand-in draws the labels below the bars, where the app puts them. */
    public void setPosition(XAxisPosition position) {
    }
}
