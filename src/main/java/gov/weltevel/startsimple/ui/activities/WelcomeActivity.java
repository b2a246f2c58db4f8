/*
 * Entry screen whose only action is continuing as a guest through the view model. Any user the
 * view model emits then replaces the whole task with the dashboard.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.viewmodels.WelcomeViewModel;

/**
 * First screen of a new install, and after signing out: continue as a guest.
 */
public class WelcomeActivity extends SSActivity {
    private WelcomeViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        viewModel = new WelcomeViewModel.ViewModel(application());

        Button btnContinue = findViewById(R.id.btn_continue);
        addDisposable(RxView.clicks(btnContinue).subscribe(click -> viewModel.input.continueAsGuest()));

        addDisposable(viewModel.output.user().subscribe(user -> {
            // NEW_TASK with CLEAR_TASK empties the back stack, so back from the dashboard leaves
            // the app instead of returning here. finish is called as well.
            startActivity(new Intent(this, DashboardActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
