/*
 * Shows a cancel or delete prompt and hands the choice back to the starting activity as the result
 * code before closing.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

public class DeleteAccountPromptActivity extends SSActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account_prompt);

        final Button btnCancel = findViewById(R.id.btn_cancel);
        // Cancel finishes without setResult, so the caller gets RESULT_CANCELED.
        addDisposable(RxView.clicks(btnCancel).subscribe(__ -> finish()));

        final Button btnDelete = findViewById(R.id.btn_delete);
        // Delete returns RESULT_OK with an empty intent and leaves the deletion itself to the
        // caller.
        addDisposable(RxView.clicks(btnDelete)
                .subscribe(__ -> {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }));
    }
}
