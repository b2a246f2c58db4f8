/*
 * Fills one main-list row with a group's title, its goal count, and a donut showing the share of
 * goals completed, all coloured from the group's color strings.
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

public class FoodGroupViewHolder extends RecyclerView.ViewHolder {

    public FoodGroupViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setFoodGroup(FoodGroup foodGroup) {
        TextView titleText = itemView.findViewById(R.id.text_title);
        titleText.setText(foodGroup.title);

        DonutProgress progress = itemView.findViewById(R.id.progress);
        progress.setStartingDegree(270);

        TextView completeText = itemView.findViewById(R.id.text_complete);
        // color and lightColor must be strings that Color.parseColor accepts; otherwise it throws
        // IllegalArgumentException.
        completeText.setTextColor(Color.parseColor(foodGroup.color));

        int goalsCount = foodGroup.goals.size();

        // With no goals, the count shows a dash and the donut track uses the app's
        // progress_background colour instead of lightColor.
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

        // Percentage of completed goals: for example, 2 of 3 complete gives 2/3*100 ≈ 66.7. The
        // zero check keeps an empty group at 0 instead of computing 0/0.
        float completeness = goalsCount > 0 ? (float) completeCount / goalsCount * 100 : 0;

        progress.setProgress(completeness);
        progress.setFinishedStrokeColor(Color.parseColor(foodGroup.color));
    }
}
