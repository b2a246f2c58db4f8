/*
 * Holds one goal and three display flags for a row on a food group page: whether the goal is
 * chosen, whether the page is in edit mode, and whether the goal is done. All fields are final.
 */
package gov.weltevel.startsimple.ui.adapters.data;

import gov.weltevel.startsimple.models.Goal;

/**
 * A goal row of a food group page.
 */
public class GoalData {
    public final Goal goal;
    public final boolean isSelected;
    public final boolean isEditing;
    public final boolean isCompleted;

    public GoalData(Goal goal, boolean isSelected, boolean isEditing, boolean isCompleted) {
        this.goal = goal;
        this.isSelected = isSelected;
        this.isEditing = isEditing;
        this.isCompleted = isCompleted;
    }
}
