/*
 * Binds a list of FoodGroup objects to the main watch list, one FoodGroupViewHolder per group, and
 * reports taps through OnItemClicked. MainActivity replaces the whole list via takeData whenever
 * fresh data arrives.
 */
package gov.weltevel.startsimple;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.models.FoodGroup;

import java.util.ArrayList;
import java.util.List;

public class FoodGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<FoodGroup> foodGroups;
    private OnItemClicked onClick;

    public FoodGroupAdapter() {
        foodGroups = new ArrayList<>();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row; a later outside change to
     * that list shows only after another notify.
     */
    public void takeData(List<FoodGroup> fgs) {
        foodGroups = fgs;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_food_group, viewGroup, false);
        return new FoodGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        FoodGroup foodGroup = foodGroups.get(i);
        FoodGroupViewHolder viewH = (FoodGroupViewHolder) viewHolder;
        viewH.setFoodGroup(foodGroup);
        // The listener is read when the row is tapped, so setOnClick must have been called by
        // then.
        viewH.itemView.setOnClickListener(v -> onClick.onItemClick(foodGroup));
    }

    @Override
    public int getItemCount() {
        return foodGroups.size();
    }

    public interface OnItemClicked {
        void onItemClick(FoodGroup foodGroup);
    }
}
