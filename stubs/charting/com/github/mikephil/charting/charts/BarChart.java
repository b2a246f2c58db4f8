/*
 * Stand-in for MPAndroidChart (not served by the registry): a small bar chart that draws its
 * bars, values, axis labels and limit lines from the data, with only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View implements BarDataProvider {
    /**
     * Description, legend and right-axis settings are kept but onDraw never draws them, unlike
     * MPAndroidChart, which draws all three by default.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ChartAnimator animator = new ChartAnimator();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private BarChartRenderer renderer = new BarChartRenderer(this, animator, viewPortHandler);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This setter and the four after it do nothing here; in MPAndroidChart they control pinch and
     * double-tap zoom, touch, full-bar highlighting and fitting whole bars into the x range.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    public void setFitBars(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    @Override
    public boolean isDrawBarShadowEnabled() {
        return drawBarShadow;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return drawValueAboveBar;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setRenderer(BarChartRenderer renderer) {
        this.renderer = renderer;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    @Override
    public BarData getBarData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float xText = xAxis.getTextSize() * density;
        float yText = axisLeft.getTextSize() * density;
        viewPortHandler.setContentRect(axisLeft.isEnabled() ? yText * 3 : 0, yText,
                getWidth() - yText, getHeight() - (xAxis.isEnabled() ? xText * 1.8f : 0));
        RectF content = viewPortHandler.getContentRect();
        float max = BarChartRenderer.yMaximum(this);

        // No axis line is drawn here whatever setDrawAxisLine says; MPAndroidChart draws one along
        // the axis by default.
        if (axisLeft.isEnabled()) {
            labelPaint.setTextSize(yText);
            labelPaint.setColor(axisLeft.getTextColor());
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            linePaint.setStrokeWidth(density);
            float min = axisLeft.minimum(0);
            int steps = Math.max(1, Math.min(axisLeft.getLabelCount(), (int) Math.ceil(max - min)));
            for (int i = 0; i <= steps; i++) {
                float value = min + (max - min) * i / steps;
                float y = content.bottom - content.height() * (value - min) / (max - min);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    linePaint.setColor(value == 0 ? axisLeft.getZeroLineColor() : axisLeft.getGridColor());
                    linePaint.setPathEffect(axisLeft.getDashLength() > 0 && value != 0
                            ? new DashPathEffect(new float[]{axisLeft.getDashLength(), axisLeft.getDashSpace()}, 0) : null);
                    canvas.drawLine(content.left, y, content.right, y, linePaint);
                }
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(value), content.left - density * 4,
                        y + yText / 3, labelPaint);
            }
            linePaint.setPathEffect(null);
            for (LimitLine limitLine : axisLeft.getLimitLines()) {
                float y = content.bottom - content.height() * limitLine.getLimit() / max;
                linePaint.setColor(limitLine.getLineColor());
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
        }

        renderer.drawData(canvas);

        if (xAxis.isEnabled()) {
            labelPaint.setTextSize(xText);
            labelPaint.setColor(xAxis.getTextColor());
            labelPaint.setTextAlign(Paint.Align.CENTER);
            int slots = BarChartRenderer.slots(this);
            float slot = content.width() / slots;
            for (int i = 0; i < slots; i++) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(i), content.left + slot * (i + 0.5f),
                        content.bottom + xText * 1.3f, labelPaint);
            }
        }
    }
}
