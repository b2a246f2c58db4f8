/*
 * Plays a 700 ms card flip between two image views. The constructor shows the front and hides the
 * back, initialize records the centre of the animated view, and each frame rotates a Camera about
 * the Y axis and swaps which view is visible once the interpolated time reaches 0.5.
 */
package gov.weltevel.startsimple;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Turns a card over around its vertical axis: the first side shows until half way, then the
 * second.
 */
public class FlipAnimation extends Animation {
    private final ImageView fromView;
    private final ImageView toView;
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public FlipAnimation(ImageView fromView, ImageView toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(700);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
        fromView.setVisibility(View.VISIBLE);
        toView.setVisibility(View.GONE);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float degrees = 180 * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            // Subtracting 180 makes the second half run from -90 to 0 degrees, so the back is
            // drawn facing forward instead of mirrored; at 0.75 the angle is 135 - 180 = -45.
            degrees -= 180;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        Matrix matrix = transformation.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera rotates about the origin, so the matrix first moves the view's centre there
        // and afterwards moves it back, which turns the card about its middle.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
