package gov.weltevel.startsimple.ui.adapters.data;

import gov.weltevel.startsimple.models.FoodGroup;

/**
 * A food group of the quiz result, and whether it needs a goal.
 */
public class QuizFoodGroupData {
    public final FoodGroup foodGroup;
    public final boolean isNeeded;

    public QuizFoodGroupData(FoodGroup foodGroup, boolean isNeeded) {
        this.foodGroup = foodGroup;
        this.isNeeded = isNeeded;
    }
}
