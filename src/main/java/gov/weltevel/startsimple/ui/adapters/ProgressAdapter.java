/*
 * Lists BadgeData rows for one badge group, each drawn by a badge view holder from the badge
 * layout. takeData replaces the whole list and redraws through SSAdapter, and badge events from
 * every holder go to the constructor's delegate.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.BadgeData;
import gov.weltevel.startsimple.ui.viewholders.BadgeViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The badges of one group on the Badges tab.
 */
public class ProgressAdapter extends SSAdapter {
    /**
     * Same callbacks as the badge view holder, with nothing added.
     */
    public interface Delegate extends BadgeViewHolder.Delegate {
    }

    private final Delegate delegate;

    public ProgressAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<BadgeData> badges) {
        setRows(badges);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every badge uses the same layout, so viewType is ignored.
        return new BadgeViewHolder(inflate(parent, R.layout.viewholder_badge), delegate);
    }
}
