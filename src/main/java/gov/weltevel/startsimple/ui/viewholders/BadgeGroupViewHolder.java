/*
 * Shows one group of badges: a title, an earned-count line and a horizontal list of badges fed by
 * a nested ProgressAdapter. The constructor builds the inner list once per holder. Each bindData
 * call then swaps in the group's title, count text and badge list.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.ProgressAdapter;
import gov.weltevel.startsimple.ui.adapters.data.BadgeGroupData;

public class BadgeGroupViewHolder extends SSViewHolder {
    private BadgeGroupData badgeGroupData;
    private RecyclerView recyclerView;
    private ProgressAdapter adapter;
    private ProgressAdapter.Delegate delegate;

    /**
     * The inner adapter and horizontal layout manager are created once here and reused across
     * binds, so bindData only hands over new badges. The same delegate goes to the inner adapter
     * so badge taps reach it.
     */
    public BadgeGroupViewHolder(@NonNull View itemView, ProgressAdapter.Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
        recyclerView = itemView.findViewById(R.id.recycler_badges);
        adapter = new ProgressAdapter(delegate);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void bindData(Object data) {
        this.badgeGroupData = (BadgeGroupData) data;

        TextView textBadgeGroup = itemView.findViewById(R.id.text_badge_group);
        textBadgeGroup.setText(badgeGroupData.title);

        TextView textEarned = itemView.findViewById(R.id.text_earned);
        // Challenge groups show only the count, for example "3 Earned". Other groups also show the
        // total, so 3 earned of 5 badges gives "3 out of 5 Earned".
        if (badgeGroupData.isChallenge) {
            textEarned.setText(badgeGroupData.earnCount + " Earned");
        } else {
            textEarned.setText(badgeGroupData.earnCount + " out of " + badgeGroupData.badges.size() + " Earned");
        }
        adapter.takeData(badgeGroupData.badges);
    }
}
