/*
 * Information screen that stores the current time as the moment the quiz levels were prompted,
 * then closes when its close button is tapped.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

import org.joda.time.DateTime;

/**
 * What the quiz result levels mean.
 */
public class QuizLevelsActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_levels);

        // This runs in onCreate, so a recreated screen, for example after rotation, stamps the
        // time again.
        application().preferences().quizLevelsPromptedAt(DateTime.now());
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> finish()));
    }
}
