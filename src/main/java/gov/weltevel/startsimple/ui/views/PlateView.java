/*
 * Draws a round plate as a pie with one equal slice per food group from FoodGroup.foodGroups(),
 * starting at the top and running clockwise. Each slice gets the group's full colour when its type
 * is in the complete list, or its light colour otherwise. setComplete replaces that list and asks
 * for a redraw. When a touch is lifted, its angle from the view's centre picks the slice in that
 * direction, whose group is pushed to the clickFoodGroup stream.
 */
package gov.weltevel.startsimple.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gov.weltevel.startsimple.models.FoodGroup;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * The plate: one slice per food group, in full colour when the group's goals are done for the
 * day, light otherwise. Tapping a slice picks its food group.
 */
public class PlateView extends View {
    private final List<FoodGroup> foodGroups = FoodGroup.foodGroups();
    /**
     * Holds foodGroupType strings rather than FoodGroup objects, so completeness is matched by
     * type alone.
     */
    private final List<String> complete = new ArrayList<>();
    /**
     * A PublishSubject does not replay, so a subscriber only receives taps made after it
     * subscribes.
     */
    private final PublishSubject<FoodGroup> clickFoodGroupSubject = PublishSubject.create();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Observable<FoodGroup> clickFoodGroup() {
        return clickFoodGroupSubject;
    }

    public void setComplete(List<FoodGroup> completeFoodGroups) {
        complete.clear();
        for (FoodGroup foodGroup : completeFoodGroups) {
            complete.add(foodGroup.foodGroupType);
        }
        // Schedules onDraw, so the new colours show without waiting for another layout change.
        invalidate();
    }

    private float sweep() {
        // For example, with five groups each slice spans 72 degrees.
        return 360f / foodGroups.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the largest square centred in the view, so the plate stays round in a non-square
        // view. For example, a 400 by 300 view gives bounds of 50, 0, 350, 300.
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        for (int i = 0; i < foodGroups.size(); i++) {
            FoodGroup foodGroup = foodGroups.get(i);
            boolean done = complete.contains(foodGroup.foodGroupType);
            paint.setColor(Color.parseColor(done ? foodGroup.color() : foodGroup.lightColor()));
            // Canvas angles start at three o'clock and run clockwise, so the -90 offset starts
            // slice 0 at twelve o'clock. useCenter makes each arc a closed wedge.
            canvas.drawArc(bounds, -90 + i * sweep(), sweep(), true, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // atan2 returns -180 to 180 degrees with 0 to the right, and because screen y grows
            // downward, positive angles run clockwise, matching the drawn slices.
            double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
            // Adding 90 moves zero to the top, and adding 360 before the modulo keeps the result
            // in 0 to 360. With 72-degree slices, a tap straight above the centre gives -90, then
            // 0, so index 0. A tap to the right gives 0, then 90, so 90/72 = index 1. A tap to the
            // left gives 180, then 270, so index 3. A tap outside the circle still picks the slice
            // in its direction.
            int index = (int) (((angle + 90 + 360) % 360) / sweep());
            clickFoodGroupSubject.onNext(foodGroups.get(index));
            performClick();
        }
        // Consuming every event, including ACTION_DOWN, is what makes Android deliver the later
        // ACTION_UP to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
