/*
 * Draws the header of the goals list: a donut showing what percentage of a group's goals are
 * complete, plus the total goal count, both coloured from the group's color strings. Its logic
 * matches the donut part of FoodGroupViewHolder, without the title.
 */
package gov.weltevel.startsimple;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;

public class GoalsProgressViewHolder extends RecyclerView.ViewHolder {

    public GoalsProgressViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setFoodGroup(FoodGroup foodGroup) {
        DonutProgress progress = itemView.findViewById(R.id.progress);
        progress.setStartingDegree(270);

        TextView completeText = itemView.findViewById(R.id.text_complete);
        completeText.setTextColor(Color.parseColor(foodGroup.color));

        int goalsCount = foodGroup.goals.size();

        // An empty group shows a dash and the default track colour, so lightColor is parsed only
        // when goals exist.
        if (goalsCount > 0) {
            completeText.setText(String.valueOf(goalsCount));
            progress.setUnfinishedStrokeColor(Color.parseColor(foodGroup.lightColor));
        } else {
            completeText.setText("—");
            progress.setUnfinishedStrokeColor(ContextCompat.getColor(progress.getContext(), R.color.progress_background));
        }

        int completeCount = 0;

        for (Goal goal : foodGroup.goals) {
            if (goal.isComplete) {
                completeCount++;
            }
        }

        // For example, 1 of 4 complete gives 1/4*100 = 25, and an empty group gives 0.
        float completeness = goalsCount > 0 ? (float) completeCount / goalsCount * 100 : 0;

        progress.setProgress(completeness);
        progress.setFinishedStrokeColor(Color.parseColor(foodGroup.color));
    }
}
