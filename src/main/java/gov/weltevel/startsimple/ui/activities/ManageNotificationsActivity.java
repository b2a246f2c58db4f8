/*
 * Lists notification settings in a RecyclerView whose adapter is given the view model. The
 * activity only wires the list and the lifecycle: each settingData emission replaces the adapter's
 * rows, and every resume is forwarded to the view model.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.ManageNotificationsAdapter;
import gov.weltevel.startsimple.viewmodels.ManageNotificationsViewModel;

/**
 * Turns notifications, daily reminders and challenge reminders on or off.
 */
public class ManageNotificationsActivity extends SSActivity {
    private ManageNotificationsViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_notifications);
        viewModel = new ManageNotificationsViewModel.ViewModel(application());

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        ManageNotificationsAdapter adapter = new ManageNotificationsAdapter(viewModel);
        recycler.setAdapter(adapter);
        // Each emission replaces all the rows shown.
        addDisposable(viewModel.output.settingData().subscribe(adapter::takeData));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded on every resume, including the first one after onCreate.
        viewModel.input.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
