package gov.weltevel.startsimple.ui.adapters.data;

import java.util.List;

/**
 * A food group's page: its header rows (the edit mode), then its goals.
 */
public class EditGoalData {
    public final List<Object> editModes;
    public final List<GoalData> goals;

    public EditGoalData(List<Object> editModes, List<GoalData> goals) {
        this.editModes = editModes;
        this.goals = goals;
    }
}
