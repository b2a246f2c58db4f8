/*
 * Shows the reminder list from the view model, with swipe handling and an empty view. Swipes go
 * through SwipeItemTouchHelperCallback to the adapter, which holds the view model, and a position
 * emitted by resetPosition redraws that row. Choosing a reminder either shows its goal's tips over
 * this screen or returns to the dashboard.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.SwipeItemTouchHelperCallback;
import gov.weltevel.startsimple.ui.adapters.NotificationsAdapter;
import gov.weltevel.startsimple.viewmodels.NotificationsViewModel;

/**
 * The reminder inbox: open a reminder, swipe it away to archive it, or clear them all.
 */
public class NotificationsActivity extends SSActivity {
    private NotificationsViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        viewModel = new NotificationsViewModel.ViewModel(application());

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        NotificationsAdapter adapter = new NotificationsAdapter(viewModel);
        recycler.setAdapter(adapter);
        // The callback wraps the adapter, so the adapter handles each swiped row.
        new ItemTouchHelper(new SwipeItemTouchHelperCallback(adapter)).attachToRecyclerView(recycler);
        addDisposable(viewModel.output.data().subscribe(adapter::takeData));
        // notifyItemChanged redraws the row at the emitted position, undoing its swiped look.
        addDisposable(viewModel.output.resetPosition().subscribe(adapter::notifyItemChanged));

        View emptyView = findViewById(R.id.view_empty);
        // The empty view shows only while there are no reminders.
        addDisposable(viewModel.output.hasReminders().subscribe(hasReminders ->
                emptyView.setVisibility(hasReminders ? View.GONE : View.VISIBLE)));
        // Clear all goes to the view model; the list changes only when it emits new data.
        addDisposable(RxView.clicks(findViewById(R.id.btn_clear_all)).subscribe(click -> viewModel.input.clearAll()));

        addDisposable(viewModel.output.showTip().subscribe(goal ->
                startActivity(new Intent(this, TipActivity.class)
                        .putExtra("gov.weltevel.startsimple.goal", goal.realmGet$id()))));
        addDisposable(viewModel.output.startDashboardActivity().subscribe(start -> {
            // CLEAR_TOP clears the activities above a dashboard already in the task, rather than
            // stacking a new dashboard on top.
            startActivity(new Intent(this, DashboardActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.input.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
