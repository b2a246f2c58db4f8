/*
 * Pass-through step: the next button returns RESULT_OK and hands back, unchanged, the quiz_code
 * extra this screen was started with.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * The quiz code was taken; next, set goals from it.
 */
public class QuizSuccessActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_success);

        addDisposable(RxView.clicks(findViewById(R.id.btn_next)).subscribe(click -> {
            // If the starting intent had no quiz_code, the result carries null under that key.
            setResult(RESULT_OK, new Intent().putExtra("gov.weltevel.startsimple.quiz_code",
                    getIntent().getStringExtra("gov.weltevel.startsimple.quiz_code")));
            finish();
        }));
    }
}
