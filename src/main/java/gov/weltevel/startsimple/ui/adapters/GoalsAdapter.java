/*
 * Lists food-group rows for the Goals tab, each shown by a food-group view holder built from one
 * shared layout. takeData swaps in the whole list and redraws through SSAdapter, which then binds
 * each row to its holder.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupData;
import gov.weltevel.startsimple.ui.viewholders.FoodGroupViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The food groups of the Goals tab.
 */
public class GoalsAdapter extends SSAdapter {
    /**
     * Adds nothing to the view holder's callbacks, so one implementer of it serves every row.
     */
    public interface Delegate extends FoodGroupViewHolder.Delegate {
    }

    private final Delegate delegate;

    public GoalsAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<FoodGroupData> foodGroups) {
        setRows(foodGroups);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All rows use one layout, so viewType is not read.
        return new FoodGroupViewHolder(inflate(parent, R.layout.viewholder_food_group), delegate);
    }
}
