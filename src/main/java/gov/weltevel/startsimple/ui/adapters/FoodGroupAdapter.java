/*
 * Builds one flat row list from EditGoalData: the edit-mode values first as headers, then the
 * goals, then a shared sentinel for the CTA row. getItemViewType tells the three apart by type and
 * by identity, and onCreateViewHolder maps each to its holder. Only the goal and CTA holders get
 * the delegate.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.EditGoalData;
import gov.weltevel.startsimple.ui.adapters.data.GoalData;
import gov.weltevel.startsimple.ui.viewholders.CtaViewHolder;
import gov.weltevel.startsimple.ui.viewholders.EditModeViewHolder;
import gov.weltevel.startsimple.ui.viewholders.GoalViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

/**
 * A food group's page: the edit-mode header, the goals, and a button to choose goals when the
 * group has none (edit mode 2).
 */
public class FoodGroupAdapter extends SSAdapter {
    public interface Delegate extends GoalViewHolder.Delegate, CtaViewHolder.Delegate {
    }

    private static final int HEADER = 0;
    private static final int GOAL = 1;
    private static final int CTA = 2;
    /**
     * This sentinel is compared by identity, and one shared instance serves every adapter because
     * it carries no data.
     */
    private static final Object CTA_ROW = new Object();

    private final Delegate delegate;

    public FoodGroupAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(EditGoalData data) {
        java.util.List<Object> newRows = new java.util.ArrayList<>(data.editModes);
        newRows.addAll(data.goals);
        // For example, editModes [2] with 3 goals gives rows [2, goal, goal, goal, CTA_ROW];
        // without a 2 there is no CTA row.
        if (data.editModes.contains(2)) {
            newRows.add(CTA_ROW);
        }
        setRows(newRows);
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        // Any row that is neither a GoalData nor the sentinel is treated as an edit-mode header.
        return row instanceof GoalData ? GOAL : row == CTA_ROW ? CTA : HEADER;
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case GOAL:
                return new GoalViewHolder(inflate(parent, R.layout.viewholder_goal), delegate);
            case CTA:
                return new CtaViewHolder(inflate(parent, R.layout.viewholder_cta), delegate);
            default:
                return new EditModeViewHolder(inflate(parent, R.layout.viewholder_edit_mode));
        }
    }
}
