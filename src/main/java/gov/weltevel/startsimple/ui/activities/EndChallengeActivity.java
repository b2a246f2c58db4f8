/*
 * Shows the end of one challenge, named by the challenge id in the launching intent, with the
 * challenge title and badge image taken from view-model streams. The yes and no clicks become
 * view-model inputs. The view model answers on its close or viewResults streams, and each of these
 * logs tracking and finishes. Only viewResults sets a result: RESULT_OK carrying the challenge id.
 * Here yes means close and no means view results.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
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

public class EndChallengeActivity extends SSActivity {
    private EndChallengeViewModel.ViewModel viewModel;

    /**
     * Stays null when the intent has no extras, and is passed to the view model as is.
     */
    private String challengeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_challenge);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            challengeId = bundle.getString("gov.weltevel.startsimple.challenge");
        }

        viewModel = new EndChallengeViewModel.ViewModel(application(), challengeId);

        addDisposable(viewModel.output.challenge().subscribe((challenge) -> {
            TextView textTitle = findViewById(R.id.text_title);
            textTitle.setText(getString(R.string.end_challenge_title, challenge.realmGet$title()));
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


        // yes, ok
        Button yesButton = findViewById(R.id.btn_yes);
        // clickOk makes the view model emit on close.
        addDisposable(RxView.clicks(yesButton).subscribe(click -> viewModel.input.clickOk()));

        // no, view results
        Button noButton = findViewById(R.id.btn_no);
        // clickViewResults makes the view model emit on viewResults.
        addDisposable(RxView.clicks(noButton).subscribe(click -> viewModel.input.clickViewResults()));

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
     * Logs the challenge id and title, then returns the id with RESULT_OK so the caller can open
     * that challenge's results.
     */
    private void viewResults(Challenge challenge) {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.realmGet$id());
        bundle.putString("challenge_title", challenge.realmGet$title());
        application().tracking().log("click_challenge_end_view_results", bundle);

        Intent data = new Intent();
        data.putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Logs the same fields under its own event and finishes without a result, so the caller sees
     * RESULT_CANCELED.
     */
    private void close(Challenge challenge) {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.realmGet$id());
        bundle.putString("challenge_title", challenge.realmGet$title());
        application().tracking().log("click_challenge_end_ok", bundle);

        finish();
    }
}
