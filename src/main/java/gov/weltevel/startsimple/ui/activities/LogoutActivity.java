/*
 * Asks the user to confirm signing out: yes finishes with RESULT_OK, and no finishes with no
 * result set.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * Asks before signing out; OK means sign out.
 */
public class LogoutActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        addDisposable(RxView.clicks(findViewById(R.id.btn_yes)).subscribe(click -> {
            setResult(RESULT_OK);
            finish();
        }));
        // Without setResult the caller gets RESULT_CANCELED, which tells it apart from yes.
        addDisposable(RxView.clicks(findViewById(R.id.btn_no)).subscribe(click -> finish()));
    }
}
