/*
 * Stand-in for MPAndroidChart (not served by the registry): a small bar chart that draws its
 * bars, values, axis labels and limit lines from the data, with only the members the app calls.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    private List<GradientColor> gradientColors = new ArrayList<>();
    private List<Integer> valueTextColors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean drawIcons;
    private MPPointF iconsOffset = new MPPointF(0, 0);
    private int barBorderColor = 0xFF000000;
    private float barBorderWidth;
    private int barShadowColor = 0xFFD7D7D7;

    /**
     * label is ignored here; MPAndroidChart keeps it to show in the legend.
     */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    @Override
    public List<BarEntry> getEntries() {
        return entries;
    }

    public void setGradientColors(List<GradientColor> colors) {
        gradientColors = colors;
    }

    @Override
    public GradientColor getGradientColor(int index) {
        // Bars are always gradient-filled here, with one fixed light colour when none are set;
        // MPAndroidChart fills bars with the set's plain colours unless gradient colours are
        // given.
        return gradientColors.isEmpty() ? new GradientColor(0xFF8CEAFF, 0xFF8CEAFF)
                : gradientColors.get(index % gradientColors.size());
    }

    public void setValueTextColors(List<Integer> colors) {
        valueTextColors = colors;
    }

    @Override
    public int getValueTextColor(int index) {
        return valueTextColors.isEmpty() ? 0xFF000000 : valueTextColors.get(index % valueTextColors.size());
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    @Override
    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    public void setIconsOffset(MPPointF offset) {
        iconsOffset = offset;
    }

    @Override
    public MPPointF getIconsOffset() {
        return iconsOffset;
    }

    public void setBarBorderColor(int color) {
        barBorderColor = color;
    }

    @Override
    public int getBarBorderColor() {
        return barBorderColor;
    }

    public void setBarBorderWidth(float width) {
        barBorderWidth = width;
    }

    @Override
    public float getBarBorderWidth() {
        return barBorderWidth;
    }

    public void setBarShadowColor(int color) {
        barShadowColor = color;
    }

    @Override
    public int getBarShadowColor() {
        return barShadowColor;
    }
}
