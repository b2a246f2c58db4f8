/*
 * Single-type adapter: takeData passes the badge group list to setRows, and every row gets a
 * BadgeGroupViewHolder sharing one delegate.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.BadgeGroupData;
import gov.weltevel.startsimple.ui.viewholders.BadgeGroupViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The badge groups of the Badges tab, each a row of its badges.
 */
public class BadgeGroupsAdapter extends SSAdapter {
    /**
     * This is typed as ProgressAdapter.Delegate rather than a delegate of its own, so callers
     * supply the same delegate type that ProgressAdapter takes.
     */
    private final ProgressAdapter.Delegate delegate;

    public BadgeGroupsAdapter(ProgressAdapter.Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<BadgeGroupData> badgeGroups) {
        setRows(badgeGroups);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BadgeGroupViewHolder(inflate(parent, R.layout.viewholder_badge_group), delegate);
    }
}
