/*
 * Binds one food-group row: its title, a subtitle chosen by whether the group has goals, the goal
 * count, and colors taken from the food group. It also animates a donut progress ring and an arrow
 * from the previously bound completed/total fraction to the new one. The holder keeps the last
 * bound FoodGroupData, so each bind animates from whatever this holder showed before, and the
 * first bind starts from zero. The animations are posted through a main-looper Handler, and a row
 * click passes the current data to the Delegate.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupData;

import timber.log.Timber;

public class FoodGroupViewHolder extends SSViewHolder {

    public interface Delegate {
        void clickFoodGroup(FoodGroupData foodGroupData);
    }

    private final Delegate delegate;
    /**
     * Data from the latest bind. bindData reads it first to find where the animations start, and
     * onClick reads it. It is null until the first bind.
     */
    private FoodGroupData foodGroupData;
    /**
     * Handler on the main looper of the view's context; runOnUiThread posts every animation block
     * through it.
     */
    private final Handler handler;

    public FoodGroupViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
        this.handler = new Handler(view.getContext().getMainLooper());
    }

    /**
     * Bind the food group data, animating from the previously bound progress
     * @param modelData FoodGroupData
     */
    public void bindData(Object modelData) {

        // Start point of the animations, worked out from the old data before it is replaced. For
        // example, a previous 3 of 4 gives oldRotation 0.75 and oldPercent 75. If nothing was
        // bound yet, or the old total was 0, both stay 0 and no division by zero happens.
        float oldPercent = 0;
        float oldRotation = 0;
        if (foodGroupData != null) {
            if (foodGroupData.totalGoals > 0) {
                oldRotation = (float)foodGroupData.completedGoals / (float)foodGroupData.totalGoals;
            }
            oldPercent = oldRotation * 100f;
        }

        // The old values are already captured, so the field can now take the new data that every
        // later step reads.
        foodGroupData = (FoodGroupData) modelData;

        Timber.d("bind data: %s, highlighted: %s", foodGroupData.foodGroup.foodGroupType, foodGroupData.isHighlighted);
        final boolean isHighlighted = foodGroupData.isHighlighted;

        DonutProgress donutProgress = itemView.findViewById(R.id.progress);
        // Set on every bind so that each recycled view starts its arc from the same angle.
        donutProgress.setStartingDegree(270);

        final TextView titleTextView = itemView.findViewById(R.id.text_title);
        titleTextView.setText(foodGroupData.foodGroup.title());

        final TextView subtitleTextView = itemView.findViewById(R.id.text_subtitle);

        final TextView progressTextView = itemView.findViewById(R.id.text_progress);
        // Color.parseColor throws IllegalArgumentException if the food group's color string is not
        // a valid color.
        progressTextView.setTextColor(Color.parseColor(foodGroupData.foodGroup.color()));

        final View missingView = itemView.findViewById(R.id.view_missing);
        missingView.setBackgroundColor(Color.parseColor(foodGroupData.foodGroup.color()));

        final RelativeLayout arrowLayout = itemView.findViewById(R.id.view_arrow);

        final View highlightView = itemView.findViewById(R.id.view_highlight);
        highlightView.setBackgroundColor(Color.parseColor(foodGroupData.foodGroup.color()));

        // Only visibility is decided here; for highlighted rows the alpha is animated later in the
        // posted block.
        if (isHighlighted) {
            Timber.d("HIGHLIGHT FOOD GROUP!!!");
            highlightView.setVisibility(View.VISIBLE);
        } else {
            highlightView.setVisibility(View.INVISIBLE);
        }

        if (foodGroupData.totalGoals > 0) {
            // has goals!
            subtitleTextView.setText(foodGroupData.foodGroup.full());
            // The count shown is totalGoals, not completedGoals.
            progressTextView.setText(String.valueOf(foodGroupData.totalGoals));
            progressTextView.setVisibility(View.VISIBLE);
            missingView.setVisibility(View.GONE);

            donutProgress.setUnfinishedStrokeColor(Color.parseColor(foodGroupData.foodGroup.lightColor()));
        } else {
            // no goals!
            subtitleTextView.setText(foodGroupData.foodGroup.empty());
            progressTextView.setVisibility(View.GONE);
            missingView.setVisibility(View.VISIBLE);

            // With no goals, the unfinished part of the ring uses the app's progress_background
            // color instead of the group's light color.
            donutProgress.setUnfinishedStrokeColor(ContextCompat.getColor(donutProgress.getContext(), R.color.progress_background));
        }

        // New target fraction, guarded against a zero total in the same way as the old one. For
        // example, 1 of 4 gives rotationTo 0.25 and newPercent 25.
        float rotationTo = 0;
        if (foodGroupData.totalGoals > 0) {
            rotationTo = ((float)foodGroupData.completedGoals / (float)foodGroupData.totalGoals);
        }
        final float newPercent = rotationTo * 100f;
        final float newRotation = rotationTo;

        donutProgress.setFinishedStrokeColor(Color.parseColor(foodGroupData.foodGroup.color()));

        // The arrow shows only for partial progress, 0 < completed < total. At none or all done it
        // is hidden, and clearAnimation drops any rotation held by fillAfter from an earlier bind.
        if (foodGroupData.totalGoals > 0 && foodGroupData.completedGoals > 0 && foodGroupData.completedGoals < foodGroupData.totalGoals) {
            arrowLayout.setVisibility(View.VISIBLE);
        } else {
            arrowLayout.setVisibility(View.GONE);
            arrowLayout.clearAnimation();
        }

        // Copied into final locals so the posted lambda can capture them.
        final float fromPercent = oldPercent;
        final float fromRotation = oldRotation;

        // run the animation
        runOnUiThread(() -> {

            // Animates DonutProgress's "progress" property from the old percent to the new one
            // over 500 ms with a decelerating curve.
            ObjectAnimator progressAnimation = ObjectAnimator.ofFloat(donutProgress, "progress",
                fromPercent, newPercent);
            progressAnimation.setInterpolator(new DecelerateInterpolator());
            progressAnimation.setDuration(500);
            progressAnimation.start();

            // Each fraction maps to degrees as fraction * 360 - 10, rotating about the arrow
            // layout's centre. For example, going from 0.25 to 0.75 rotates from 80 to 260
            // degrees.
            RotateAnimation arrowAnimation = new RotateAnimation(
                fromRotation * 360f - 10f,
                newRotation * 360f - 10f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

            arrowAnimation.setInterpolator(new DecelerateInterpolator());
            arrowAnimation.setDuration(500);
            // The final angle is kept only while the arrow is visible (same condition as above);
            // otherwise the view returns to its unrotated state after the animation.
            arrowAnimation.setFillAfter(foodGroupData.totalGoals > 0 &&
                    foodGroupData.completedGoals > 0 &&
                    foodGroupData.completedGoals < foodGroupData.totalGoals);
            arrowLayout.startAnimation(arrowAnimation);

            if (isHighlighted) {

                // Rows are staggered by 300 ms per highlightDelay step, so a delay of 2 waits 600
                // ms.
                int delayTime = foodGroupData.highlightDelay * 300;

                // Alpha is reset to 0 first so the view is not fully opaque while the fade-in
                // waits out its start delay.
                highlightView.setAlpha(0f);
                ObjectAnimator highlightIn = ObjectAnimator.ofFloat(highlightView, "alpha", 0f, 0.25f);
                highlightIn.setDuration(1000);
                highlightIn.setStartDelay(delayTime);
                highlightIn.start();

                ObjectAnimator highlightOut = ObjectAnimator.ofFloat(highlightView, "alpha", 0.25f, 0f);
                highlightOut.setDuration(1500);
                // The fade-out starts exactly when the 1000 ms fade-in ends. With a 600 ms delay,
                // the fade-in runs from 600 to 1600 ms and the fade-out from 1600 to 3100 ms,
                // going from 0.25 back to 0.
                highlightOut.setStartDelay(delayTime + 1000);
                highlightOut.start();
            }
        });
    }

    private void runOnUiThread(Runnable r) {
        // post queues the runnable even when already on the main thread, so the animations start
        // after bindData has returned.
        handler.post(r);
    }

    /**
     * A single item has been clicked and its data has been passed along
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // Passes the data from the most recent bind, or null if none yet.
        delegate.clickFoodGroup(foodGroupData);
    }
}
