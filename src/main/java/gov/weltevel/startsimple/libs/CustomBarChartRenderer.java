/*
 * An MPAndroidChart bar renderer that draws each bar as a rounded rectangle, with the corner
 * radius set through setRadius.
 */
package gov.weltevel.startsimple.libs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the progress bars with rounded corners.
 */
public class CustomBarChartRenderer extends BarChartRenderer {
    /**
     * Corner radius in canvas units; 0 until setRadius is called, which draws square corners.
     */
    private int radius;

    public CustomBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler,
                                  Context context) {
        super(chart, animator, viewPortHandler);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    protected void drawBar(Canvas canvas, RectF bar, Paint paint) {
        // The same radius is used on both axes, so each corner is a circular arc.
        canvas.drawRoundRect(bar, radius, radius, paint);
    }
}
