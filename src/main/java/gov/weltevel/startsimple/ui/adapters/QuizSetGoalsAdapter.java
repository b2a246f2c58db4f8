/*
 * Lists QuizFoodGroupData rows, each shown by a quiz food-group holder. takeData replaces the rows
 * and redraws through SSAdapter. Unlike the sibling adapters it has no delegate, and none is
 * passed to its holders.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.QuizFoodGroupData;
import gov.weltevel.startsimple.ui.viewholders.QuizSetGoalsFoodGroupViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The food groups of a quiz result, each marked when it needs a goal.
 */
public class QuizSetGoalsAdapter extends SSAdapter {

    public void takeData(List<QuizFoodGroupData> foodGroups) {
        setRows(foodGroups);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder is built from the view alone, and viewType is ignored.
        return new QuizSetGoalsFoodGroupViewHolder(inflate(parent, R.layout.viewholder_quiz_set_goals_food_group));
    }
}
