/*
 * Edits a quiz code held by the view model, seeded with any code saved from a deep link. The text
 * field and the view model's pin output form a two-way binding. Validity sets the error text,
 * completeness enables the Next button, and success finishes with RESULT_OK.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.viewmodels.QuizCodeViewModel;

/**
 * Takes the six-digit code the MyPlate Quiz gave: typed, or the one a deep link brought.
 */
public class QuizCodeActivity extends SSActivity {
    private QuizCodeViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_code);
        viewModel = new QuizCodeViewModel.ViewModel(application(), application().preferences().deepLinkQuizCode());

        EditText editCode = findViewById(R.id.edit_code);
        addDisposable(viewModel.output.pin().subscribe(pin -> {
            // The equality check stops a loop: setting the same text would fire textChanges, send
            // the pin again and move the cursor.
            if (!pin.equals(editCode.getText().toString())) editCode.setText(pin);
        }));
        // skipInitialValue drops the field's current text on subscribe, so only later text changes
        // reach the view model.
        addDisposable(RxTextView.textChanges(editCode).skipInitialValue()
                .subscribe(text -> viewModel.input.pin(text.toString())));

        View textInvalid = findViewById(R.id.text_invalid);
        addDisposable(viewModel.output.isValid().subscribe(valid ->
                textInvalid.setVisibility(valid ? View.GONE : View.VISIBLE)));

        Button btnNext = findViewById(R.id.btn_next);
        addDisposable(viewModel.output.isComplete().subscribe(btnNext::setEnabled));
        btnNext.setEnabled(false);
        addDisposable(RxView.clicks(btnNext).subscribe(click -> viewModel.input.next()));

        // The code is not put in the result; the caller only sees RESULT_OK.
        addDisposable(viewModel.output.success().subscribe(pin -> {
            setResult(RESULT_OK);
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
