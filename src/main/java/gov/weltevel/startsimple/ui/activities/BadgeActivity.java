/*
 * Shows one badge, looked up by the id in the launching intent, with whether and how often the
 * current user earned it. Badge, user and quiz challenge all come from the repository store, and
 * the user id comes from preferences. The action button returns either a quiz-code flag or a tab
 * index through setResult, and both buttons close the screen; their click subscriptions go through
 * addDisposable.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.User;

/**
 * One badge: how to earn it and how often it was earned. Its button leads where the badge is
 * earned: the quiz code for the quiz badge, the Challenges tab for a challenge badge, else the
 * goals.
 */
public class BadgeActivity extends SSActivity {
    /**
     * Tab indexes returned in the tab extra: goal badges send 0, challenge badges send 3.
     */
    private static final int GOALS_TAB = 0;
    private static final int CHALLENGES_TAB = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge);

        Store store = application().repository().store();
        // The extra must name a badge in the store, since later lines use badge without a null
        // check.
        Badge badge = store.badge(getIntent().getStringExtra("gov.weltevel.startsimple.badge"));
        User user = store.userSync(application().preferences().userId());
        Challenge quizChallenge = store.quizChallenge();
        // A badge counts as the quiz badge only when a quiz challenge exists and its badgeId
        // equals this badge's id.
        boolean isQuizBadge = quizChallenge != null && badge.realmGet$id().equals(quizChallenge.realmGet$badgeId());
        // With no stored user this stays false, which also keeps the earnings lookup below from
        // running with a null user.
        boolean hasEarned = user != null && store.hasEarned(user.realmGet$id(), badge);

        ((TextView) findViewById(R.id.text_title)).setText(badge.realmGet$title());
        ((TextView) findViewById(R.id.text_instructions)).setText(badge.realmGet$instructions());
        ((TextView) findViewById(R.id.text_earned)).setText(hasEarned
                ? getString(R.string.badge_earned_times, store.earnings(user.realmGet$id(), badge).size())
                : getString(R.string.badge_not_earned));
        ImageView imageBadge = findViewById(R.id.image_badge);
        // Earned badges use the full image and unearned ones the incomplete image; a null or empty
        // URL falls back to the generic drawable, which also serves as the loading placeholder.
        String imageUrl = hasEarned ? badge.realmGet$imageUrl() : badge.realmGet$incompleteImageUrl();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            new Picasso.Builder(this).build().load(imageUrl).placeholder(badge.genericImage()).into(imageBadge);
        } else {
            imageBadge.setImageResource(badge.genericImage());
        }

        Button btnAction = findViewById(R.id.btn_action);
        // The quiz check comes first, so a quiz badge offers the quiz code even if it is also a
        // challenge badge.
        btnAction.setText(isQuizBadge ? R.string.badge_enter_quiz_code
                : badge.realmGet$isChallenge() ? R.string.badge_view_challenges : R.string.badge_view_goals);
        addDisposable(RxView.clicks(btnAction).subscribe(click -> {
            // The result carries exactly one extra: the quiz-code flag or the tab index, never
            // both.
            Intent result = new Intent();
            if (isQuizBadge) {
                result.putExtra("gov.weltevel.startsimple.quiz_code", true);
            } else {
                result.putExtra("gov.weltevel.startsimple.tab", badge.realmGet$isChallenge() ? CHALLENGES_TAB : GOALS_TAB);
            }
            setResult(RESULT_OK, result);
            finish();
        }));
        // Closing finishes without setResult, so the caller gets RESULT_CANCELED and no extras.
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> finish()));
    }
}
