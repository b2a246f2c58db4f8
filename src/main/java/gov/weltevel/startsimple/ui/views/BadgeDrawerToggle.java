/*
 * Replaces the drawer toggle's arrow drawable with a subclass that, when enabled, paints a red
 * circle with white text in its top-right corner. The setters change the drawable's fields and ask
 * it to redraw. draw paints the standard icon first and the badge on top of it.
 */
package gov.weltevel.startsimple.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle with a badge on its icon, shown while enabled.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {
    private final BadgeDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                             int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        // Built from the toolbar's context and installed as the toggle's icon, so the setters
        // below affect what the toolbar shows.
        badgeDrawable = new BadgeDrawable(toolbar.getContext());
        setDrawerArrowDrawable(badgeDrawable);
    }

    /**
     * A null argument throws when it is unboxed.
     */
    public void setBadgeEnabled(Boolean enabled) {
        badgeDrawable.enabled = enabled;
        // invalidateSelf makes the change appear without waiting for some other redraw.
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badgeDrawable.text = text;
        badgeDrawable.invalidateSelf();
    }

    private static class BadgeDrawable extends DrawerArrowDrawable {
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean enabled;
        /**
         * Empty text still draws the circle, with no label.
         */
        String text = "";

        BadgeDrawable(Context context) {
            super(context);
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!enabled) return;
            // For bounds 40 pixels wide the radius is 8 and the centre sits 8 in from the right
            // and top edges. The text is 12 high, and its baseline is 4 below the centre, so the
            // label sits roughly centred.
            float radius = getBounds().width() / 5f;
            float x = getBounds().right - radius;
            float y = getBounds().top + radius;
            canvas.drawCircle(x, y, radius, badgePaint);
            textPaint.setTextSize(radius * 1.5f);
            canvas.drawText(text, x, y + radius / 2, textPaint);
        }
    }
}
