/*
 * Single-type adapter: each food group row becomes a FavoriteTipsViewHolder, and all of them share
 * the delegate given at construction.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupTipsData;
import gov.weltevel.startsimple.ui.viewholders.FavoriteTipsViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The food groups of Favorite Tips with their counts of saved tips.
 */
public class FavoriteTipsAdapter extends SSAdapter {
    /**
     * Adds nothing to FavoriteTipsViewHolder.Delegate; it names the type the constructor takes.
     */
    public interface Delegate extends FavoriteTipsViewHolder.Delegate {
    }

    private final Delegate delegate;

    public FavoriteTipsAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The list goes straight to setRows, with no filtering or sorting here.
     */
    public void takeData(List<FoodGroupTipsData> foodGroups) {
        setRows(foodGroups);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteTipsViewHolder(inflate(parent, R.layout.viewholder_favorite_tips), delegate);
    }
}
