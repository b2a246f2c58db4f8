/*
 * Stand-in for circleprogress's DonutProgress: the served 1.1.0 lacks setStartingDegree and
 * setProgress(float), which the app calls. A ring drawn in the unfinished colour, with the
 * finished share of it drawn over it from the starting degree.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;
    private int startingDegree;
    private int finishedStrokeColor = 0xFF4286F5;
    private int unfinishedStrokeColor = 0xFFCCCCCC;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Percent, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(unfinishedStrokeColor);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(finishedStrokeColor);
        canvas.drawArc(bounds, startingDegree, progress * 3.6f, false, paint);
    }
}
