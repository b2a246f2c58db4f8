/*
 * Shows a two-button prompt, hands the choice back to the starting activity as the result code,
 * and closes on either click.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

public class ConfirmLeaveChallengeActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_leave_challenge);

        final Button btnYes = findViewById(R.id.btn_yes);
        // Finishing without setResult leaves the result at RESULT_CANCELED.
        addDisposable(RxView.clicks(btnYes)
                .subscribe(__ -> finish()));

        final Button btnNo = findViewById(R.id.btn_no);
        // This button is the only one that returns RESULT_OK.
        addDisposable(RxView.clicks(btnNo)
                .subscribe(__ -> {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }));
    }
}
