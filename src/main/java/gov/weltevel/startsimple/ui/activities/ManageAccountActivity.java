/*
 * Deletes the signed-in account after a confirmation screen, then starts over at the welcome
 * screen. The delete button opens DeleteAccountPromptActivity for a result. Only an OK result
 * calls the view model's deleteAccount, and its signedOut output replaces the whole task with
 * WelcomeActivity.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.viewmodels.ManageAccountViewModel;

/**
 * The signed-in user's account: delete it, after confirming.
 */
public class ManageAccountActivity extends SSActivity {
    /**
     * Matches the prompt's result in onActivityResult.
     */
    private static final int DELETE_ACCOUNT_REQUEST = 18;

    private ManageAccountViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        viewModel = new ManageAccountViewModel.ViewModel(application());

        addDisposable(RxView.clicks(findViewById(R.id.btn_delete_account)).subscribe(click ->
                startActivityForResult(new Intent(this, DeleteAccountPromptActivity.class), DELETE_ACCOUNT_REQUEST)));

        addDisposable(viewModel.output.signedOut().subscribe(signedOut -> {
            // The flags clear every activity in the task, so back cannot return to signed-in
            // screens.
            startActivity(new Intent(this, WelcomeActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled prompt leaves the account untouched.
        if (requestCode == DELETE_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
            viewModel.input.deleteAccount();
        }
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
