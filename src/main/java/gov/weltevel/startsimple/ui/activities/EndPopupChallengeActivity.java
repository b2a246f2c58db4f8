/*
 * Shows the end of one challenge as a popup, using the same view model and streams as the full
 * end-of-challenge screen. The challenge stream also paints the top area with a vertical gradient
 * from the challenge's start color to its end color. It picks white stars for official challenges
 * and regular stars for the rest. Compared with the full screen the buttons are swapped: yes views
 * results and no closes. The tracking event names are also specific to the popup.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.services.ApiClient;
import gov.weltevel.startsimple.viewmodels.EndChallengeViewModel;

import timber.log.Timber;

public class EndPopupChallengeActivity extends SSActivity {
    private EndChallengeViewModel.ViewModel viewModel;

    /**
     * Stays null when the intent has no extras, and is passed to the view model as is.
     */
    private String challengeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_popup_challenge);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            challengeId = bundle.getString("gov.weltevel.startsimple.challenge");
        }

        viewModel = new EndChallengeViewModel.ViewModel(application(), challengeId);

        addDisposable(viewModel.output.challenge().subscribe((challenge) -> {
            TextView textTitle = findViewById(R.id.text_title);
            textTitle.setText(getString(R.string.end_challenge_title, challenge.realmGet$title()));

            View topView = findViewById(R.id.view_top);
            // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise. The first color is drawn at the top and the
            // second at the bottom.
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                    Color.parseColor(challenge.realmGet$startColor()),
                    Color.parseColor(challenge.realmGet$endColor())
                });
            topView.setBackground(background);

            ImageView leftStarView = findViewById(R.id.image_left_star);
            ImageView rightStarView = findViewById(R.id.image_right_star);
            // White stars for official challenges, regular stars for all others; both stars always
            // match.
            if (challenge.realmGet$isOfficial()) {
                leftStarView.setImageResource(R.drawable.challenge_star_white);
                rightStarView.setImageResource(R.drawable.challenge_star_white);
            } else {
                leftStarView.setImageResource(R.drawable.challenge_star);
                rightStarView.setImageResource(R.drawable.challenge_star);
            }
        }));

        addDisposable(viewModel.output.badge().subscribe((badge) -> {
            ImageView imageBadge = findViewById(R.id.image_badge);

            // load the badge image through the app's http client
            okhttp3.OkHttpClient client = ApiClient.buildClient(application(), true);
            Picasso picasso = new Picasso.Builder(imageBadge.getContext())
                .downloader(new OkHttp3Downloader(client))
                .listener((picassoInstance, url, e) -> Timber.tag("Picasso").e(e))
                .build();

            picasso.load(badge.realmGet$imageUrl()).into(imageBadge);
        }));


        // yes, view results
        Button yesButton = findViewById(R.id.btn_yes);
        // Yes leads to viewResults here, the opposite of the full end-of-challenge screen.
        addDisposable(RxView.clicks(yesButton).subscribe(click -> viewModel.input.clickViewResults()));

        // no, close
        Button noButton = findViewById(R.id.btn_no);
        // No sends clickOk, which makes the view model emit on close.
        addDisposable(RxView.clicks(noButton).subscribe(click -> viewModel.input.clickOk()));

        addDisposable(viewModel.output.viewResults().subscribe(this::viewResults));

        addDisposable(viewModel.output.close().subscribe(this::close));
    }

    @Override
    protected void onDestroy() {
        // The view model is released before the superclass teardown.
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Logs the challenge id and title, then returns the id with RESULT_OK for the caller to act
     * on.
     */
    private void viewResults(Challenge challenge) {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.realmGet$id());
        bundle.putString("challenge_title", challenge.realmGet$title());
        application().tracking().log("click_challenge_popup_end_view_results", bundle);

        Intent data = new Intent();
        data.putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Logs under the popup's own event name and finishes without setting a result, so the caller
     * sees RESULT_CANCELED.
     */
    private void close(Challenge challenge) {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.realmGet$id());
        bundle.putString("challenge_title", challenge.realmGet$title());
        application().tracking().log("click_challenge_popup_end_goals", bundle);

        finish();
    }
}
