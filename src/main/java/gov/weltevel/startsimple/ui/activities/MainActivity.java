package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.viewmodels.MainViewModel;

/**
 * Launcher, also opened from reminders: routes to the welcome screen when nobody is signed in,
 * else to the dashboard.
 */
public class MainActivity extends SSActivity {
    private MainViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MainViewModel.ViewModel(application());

        addDisposable(viewModel.output.startWelcomeActivity().subscribe(start -> {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }));

        addDisposable(viewModel.output.startDashboardActivity().subscribe(start -> {
            startActivity(new Intent(this, DashboardActivity.class));
            // a tip reminder, opened from its notification, shows its goal's tips over the dashboard
            String reminderType = getIntent().getStringExtra("gov.weltevel.startsimple.reminder_type");
            String goalId = getIntent().getStringExtra("gov.weltevel.startsimple.goal");
            if (reminderType != null && reminderType.startsWith(Reminder.ReminderType.THREE_DAYS) && goalId != null) {
                startActivity(new Intent(this, TipActivity.class).putExtra("gov.weltevel.startsimple.goal", goalId));
            }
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
