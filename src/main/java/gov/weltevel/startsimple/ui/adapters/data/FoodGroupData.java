package gov.weltevel.startsimple.ui.adapters.data;

import gov.weltevel.startsimple.models.FoodGroup;

/**
 * A food group row on the Goals tab: goals done out of goals chosen for the day, and its highlight.
 */
public class FoodGroupData {
    public final FoodGroup foodGroup;
    public final int completedGoals;
    public final int totalGoals;
    public final boolean isHighlighted;
    public final int highlightDelay;

    public FoodGroupData(FoodGroup foodGroup, int completedGoals, int totalGoals, boolean isHighlighted, int highlightDelay) {
        this.foodGroup = foodGroup;
        this.completedGoals = completedGoals;
        this.totalGoals = totalGoals;
        this.isHighlighted = isHighlighted;
        this.highlightDelay = highlightDelay;
    }
}
