/*
 * Stand-in for MPAndroidChart (not served by the registry): a small bar chart that draws its
 * bars, values, axis labels and limit lines from the data, with only the members the app calls.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the bars of the data, their shadows, borders, values and icons. */
public class BarChartRenderer {
    protected final BarDataProvider chart;
    protected final ChartAnimator animator;
    protected final ViewPortHandler viewPortHandler;
    protected final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.chart = chart;
        this.animator = animator;
        this.viewPortHandler = viewPortHandler;
        borderPaint.setStyle(Paint.Style.STROKE);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The x value of each slot runs 0 to slots - 1 across the content area. */
    public static int slots(BarDataProvider chart) {
        int slots = chart.getXAxis().getLabelCount();
        BarData data = chart.getBarData();
        if (data != null) {
            for (IBarDataSet set : data.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    slots = Math.max(slots, (int) entry.getX() + 1);
                }
            }
        }
        return Math.max(slots, 1);
    }

    public static float yMaximum(BarDataProvider chart) {
        BarData data = chart.getBarData();
        float max = chart.getAxisLeft().maximum(data == null ? 0 : data.getYMax());
        return max <= 0 ? 1 : max;
    }

    public void drawData(Canvas canvas) {
        BarData data = chart.getBarData();
        if (data == null) return;
        RectF content = viewPortHandler.getContentRect();
        float slot = content.width() / slots(chart);
        float scale = content.height() / yMaximum(chart) * animator.getPhaseY();
        // Value text is drawn at twice the set size whatever the screen density; MPAndroidChart
        // converts the size from dp by the device density.
        valuePaint.setTextSize(data.getValueTextSize() * 2);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                float center = content.left + slot * (entry.getX() + 0.5f);
                float half = slot * data.getBarWidth() / 2;
                if (chart.isDrawBarShadowEnabled()) {
                    barPaint.setShader(null);
                    barPaint.setColor(set.getBarShadowColor());
                    drawBar(canvas, new RectF(center - half, content.top, center + half, content.bottom), barPaint);
                }
                RectF bar = new RectF(center - half, content.bottom - entry.getY() * scale, center + half, content.bottom);
                GradientColor color = set.getGradientColor(i);
                barPaint.setShader(new LinearGradient(0, bar.bottom, 0, bar.top, color.getStartColor(),
                        color.getEndColor(), Shader.TileMode.CLAMP));
                drawBar(canvas, bar, barPaint);
                if (set.getBarBorderWidth() > 0) {
                    borderPaint.setColor(set.getBarBorderColor());
                    borderPaint.setStrokeWidth(set.getBarBorderWidth());
                    drawBar(canvas, bar, borderPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    valuePaint.setColor(set.getValueTextColor(i));
                    float y = chart.isDrawValueAboveBarEnabled() ? bar.top - 4 : bar.top + valuePaint.getTextSize();
                    canvas.drawText(data.getValueFormatter().getFormattedValue(entry.getY()), center, y, valuePaint);
                }
                Drawable icon = entry.getIcon();
                if (set.isDrawIconsEnabled() && icon != null) {
                    MPPointF offset = set.getIconsOffset();
                    // Icons are scaled to the bar width, at most 48 px, here; MPAndroidChart draws
                    // them at their own intrinsic size.
                    int size = (int) Math.min(half * 2, 48);
                    int left = (int) (center - size / 2f + offset.x);
                    int top = (int) (bar.top + offset.y - size / 2f);
                    icon.setBounds(left, top, left + size, top + size);
                    icon.draw(canvas);
                }
            }
        }
    }

    protected void drawBar(Canvas canvas, RectF bar, Paint paint) {
        canvas.drawRect(bar, paint);
    }
}
