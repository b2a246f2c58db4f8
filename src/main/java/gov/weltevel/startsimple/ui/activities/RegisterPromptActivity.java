/*
 * Sign-in prompt whose two buttons log different event names depending on the reminder extra,
 * which is false when absent. Continue opens the login screen and closes this one, and cancel only
 * closes.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * Invites a guest to sign in, from the menu or as the weekly reminder.
 */
public class RegisterPromptActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_prompt);

        boolean reminder = getIntent().getBooleanExtra("gov.weltevel.startsimple.reminder", false);
        addDisposable(RxView.clicks(findViewById(R.id.btn_continue)).subscribe(click -> {
            application().tracking().log(reminder ? "click_login_reminder_yes" : "click_login_popup_continue");
            // Login is started as a new screen rather than returned as a result. Because finish
            // removes this prompt, back from login skips it.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_cancel)).subscribe(click -> {
            application().tracking().log(reminder ? "click_login_reminder_no" : "click_login_popup_cancel");
            finish();
        }));
    }
}
