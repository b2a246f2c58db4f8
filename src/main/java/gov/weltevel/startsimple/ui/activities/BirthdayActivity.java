/*
 * Shows the birthday screen and reports the choice to the caller: the share button finishes with
 * RESULT_OK, and the close button finishes with no result set.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * MyPlate's birthday celebration; OK shares it.
 */
public class BirthdayActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday);

        addDisposable(RxView.clicks(findViewById(R.id.btn_share)).subscribe(click -> {
            setResult(RESULT_OK);
            finish();
        }));
        // Without setResult, the caller sees RESULT_CANCELED for close, which tells it apart from
        // share.
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> finish()));
    }
}
