/*
 * Draws five coloured balloons in a row across the view's width, each an upright oval hanging from
 * a grey string that runs down to the view's bottom edge.
 */
package gov.weltevel.startsimple.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Balloons for the badges that celebrate with them: a row of coloured balloons on strings.
 */
public class BalloonsView extends View {
    private static final int[] COLORS = {0xFFD71D24, 0xFF00843D, 0xFFE7731F, 0xFF5F4894, 0xFF3C84C5};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BalloonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width is split into one column per colour, and the radius is a third of a column.
        // For example, a width of 500 gives a step of 100 and a radius of about 33, with balloon
        // centres at 50, 150, 250 and so on.
        float step = getWidth() / (float) COLORS.length;
        float radius = step / 3;
        for (int i = 0; i < COLORS.length; i++) {
            float x = step * i + step / 2;
            // Odd-indexed balloons sit one radius lower, so the row zigzags.
            float y = radius + (i % 2) * radius;
            // One Paint is shared by strings and balloons, so its colour is set again before each
            // draw.
            paint.setColor(Color.GRAY);
            // The string starts at the oval's bottom edge.
            canvas.drawLine(x, y + radius, x, getHeight(), paint);
            paint.setColor(COLORS[i]);
            // The oval is 0.8 radius wide on each side but a full radius high, so each balloon is
            // taller than it is wide.
            canvas.drawOval(x - radius * 0.8f, y - radius, x + radius * 0.8f, y + radius, paint);
        }
    }
}
