/*
 * Prompt with three buttons, each logging its own tracking event. Go opens the quiz address in any
 * app that handles a view intent and keeps this screen open. Code returns RESULT_OK and closes.
 * Close only closes, so the caller sees the default canceled result.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

/**
 * Invites the user to take the MyPlate Quiz, or to enter the code it gave; OK means enter a code.
 */
public class QuizPromptActivity extends SSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_prompt);

        addDisposable(RxView.clicks(findViewById(R.id.btn_go)).subscribe(click -> {
            application().tracking().log("click_quiz_popup_go");
            // The prompt stays open behind the browser, so the user can return and tap the code
            // button.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.quiz_url))));
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_code)).subscribe(click -> {
            application().tracking().log("click_quiz_popup_code");
            setResult(RESULT_OK);
            finish();
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> {
            application().tracking().log("click_quiz_popup_close");
            finish();
        }));
    }
}
