/*
 * Shows a bundled HTML page for one food group and passes badge results up to the caller. The
 * intent gives the page name and a flag that tells the view model whether the visit counts. The
 * view model may then emit a badge, which opens EarnBadgeActivity, and an OK result from it ends
 * this screen with the same data.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.viewmodels.MyPlateViewModel;

/**
 * A MyPlate 101 food group page. Reading it counts as a MyPlate interaction, which can earn a
 * badge; the badge's result goes back to the dashboard.
 */
public class MyPlateFoodGroupActivity extends SSActivity {
    /**
     * Ties the badge screen's result back to onActivityResult.
     */
    private static final int EARN_BADGE_REQUEST = 2;

    private MyPlateViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_plate_food_group);
        // with user_interaction, each visit counts as a MyPlate interaction
        viewModel = new MyPlateViewModel.ViewModel(application(),
                getIntent().getBooleanExtra("gov.weltevel.startsimple.user_interaction", false));

        WebView web = findViewById(R.id.web);
        // The food_group extra names a file under assets/myplate101: a key k loads
        // myplate101/k.html.
        web.loadUrl("file:///android_asset/myplate101/"
                + getIntent().getStringExtra("gov.weltevel.startsimple.food_group") + ".html");
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> finish()));

        addDisposable(viewModel.output.startEarnBadgeActivity().subscribe(badge ->
                startActivityForResult(new Intent(this, EarnBadgeActivity.class)
                        .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id()), EARN_BADGE_REQUEST)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EARN_BADGE_REQUEST) {
            // The badge is consumed whatever the result; only OK forwards the data and closes, so
            // a cancelled badge leaves the page open.
            viewModel.input.consumeBadge();
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.input.onResume();
    }

    @Override
    protected void onPause() {
        // Pause reaches the view model before the superclass, the reverse of the order in
        // onResume.
        viewModel.input.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
