/*
 * Confirmation screen whose OK button returns RESULT_OK and closes it. Leaving with back gives the
 * caller the default canceled result instead.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * The goals from the quiz are set.
 */
public class QuizGoalsSuccessActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_goals_success);

        // The subscription goes through addDisposable so the base class disposes it in onDestroy.
        addDisposable(RxView.clicks(findViewById(R.id.btn_ok)).subscribe(click -> {
            setResult(RESULT_OK);
            finish();
        }));
    }
}
