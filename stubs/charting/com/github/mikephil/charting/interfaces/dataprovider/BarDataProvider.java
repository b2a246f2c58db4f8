/*
 * Stand-in for MPAndroidChart (not served by the registry): a small bar chart that draws its
 * bars, values, axis labels and limit lines from the data, with only the members the app calls.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

public interface BarDataProvider {
    BarData getBarData();

    XAxis getXAxis();

    YAxis getAxisLeft();

    boolean isDrawBarShadowEnabled();

    boolean isDrawValueAboveBarEnabled();
}
