/*
 * Stand-in for MPAndroidChart (not served by the registry): a small bar chart that draws its
 * bars, values, axis labels and limit lines from the data, with only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
