/*
 * Shows a one-button notice; the button logs a tracking event and finishes with no result set.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * Tells the user that goals were picked for them.
 */
public class PickPopupActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_popup);

        addDisposable(RxView.clicks(findViewById(R.id.btn_yes)).subscribe(click -> {
            application().tracking().log("click_pick_popup_yes");
            finish();
        }));
    }
}
