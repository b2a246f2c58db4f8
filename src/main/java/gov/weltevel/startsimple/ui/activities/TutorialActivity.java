/*
 * One-button help screen: the button logs its tracking event and closes, and no result is set.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * First-run help on the Goals tab.
 */
public class TutorialActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        addDisposable(RxView.clicks(findViewById(R.id.btn_tutorial)).subscribe(click -> {
            // Only the button logs; leaving with back records nothing.
            application().tracking().log("click_goals_tutorial_button");
            finish();
        }));
    }
}
