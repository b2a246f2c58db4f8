/*
 * Screen driven by QuizSetGoalsViewModel. Its title, result rows and the visibility of both
 * buttons come from the view model's outputs, and the set-goals click and each resume go back as
 * inputs. When the view model emits success with a code, that code goes back to the caller as the
 * quiz_code extra with RESULT_OK. The quiz_sync extra, false when absent, is handed to the view
 * model at construction.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.QuizSetGoalsAdapter;
import gov.weltevel.startsimple.viewmodels.QuizSetGoalsViewModel;

/**
 * The quiz result by food group, and setting this week's goals from it.
 */
public class QuizSetGoalsActivity extends SSActivity {
    private QuizSetGoalsViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_set_goals);
        // The view model must exist before any subscription below, since each one reads
        // viewModel.output.
        viewModel = new QuizSetGoalsViewModel.ViewModel(application(),
                getIntent().getBooleanExtra("gov.weltevel.startsimple.quiz_sync", false));

        TextView textTitle = findViewById(R.id.text_title);
        addDisposable(viewModel.output.resultsTitle().subscribe(textTitle::setText));

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        QuizSetGoalsAdapter adapter = new QuizSetGoalsAdapter();
        recycler.setAdapter(adapter);
        addDisposable(viewModel.output.dataSource().subscribe(adapter::takeData));

        View btnSetGoals = findViewById(R.id.btn_set_goals);
        // GONE removes the button from layout, not just from sight, when no goals need setting.
        addDisposable(viewModel.output.needsToSetGoals().subscribe(needs ->
                btnSetGoals.setVisibility(needs ? View.VISIBLE : View.GONE)));
        addDisposable(RxView.clicks(btnSetGoals).subscribe(click -> viewModel.input.setGoals()));

        View btnClose = findViewById(R.id.btn_close);
        // The mapping is inverse: true from hideAgain hides the close button and false shows it.
        addDisposable(viewModel.output.hideAgain().subscribe(hide ->
                btnClose.setVisibility(hide ? View.GONE : View.VISIBLE)));
        addDisposable(RxView.clicks(btnClose).subscribe(click -> finish()));

        addDisposable(viewModel.output.success().subscribe(code -> {
            setResult(RESULT_OK, new Intent().putExtra("gov.weltevel.startsimple.quiz_code", code));
            finish();
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is forwarded on every resume, including the first one right after onCreate.
        viewModel.input.onResume();
    }

    @Override
    protected void onDestroy() {
        // The view model is released before the base class clears this screen's subscriptions.
        viewModel.onDestroy();
        super.onDestroy();
    }
}
