/*
 * Shows a celebration screen for one earned badge, named by the badge id in the launching intent,
 * and tells the caller how the user left it. onCreate builds the view model from that id. It then
 * binds each view-model output stream to a view and each button click to a view-model input, and
 * hands every subscription to addDisposable. The badge stream sets the text, chooses balloons or
 * confetti, and starts a Lottie animation fetched over HTTPS on a background thread. A share click
 * returns as a deep link whose share sheet reports back to the view model, and dismissal returns
 * the badge id plus whether progress was requested.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.ui.views.BalloonsView;
import gov.weltevel.startsimple.viewmodels.EarnBadgeViewModel;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import timber.log.Timber;

public class EarnBadgeActivity extends SSActivity {
    /**
     * Built in onCreate from badgeType and released in onDestroy before the superclass call.
     */
    private EarnBadgeViewModel.ViewModel viewModel;

    /**
     * Badge id read from the intent extra; it stays null when the intent has no extras. It is also
     * sent with share tracking and echoed back in the result intent.
     */
    private String badgeType;
    /**
     * Kept as a field because the layout listener and startConfetti use it after onCreate returns.
     */
    private KonfettiView konfettiView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_badge);

        // With no extras, badgeType stays null and is passed to the view model as is.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            badgeType = bundle.getString("gov.weltevel.startsimple.badge");
        }

        viewModel = new EarnBadgeViewModel.ViewModel(application(), badgeType);

        LottieAnimationView animationView = findViewById(R.id.animation_view);
        TextView textEarned = findViewById(R.id.text_earned);
        TextView textHeader = findViewById(R.id.text_header);
        Button progressButton = findViewById(R.id.btn_progress);
        // INVISIBLE rather than GONE, so the button still takes its place in the layout while
        // hidden.
        addDisposable(viewModel.output.showProgress().subscribe((showProgress) -> {
            if (showProgress) {
                progressButton.setVisibility(View.VISIBLE);
            } else {
                progressButton.setVisibility(View.INVISIBLE);
            }
        }));

        konfettiView = findViewById(R.id.konfetti);
        // The confetti emitter is placed from the view's width, which is 0 before layout, so
        // startConfetti waits for the first global layout pass.
        konfettiView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes do not start another
                // confetti stream.
                konfettiView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                startConfetti();
            }
        });

        // balloons view (for badges with balloons)
        BalloonsView balloonsView = findViewById(R.id.view_balloons_badge);
        addDisposable(viewModel.output.badge().subscribe((badge) -> {
            // A custom earned text is used only when it is non-null and non-empty; otherwise the
            // title fills the template, e.g. title "Walker" gives "You earned the", a line break,
            // then "Walker!".
            if (badge.realmGet$earned() != null && badge.realmGet$earned().length() > 0) {
                textEarned.setText(badge.realmGet$earned());
            } else {
                textEarned.setText(String.format("You earned the\n%s!", badge.realmGet$title()));
            }

            // Balloons and confetti are exclusive: whichever one the badge does not use is set to
            // GONE.
            if (badge.realmGet$isBalloons()) {
                balloonsView.setVisibility(View.VISIBLE);
                konfettiView.setVisibility(View.GONE);
            } else {
                balloonsView.setVisibility(View.GONE);
                konfettiView.setVisibility(View.VISIBLE);
            }

            // Only these three anniversary ids get the anniversary header; every other id gets the
            // default header.
            if (badge.realmGet$id().equals("anniversary_1w")
                || badge.realmGet$id().equals("anniversary_1m")
                || badge.realmGet$id().equals("anniversary_1y")) {

                textHeader.setText("Happy Anniversary!");
            } else {
                textHeader.setText("Congratulations!");
            }

            AnimationDrawable rocketAnimation = new AnimationDrawable();
            rocketAnimation.setOneShot(true);

            String url = badge.realmGet$lottieUrl();
            // No animation is loaded when the badge has no lottie URL.
            if (url != null) {
                // The network fetch runs on a new thread because Android forbids network I/O on
                // the main thread. The cast expects an https URL. The opened stream is handed to
                // the UI thread, where Lottie parses it, with the URL as its cache key.
                new Thread(() -> {
                    try {
                        URL u = new URL(url);
                        HttpsURLConnection connection = (HttpsURLConnection) u.openConnection();
                        InputStream input = connection.getInputStream();
                        runOnUiThread(() -> {
                            animationView.setAnimation(input, url );
                            animationView.playAnimation();
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }));

        ImageButton shareButton = findViewById(R.id.btn_share);
        // Logs the share click with the badge id, then asks the view model to share; the resulting
        // link arrives on the deepLink stream.
        addDisposable(RxView.clicks(shareButton).subscribe(click -> {
            Bundle shareBundle = new Bundle();
            shareBundle.putString("badge", badgeType);
            application().tracking().log("click_earn_badge_share", shareBundle);

            viewModel.input.share();
        }));

        // The view model answers viewProgress through the dismiss stream, which closes the screen
        // with the progress flag set.
        addDisposable(RxView.clicks(progressButton).subscribe(click -> {
            application().tracking().log("click_earn_badge_progress");
            viewModel.input.viewProgress();
        }));

        // Moved to the main thread before finishing. The emitted value is ignored, and this path
        // always reports that progress was requested.
        addDisposable(viewModel.output.dismiss().observeOn(AndroidSchedulers.mainThread()).subscribe(progress -> dismiss(true)));

        Button closeButton = findViewById(R.id.btn_close);
        // Closing reports that progress was not requested.
        addDisposable(RxView.clicks(closeButton).subscribe(click -> {
            application().tracking().log("click_earn_badge_close");
            dismiss(false);
        }));

        // share sheet with branch
        addDisposable(viewModel.output.deepLink().subscribe((deepLink -> {
            // Opens the Branch share sheet for the emitted link, with fixed link properties and
            // preferred channels. Only onLinkShareResponse acts, and it calls completeShare
            // whether or not error is set.
            deepLink.showShareSheet(this,
                new LinkProperties()
                    .setChannel("android")
                    .setFeature("sharing")
                    .setCampaign("startsimple")
                    .setStage("badge"),
                new ShareSheetStyle(this, deepLink.getTitle(), deepLink.getDescription())
                    .setCopyUrlStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
                    .setMoreOptionStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search), "Show more")
                    .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                    .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                    .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                    .addPreferredSharingOption(SharingHelper.SHARE_WITH.HANGOUT)
                    .setAsFullWidthStyle(true)
                    .setSharingTitle("Share With"),
                new Branch.BranchLinkShareListener() {
                    // Dialog launch, dismissal and channel selection need no handling here.
                    @Override
                    public void onShareLinkDialogLaunched() {}

                    @Override
                    public void onShareLinkDialogDismissed() {}

                    @Override
                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                        // share completed
                        viewModel.input.completeShare();
                    }

                    @Override
                    public void onChannelSelected(String channelName) {}
                });
        })));

        // The share button keeps its layout space when hidden.
        addDisposable(viewModel.output.showShare().subscribe((showShare) -> {
            if (showShare) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
        }));

        // The view model can chain another badge screen, for example when more than one badge was
        // earned at once.
        addDisposable(viewModel.output.startEarnBadgeActivity().subscribe(this::startEarnBadgeActivity));
    }

    private void startConfetti() {
        Timber.d("confetti width: %s", konfettiView.getWidth());

        konfettiView.build()
            .addColors(ContextCompat.getColor(this, R.color.confetti))
            .setDirection(0.0, 359.0)
            .setSpeed(4f, 7f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.RECT)
            .addSizes(new Size(12, 5f))
            .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
            .streamFor(250, 4000L);
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Both exits return RESULT_OK; the caller tells them apart by the progress flag. The badge id
     * goes back under the same extra key used to launch the screen.
     */
    private void dismiss(boolean viewProgress) {
        Timber.d("======== DISMISS EARN BADGE: %s", viewProgress);
        Intent data = new Intent();
        data.putExtra("gov.weltevel.startsimple.badge", badgeType);
        data.putExtra("gov.weltevel.startsimple.progress", viewProgress);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Launches a new instance of this activity for the emitted badge, using request code 2, so its
     * result comes back to this activity.
     */
    private void startEarnBadgeActivity(Badge badge) {
        Timber.d("----- start earn badge activity: %s", badge.realmGet$id());
        startActivityForResult(new Intent(this, EarnBadgeActivity.class)
            .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id()), 2);
    }
}
