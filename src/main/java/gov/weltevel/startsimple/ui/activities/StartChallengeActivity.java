/*
 * Challenge announcement screen whose layout and two tracking event names come from overridable
 * methods, so a subclass reuses the same flow with another look. The challenge extra goes to the
 * view model, which supplies the title and description. Each button logs its event and forwards a
 * click, and the view model's reply sets the outcome: viewProgress returns RESULT_OK and
 * viewDashboard closes without it.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.viewmodels.StartChallengeViewModel;

/**
 * A newly available challenge: view its progress (OK, to the Challenges tab) or go on to the goals.
 */
public class StartChallengeActivity extends SSActivity {
    private StartChallengeViewModel.ViewModel viewModel;

    /**
     * onCreate calls this before any view lookup, so an overriding layout must contain every id
     * looked up below.
     */
    protected int layout() {
        return R.layout.activity_start_challenge;
    }

    protected String progressEvent() {
        return "click_challenge_start_view_progress";
    }

    protected String dashboardEvent() {
        return "click_challenge_start_view_goals";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        viewModel = new StartChallengeViewModel.ViewModel(application(),
                getIntent().getStringExtra("gov.weltevel.startsimple.challenge"));

        TextView textTitle = findViewById(R.id.text_title);
        TextView textDescription = findViewById(R.id.text_description);
        addDisposable(viewModel.output.challenge().subscribe(challenge -> {
            textTitle.setText(challenge.realmGet$title());
            textDescription.setText(challenge.realmGet$description());
        }));

        addDisposable(RxView.clicks(findViewById(R.id.btn_progress)).subscribe(click -> {
            application().tracking().log(progressEvent());
            viewModel.input.clickProgress();
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_dashboard)).subscribe(click -> {
            application().tracking().log(dashboardEvent());
            viewModel.input.clickDashboard();
        }));

        addDisposable(viewModel.output.viewProgress().subscribe(challenge -> {
            // Only this path sets RESULT_OK; closing through viewDashboard leaves the default
            // canceled result.
            setResult(RESULT_OK);
            finish();
        }));
        addDisposable(viewModel.output.viewDashboard().subscribe(challenge -> finish()));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
