/*
 * Shows one challenge and the user's progress on it by wiring view clicks into a
 * ChallengeDetailViewModel's inputs and drawing the views from its output streams. onCreate reads
 * the challenge id and joined flag from the intent extras, builds the view model with them, then
 * subscribes every click and output, registering each subscription with addDisposable. The
 * challenge stream sets the colors, dates, countdown and which progress layout is shown. The
 * progress stream fills in counts, the badge image and text, and the leave, share and complete
 * views. Several exits set a result for the starting activity and finish, and leaving a challenge
 * first passes through ConfirmLeaveChallengeActivity.
 */
package gov.weltevel.startsimple.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.services.ApiClient;
import gov.weltevel.startsimple.viewmodels.ChallengeDetailViewModel;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import okhttp3.OkHttpClient;

import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class ChallengeDetailActivity extends SSActivity {

    /**
     * Request code for the leave prompt; onActivityResult calls confirmLeave only when this code
     * comes back with RESULT_OK.
     */
    private static final int CONFIRM_LEAVE_ACTIVITY_RESULT = 8;
    private ChallengeDetailViewModel.ViewModel viewModel;
    /**
     * Stays false when the intent carries no extras; it is read once, when the view model is
     * built.
     */
    private boolean didJoin = false;
    /**
     * Stays null when the intent carries no extras, and is passed to the view model as it is.
     */
    private String challengeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_detail);

        // Get bundle args.
        Bundle extras = getIntent().getExtras();
        // getExtras returns null for an intent without extras, so both fields then keep their
        // defaults.
        if (extras != null) {
            challengeId = extras.getString("gov.weltevel.startsimple.challenge", null);
            didJoin = extras.getBoolean("gov.weltevel.startsimple.joined_challenge", false);
        }

        // Must come after the extras are read, because the constructor takes them, and before any
        // subscription below reads input or output.
        viewModel = new ChallengeDetailViewModel.ViewModel(application(), challengeId, didJoin);

        final View joinedView = findViewById(R.id.view_joined);
        // The joined banner stays hidden until showJoinedPopup emits.
        joinedView.setVisibility(View.GONE);
        ImageButton closeBtn = findViewById(R.id.btn_close);
        addDisposable(RxView.clicks(closeBtn)
                .subscribe(__ -> viewModel.input.clickClose())
        );
        // observeOn moves the emission to the main thread before finish is called.
        addDisposable(viewModel.output.close().observeOn(AndroidSchedulers.mainThread())
                .subscribe(__ -> finish())
        );

        final View topView = findViewById(R.id.view_top);
        final View popupView = findViewById(R.id.view_popup);
        final TextView title = findViewById(R.id.text_title);
        final TextView description = findViewById(R.id.text_description);
        final ProgressBar progressBar = findViewById(R.id.progress);
        final TextView maxProgressTV = findViewById(R.id.text_max_progress);
        final TextView goalsLabelTV = findViewById(R.id.text_goals_label);
        final TextView goalsTV = findViewById(R.id.text_goals_value);
        final TextView maxTV = findViewById(R.id.text_goals_max);
        final View countdownView = findViewById(R.id.view_countdown);
        final TextView daysCountdown = findViewById(R.id.text_countdown_days);
        final TextView hoursCountdown = findViewById(R.id.text_countdown_hours);
        final TextView minutesCountdown = findViewById(R.id.text_countdown_minutes);
        final TextView secondsCountdown = findViewById(R.id.text_countdown_seconds);
        final TextView endsText = findViewById(R.id.text_ends);
        final ImageView badgeImage = findViewById(R.id.image_badge);
        final TextView badgeTitleText = findViewById(R.id.text_badge_title);
        final TextView badgeText = findViewById(R.id.text_badge);
        final ImageButton btnShare = findViewById(R.id.btn_share);
        final TextView txtShare = findViewById(R.id.text_share);
        final TextView endedText = findViewById(R.id.text_ended);
        final ImageView leftStar = findViewById(R.id.image_left_star);
        final ImageView rightStar = findViewById(R.id.image_right_star);
        final View viewQuiz = findViewById(R.id.view_quiz);
        final Button btnLeave = findViewById(R.id.btn_leave);
        addDisposable(RxView.clicks(btnLeave)
                .subscribe(__ -> viewModel.input.leave())
        );
        final Button btnPickGoals = findViewById(R.id.btn_pick_goals);
        addDisposable(RxView.clicks(btnPickGoals)
                .subscribe(__ -> viewModel.input.clickPickGoals())
        );
        final Button btnInviteFriends = findViewById(R.id.btn_invite_friends);
        addDisposable(RxView.clicks(btnInviteFriends)
                .subscribe(__ -> viewModel.input.invite())
        );
        final Button btnTakeQuiz = findViewById(R.id.btn_take_quiz);
        addDisposable(RxView.clicks(btnTakeQuiz)
                .subscribe(__ -> {
                    // Opens an external web page in whatever app handles ACTION_VIEW; nothing is
                    // reported back to this screen.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.myplate.gov/myplate-quiz"));
                    startActivity(intent);
                })
        );
        final Button btnEnterCode = findViewById(R.id.btn_enter_code);
        addDisposable(RxView.clicks(btnEnterCode)
                .subscribe(__ -> {
                    // The caller gets RESULT_OK with quiz_code set to true, which sets this exit
                    // apart from the pick-goals exit, whose result intent has no extras.
                    Intent intent = new Intent();
                    intent.putExtra("gov.weltevel.startsimple.quiz_code", true);
                    setResult(RESULT_OK, intent);
                    finish();
                })
        );
        // The emitted challenge is not used; only the empty RESULT_OK intent reaches the caller.
        addDisposable(viewModel.output.pickGoals().observeOn(AndroidSchedulers.mainThread())
                .subscribe(challenge -> {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                })
        );
        addDisposable(RxView.clicks(badgeImage)
                .subscribe(__ -> viewModel.input.clickBadge())
        );

        Observable<Challenge> observable = viewModel.output.challenge();
        // Unlike close, this subscription and the progress one have no observeOn, so the views are
        // touched on whatever thread the view model emits on.
        addDisposable(observable.subscribe(challenge -> {
            GradientDrawable.Orientation orientation;
            // Popup challenges show the popup view with a top-to-bottom gradient and use white
            // stars when official; other challenges make the popup INVISIBLE, which keeps its
            // layout space, and use a left-to-right gradient.
            if (challenge.realmGet$isPopup()) {
                popupView.setVisibility(View.VISIBLE);
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                if (challenge.realmGet$isOfficial()) {
                    leftStar.setImageResource(R.drawable.challenge_star_white);
                    rightStar.setImageResource(R.drawable.challenge_star_white);
                } else {
                    leftStar.setImageResource(R.drawable.challenge_star);
                    rightStar.setImageResource(R.drawable.challenge_star);
                }
            } else {
                popupView.setVisibility(View.INVISIBLE);
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
            }
            // Color.parseColor throws IllegalArgumentException if either stored color string is
            // not in a form it accepts, such as #RRGGBB.
            int[] colors = new int[]{Color.parseColor(challenge.realmGet$startColor()),
                    Color.parseColor(challenge.realmGet$endColor())};
            GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
            // One drawable backs both views, so the header and the countdown show the same
            // gradient.
            topView.setBackground(gradientDrawable);
            countdownView.setBackground(gradientDrawable);

            title.setText(challenge.realmGet$title());
            description.setText(challenge.realmGet$description());
            // A quiz type or any unknown type falls to default, which only logs, so both max
            // labels keep their text from the layout.
            switch (challenge.realmGet$challengeType()) {
                case "required_goals":
                    maxProgressTV.setText(String.valueOf(challenge.realmGet$requiredGoals()));
                    maxTV.setText(String.valueOf(challenge.realmGet$requiredGoals()));
                    break;
                case "required_food_group_badges":
                    maxProgressTV.setText(String.valueOf(challenge.realmGet$requiredBadges()));
                    maxTV.setText(String.valueOf(challenge.realmGet$requiredBadges()));
                    break;
                case "required_streak_days":
                    maxProgressTV.setText(String.valueOf(challenge.realmGet$requiredStreakDays()));
                    maxTV.setText(String.valueOf(challenge.realmGet$requiredStreakDays()));
                    break;
                default:
                    Timber.e("challenge type not defined");
            }

            // Renders dates as the full month name, the day without padding and a four-digit year.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MMMM d, yyyy");
            LocalDateTime now = new LocalDateTime();
            LocalDateTime starts = challenge.startsAt();
            LocalDateTime ends = challenge.endsAt();

            // A challenge whose end equals or precedes now takes the ended branch: the range goes
            // into endedText and the countdown and pick-goals button are hidden.
            if (ends.isAfter(now)) {
                endsText.setText(starts.toString(formatter) + " - " + ends.toString(formatter));
                endsText.setVisibility(View.VISIBLE);
                endedText.setVisibility(View.GONE);

                Timber.d("interval from %s to %s", now.toDateTime(), ends.toDateTime());
                // Interval throws if its end is before its start, which the isAfter check above
                // rules out.
                Interval interval = new Interval(now.toDateTime(), ends.toDateTime());
                // Days come from daysBetween, not from the Period, because the Period folds whole
                // days into weeks; 10 days 3 hours left gives days 10 and a Period of 1 week, 3
                // days, 3 hours, so the hours field shows 3.
                int days = Days.daysBetween(now.toDateTime(), ends.toDateTime()).getDays();
                Period formattedPeriod = interval.toPeriod();
                daysCountdown.setText(String.valueOf(days));
                hoursCountdown.setText(String.valueOf(formattedPeriod.getHours()));
                minutesCountdown.setText(String.valueOf(formattedPeriod.getMinutes()));
                secondsCountdown.setText(String.valueOf(formattedPeriod.getSeconds()));
                countdownView.setVisibility(View.VISIBLE);
                btnPickGoals.setVisibility(View.VISIBLE);
            } else {
                endedText.setText(starts.toString(formatter) + " - " + ends.toString(formatter));
                endsText.setVisibility(View.GONE);
                endedText.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.GONE);
                btnPickGoals.setVisibility(View.GONE);
            }

            // The invite button follows challenge.hasEnded, not the end comparison above.
            if (challenge.hasEnded()) {
                btnInviteFriends.setVisibility(View.GONE);
            } else {
                btnInviteFriends.setVisibility(View.VISIBLE);
            }

            // Both layouts are looked up again on each emission.
            View binaryProgressView = findViewById(R.id.view_binary_progress);
            View linearProgressView = findViewById(R.id.view_linear_progress);
            // A quiz shows the binary layout and leaves viewQuiz for the progress subscriber to
            // decide; every other type shows the linear bar and hides viewQuiz.
            if (challenge.realmGet$challengeType().equals("quiz")) {
                binaryProgressView.setVisibility(View.VISIBLE);
                linearProgressView.setVisibility(View.GONE);
            } else {
                binaryProgressView.setVisibility(View.GONE);
                linearProgressView.setVisibility(View.VISIBLE);
                viewQuiz.setVisibility(View.GONE);
            }
        }));

        // Each emission carries the challenge, its badge, the user's challengeProgress record
        // (null when there is none) and derived counts such as completed, percent and
        // hasEarnedBadge.
        addDisposable(viewModel.output.progress().subscribe(progressWrapper -> {
            Challenge challenge = progressWrapper.challenge;
            Badge badge;
            // A challenge without a badge id gets a fresh Badge, so the getter calls below still
            // have an object; its title and image URLs are then whatever a new Badge holds.
            if (challenge.realmGet$badgeId() != null) {
                badge = progressWrapper.badge;
            } else {
                badge = new Badge();
            }

            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            // The end is rebuilt from the endsOn and endTime strings joined by a space; if they
            // don't match yyyy-MM-dd HH:mm:ss, parsing throws IllegalArgumentException.
            LocalDateTime end = dateTimeFormatter.parseLocalDateTime(challenge.realmGet$endsOn() +
                    " " + challenge.realmGet$endTime());
            LocalDateTime now = new LocalDateTime();

            // A new Picasso is built on each emission over the ApiClient OkHttp client, and its
            // listener logs every image load failure.
            OkHttpClient okHttpClient = ApiClient.buildClient(application(), true);
            Downloader downloader = new OkHttp3Downloader(okHttpClient);
            Picasso picasso = new Picasso.Builder(badgeImage.getContext()).
                    downloader(downloader).
                    listener((p, uri, e) -> Timber.tag("Picasso").e(e)).
                    build();

            // Stays false unless a case below sets it; it then drives the leave, share and
            // complete views.
            boolean hasEarnedBadge = false;
            badgeTitleText.setText(badge.realmGet$title());

            // A null progress record takes the else branch, which draws a zero state.
            if (progressWrapper.challengeProgress != null) {
                switch (challenge.realmGet$challengeType()) {
                    case "required_goals":
                        // Completed goals are capped at the required count and divided as doubles
                        // to avoid integer division; 3 of 5 gives 60, and 7 of 5 is capped to 5,
                        // giving 100 and the earned state.
                        int completedGoals = progressWrapper.challengeProgress.realmGet$completionIds().size();
                        int requiredGoals = challenge.realmGet$requiredGoals();
                        completedGoals = completedGoals > requiredGoals ? requiredGoals : completedGoals;
                        double maxProgress = requiredGoals;
                        double progress = completedGoals;
                        int percent = (int) ((progress / maxProgress) * 100);
                        progressBar.setProgress(percent);
                        goalsLabelTV.setText("Goals Complete: ");
                        goalsTV.setText(String.valueOf(completedGoals));

                        if (completedGoals >= requiredGoals) {
                            hasEarnedBadge = true;
                            picasso.load(badge.realmGet$imageUrl()).into(badgeImage);
                            badgeText.setText("You completed the challenge and earned the badge!");
                        } else {
                            picasso.load(badge.realmGet$incompleteImageUrl()).into(badgeImage);
                            // Before the end the text invites the user to finish; after it, the
                            // text says the badge was missed.
                            if (end.isAfter(now)) {
                                badgeText.setText("Complete the challenge and earn the badge!");
                            } else {
                                badgeText.setText("You didn't earn the badge. Try again next time!");
                            }
                        }
                        break;

                    case "quiz":
                        // For a quiz the earned flag comes from the wrapper, the open or missed
                        // text follows challenge.hasEnded instead of end, and the quiz view shows
                        // only while the badge is not earned.
                        hasEarnedBadge = progressWrapper.hasEarnedBadge;
                        Timber.d("quiz has earned: %s", hasEarnedBadge);
                        if (hasEarnedBadge) {
                            picasso.load(badge.realmGet$imageUrl()).into(badgeImage);
                            badgeText.setText("You completed the challenge and earned the badge!");
                            viewQuiz.setVisibility(View.GONE);
                        } else {
                            picasso.load(badge.realmGet$incompleteImageUrl()).into(badgeImage);
                            if (challenge.hasEnded()) {
                                badgeText.setText("You didn't earn the badge. Try again next time!");
                            } else {
                                badgeText.setText("Complete the challenge and earn the badge!");
                            }
                            viewQuiz.setVisibility(View.VISIBLE);
                        }
                        break;

                    case "required_streak_days":
                        // Streak days use the same cap and math; 4 of 7 gives 57.14, which the int
                        // cast truncates to 57.
                        int completedDays = progressWrapper.completed;
                        int requiredDays = challenge.realmGet$requiredStreakDays();
                        completedDays = completedDays > requiredDays ? requiredDays : completedDays;
                        double maxProgressDays = requiredDays;
                        double progressDays = completedDays;
                        int percentDays = (int) ((progressDays / maxProgressDays) * 100);
                        progressBar.setProgress(percentDays);
                        goalsLabelTV.setText("Streak Days: ");
                        goalsTV.setText(String.valueOf(completedDays));
                        if (completedDays >= requiredDays) {
                            hasEarnedBadge = true;
                            picasso.load(badge.realmGet$imageUrl()).into(badgeImage);
                            badgeText.setText("You completed the challenge and earned the badge!");
                        } else {
                            picasso.load(badge.realmGet$incompleteImageUrl()).into(badgeImage);
                            if (end.isAfter(now)) {
                                badgeText.setText("Complete the challenge and earn the badge!");
                            } else {
                                badgeText.setText("You didn't earn the badge. Try again next time!");
                            }
                        }
                        break;

                    case "required_food_group_badges":
                        // The count is capped as for goals, but the bar takes percent from the
                        // wrapper instead of computing it from this count.
                        int completedBadges = progressWrapper.challengeProgress.realmGet$earningIds().size();
                        int requiredBadges = challenge.realmGet$requiredBadges();
                        completedBadges = completedBadges > requiredBadges ? requiredBadges : completedBadges;
                        int progressPercent = progressWrapper.percent;
                        progressBar.setProgress(progressPercent);
                        goalsLabelTV.setText("Badges Earned: ");
                        goalsTV.setText(String.valueOf(completedBadges));

                        if (completedBadges >= requiredBadges) {
                            hasEarnedBadge = true;
                            picasso.load(badge.realmGet$imageUrl()).into(badgeImage);
                            badgeText.setText("You completed the challenge and earned the badge!");
                        } else {
                            picasso.load(badge.realmGet$incompleteImageUrl()).into(badgeImage);
                            if (end.isAfter(now)) {
                                badgeText.setText("Complete the challenge and earn the badge!");
                            } else {
                                badgeText.setText("You didn't earn the badge. Try again next time!");
                            }
                        }
                        break;

                    case "required_badges":
                        //TODO implement challenge badges
                        Timber.e("implement challenge badges");
                        break;

                    default:
                }
            } else {
                // With no progress record the bar and count show 0 and the incomplete badge image,
                // the goals label keeps its layout text, and the pick-goals label is reset.
                progressBar.setProgress(0);
                goalsTV.setText(String.valueOf(0));
                picasso.load(badge.realmGet$incompleteImageUrl()).into(badgeImage);
                badgeText.setText("Complete the challenge and earn the badge!");
                btnPickGoals.setText(R.string.challenge_detail_pick_goals);
            }

            // The leave button shows only for a popup challenge whose badge is not earned, where
            // the user is enrolled and the end is still in the future.
            if (challenge.realmGet$isPopup()) {
                if (hasEarnedBadge) {
                    btnLeave.setVisibility(View.GONE);
                } else {
                    if (progressWrapper.challengeProgress != null && progressWrapper.challengeProgress.realmGet$isEnrolled() && end.isAfter(now)) {
                        btnLeave.setVisibility(View.VISIBLE);
                    } else {
                        btnLeave.setVisibility(View.GONE);
                    }
                }
            } else {
                btnLeave.setVisibility(View.GONE);
            }

            // Hide or show share button based on if challenge date has ended or not;
            // before the end, share is shown only once the badge has been earned
            if (end.isAfter(now)) {
                if (hasEarnedBadge) {
                    btnShare.setVisibility(View.VISIBLE);
                    txtShare.setVisibility(View.VISIBLE);
                } else {
                    btnShare.setVisibility(View.GONE);
                    txtShare.setVisibility(View.GONE);
                }
            } else {
                btnShare.setVisibility(View.VISIBLE);
                txtShare.setVisibility(View.VISIBLE);
            }

            // Exactly one of the complete and incomplete views is visible, chosen by
            // hasEarnedBadge.
            View completeView = findViewById(R.id.view_complete);
            View incompleteView = findViewById(R.id.view_incomplete);

            Timber.d("final has earned: %s", hasEarnedBadge);
            if (hasEarnedBadge) {
                completeView.setVisibility(View.VISIBLE);
                incompleteView.setVisibility(View.GONE);
            } else {
                completeView.setVisibility(View.GONE);
                incompleteView.setVisibility(View.VISIBLE);
            }
        }));

        // Leaving finishes without setting a result.
        addDisposable(viewModel.output.leftChallenge().observeOn(AndroidSchedulers.mainThread())
                .subscribe(__ -> finish())
        );

        /* Branch sharing */
        addDisposable(RxView.clicks(btnShare)
                .subscribe(__ -> viewModel.input.share())
        );

        // Each deepLink emission opens a share sheet for the emitted object, with channel,
        // feature, campaign and stage set on the link and four preferred share targets.
        addDisposable(viewModel.output.deepLink()
                .subscribe(branchUniversalObject -> branchUniversalObject.showShareSheet(this,
                        new LinkProperties()
                                .setChannel("android")
                                .setFeature("sharing")
                                .setCampaign("startsimple")
                                .setStage("challenge"),
                        new ShareSheetStyle(this, branchUniversalObject.getTitle(),
                                branchUniversalObject.getDescription())
                                .setCopyUrlStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
                                .setMoreOptionStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search), "Show more")
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.HANGOUT)
                                .setAsFullWidthStyle(true)
                                .setSharingTitle("Share With"),
                        new Branch.BranchLinkShareListener() {
                            @Override
                            public void onChannelSelected(String channelName) {
                            }

                            @Override
                            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                                // completeShare is called on each share response, whatever the
                                // error argument holds.
                                viewModel.input.completeShare();
                            }

                            @Override
                            public void onShareLinkDialogLaunched() {
                            }

                            @Override
                            public void onShareLinkDialogDismissed() {
                            }
                        }))
        );

        // Redraws the countdown each time the view model emits a start and end pair, using the
        // same days and Period split as the challenge subscriber; Interval throws if the end is
        // before the start.
        addDisposable(viewModel.output.countdown().subscribe(dates -> {
            // 0 is starts at, 1 is ends at.
            LocalDateTime starts = dates.get(0);
            LocalDateTime ends = dates.get(1);

            Interval interval = new Interval(starts.toDateTime(), ends.toDateTime());
            int days = Days.daysBetween(starts.toDateTime(), ends.toDateTime()).getDays();
            Period formattedPeriod = interval.toPeriod();
            daysCountdown.setText(String.valueOf(days));
            hoursCountdown.setText(String.valueOf(formattedPeriod.getHours()));
            minutesCountdown.setText(String.valueOf(formattedPeriod.getMinutes()));
            secondsCountdown.setText(String.valueOf(formattedPeriod.getSeconds()));
        }));

        addDisposable(viewModel.output.showJoinedPopup().subscribe(__ -> {
            joinedView.setVisibility(View.VISIBLE);
            // The banner appears, waits 1000 ms, fades to alpha 0 over 400 ms, and becomes GONE
            // when the animation ends.
            joinedView.animate().alpha(0f).setStartDelay(1000).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    joinedView.setVisibility(View.GONE);
                }
            });
        }));

        // These three outputs route to the private helpers below, which open the leave prompt,
        // return a badge id, or open EarnBadgeActivity.
        addDisposable(viewModel.output.showConfirmLeavePrompt().subscribe(this::showConfirmLeaveChallengeActivity));
        addDisposable(viewModel.output.startBadgeActivity().subscribe(this::startBadgeActivity));
        // The button reads view goals once selections exist, and pick goals otherwise.
        addDisposable(viewModel.output.hasSelections().subscribe(hasSelections -> {
            if (hasSelections) {
                btnPickGoals.setText(R.string.challenge_detail_view_goals);
            } else {
                btnPickGoals.setText(R.string.challenge_detail_pick_goals);
            }
        }));
        addDisposable(viewModel.output.startEarnBadgeActivity().subscribe(this::startEarnBadgeActivity));
    }

    @Override
    protected void onDestroy() {
        // The view model is told first, while the activity has not yet run its own teardown.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after the leave prompt or
        // EarnBadgeActivity closes.
        viewModel.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 8 with RESULT_OK acts here; the result of request 2 from EarnBadgeActivity
        // is not handled.
        if (requestCode == CONFIRM_LEAVE_ACTIVITY_RESULT && resultCode == RESULT_OK) {
            viewModel.input.confirmLeave();
        }
    }

    /**
     * Logs a tracking event with the challenge id and title, then opens the prompt without passing
     * it the challenge.
     */
    private void showConfirmLeaveChallengeActivity(Challenge challenge) {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.realmGet$id());
        bundle.putString("challenge_title", challenge.realmGet$title());
        application().tracking().log("click_challenge_leave", bundle);
        Intent intent = new Intent(this, ConfirmLeaveChallengeActivity.class);
        startActivityForResult(intent, CONFIRM_LEAVE_ACTIVITY_RESULT);
    }

    /**
     * Returns the badge id to the caller under the badge extra with RESULT_OK and finishes,
     * leaving the next screen to the caller.
     */
    private void startBadgeActivity(Badge badge) {
        Intent intent = new Intent();
        intent.putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens EarnBadgeActivity with the badge id under request code 2.
     */
    private void startEarnBadgeActivity(Badge badge) {
        Timber.d("----- start earn badge activity: %s", badge.realmGet$id());
        startActivityForResult(new Intent(this, EarnBadgeActivity.class)
                .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id()), 2);
    }
}
