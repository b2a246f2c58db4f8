/*
 * Lists one food group's goals under a progress header row. Position 0 is bound with
 * GoalsProgressViewHolder, and each later position with a GoalViewHolder for the goal one index
 * lower. Goal taps go out through OnItemClicked.
 */
package gov.weltevel.startsimple;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;

public class GoalsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private FoodGroup foodGroup;
    private OnItemClicked onClick;

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Swaps in the whole group and redraws; FoodGroupActivity calls this on each refresh.
     */
    public void takeData(FoodGroup fg) {
        foodGroup = fg;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // View types are layout resource ids, so the type doubles as the layout to inflate; any
        // type other than the header gets the goal layout.
        if (i == R.layout.viewholder_goals_progress) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_goals_progress, viewGroup, false);
            return new GoalsProgressViewHolder(view);
        }

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_goal, viewGroup, false);
        return new GoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        if (i == 0) {
            GoalsProgressViewHolder viewH = (GoalsProgressViewHolder) viewHolder;
            viewH.setFoodGroup(foodGroup);
        } else {
            // Skips the header row: with 3 goals, position 2 shows goals.get(1).
            Goal goal = foodGroup.goals.get(i - 1);
            GoalViewHolder viewH = (GoalViewHolder) viewHolder;
            viewH.setGoal(goal);
            viewH.itemView.setOnClickListener(v -> onClick.onItemClick(goal));
        }
    }

    @Override
    public int getItemCount() {
        // One row per goal plus the header: 3 goals give 4 rows, and no goals give just the
        // header.
        return foodGroup.goals.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? R.layout.viewholder_goals_progress : R.layout.viewholder_goal;
    }

    public interface OnItemClicked {
        void onItemClick(Goal goal);
    }
}
