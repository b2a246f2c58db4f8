/*
 * Single-type list: each Favorite row becomes a FavoriteViewHolder, and all of them share the
 * delegate given at construction.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.ui.viewholders.FavoriteViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The saved tips of one food group.
 */
public class FoodGroupFavoritesAdapter extends SSAdapter {
    /**
     * Adds nothing to FavoriteViewHolder.Delegate; it names the type the constructor takes.
     */
    public interface Delegate extends FavoriteViewHolder.Delegate {
    }

    private final Delegate delegate;

    public FoodGroupFavoritesAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<Favorite> favorites) {
        // Model objects go to setRows directly, without the data wrapper classes the other
        // adapters here take.
        setRows(favorites);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FavoriteViewHolder(inflate(parent, R.layout.viewholder_favorite), delegate);
    }
}
