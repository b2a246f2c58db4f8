/*
 * Draws one goal row: the goal's name, and a checkbox image that is on when the goal is complete
 * and off otherwise.
 */
package gov.weltevel.startsimple;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.models.Goal;

public class GoalViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "GoalViewHolder";

    public GoalViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setGoal(Goal goal) {
        ImageView checkbox = itemView.findViewById(R.id.image_checkbox);
        Log.d(TAG, "GOAL " + goal.name + " is complete: " + goal.isComplete);
        // Both branches set the image, so a recycled row never keeps the previous goal's checkbox
        // state.
        if (goal.isComplete) {
            checkbox.setImageResource(R.drawable.watch_check_on);
        } else {
            checkbox.setImageResource(R.drawable.watch_check_off);
        }

        TextView titleText = itemView.findViewById(R.id.text_title);
        titleText.setText(goal.name);
    }
}
