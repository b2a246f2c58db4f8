/*
 * Shows a fixed info screen that finishes on OK with no result set; the explanation lives in the
 * layout, not in code.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * Why a goal done this week stays chosen.
 */
public class InfoActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        addDisposable(RxView.clicks(findViewById(R.id.btn_ok)).subscribe(click -> finish()));
    }
}
