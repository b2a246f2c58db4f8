/*
 * Robolectric tests of the quiz code screen, the goal setting that follows it, the MyPlate tab's
 * web pages and the birthday screen. setUp builds a guest dashboard, then reads the store and the
 * user whose id the preferences hold. Each test acts on the screens and then asserts on that
 * user's stored record. Flows that cross screens either build the next activity with Robolectric
 * or read the intent the previous screen started.
 */
package gov.weltevel.startsimple.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Setting;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.fragments.MyPlateFragment;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The MyPlate quiz code, MyPlate 101 and the birthday celebration. */
@RunWith(RobolectricTestRunner.class)
public class QuizAndMyPlateTest {
    private SSApplication app;
    private Store store;
    private DashboardActivity dashboard;
    /**
     * The guest user is loaded once in setUp. Tests call userSync again when they need values
     * saved after that point.
     */
    private User user;

    @Before
    public void setUp() {
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
        dashboard = Runs.guestDashboard();
        store = app.repository().store();
        user = store.userSync(app.preferences().userId());
    }

    /**
     * Builds a fresh QuizCodeActivity through its full lifecycle and types the code into
     * edit_code. The callers then read btn_next and text_invalid to see whether the code was
     * accepted.
     */
    private QuizCodeActivity enterCode(String code) {
        QuizCodeActivity quiz = Robolectric.buildActivity(QuizCodeActivity.class).setup().get();
        ((EditText) quiz.findViewById(R.id.edit_code)).setText(code);
        Runs.idleUntil(() -> true);
        return quiz;
    }

    @Test
    public void aValidQuizCodeEarnsTheQuizBadgeAndSetsGoalsForTheGroupsThatNeedHelp() {
        // digits 1, 2, 3, 0 and 5 with the check digit 1: dairy is fine, the rest need help
        QuizCodeActivity quiz = enterCode("123051");
        assertTrue(quiz.findViewById(R.id.btn_next).isEnabled());
        quiz.findViewById(R.id.btn_next).performClick();
        // The quiz badge being earned marks that the code was applied. The code and the score are
        // then read back from the stored user.
        Runs.idleUntil(() -> store.hasEarned(user.id, store.badge("quiz")));
        assertEquals("123051", store.userSync(user.id).quizCode);
        assertEquals(Integer.valueOf(108), store.userSync(user.id).quizScore);

        // The goal-setting screen lists five food groups. The first row shows its help text and
        // the fifth hides it, matching the one group the code marks as fine.
        QuizSetGoalsActivity setGoals = Robolectric.buildActivity(QuizSetGoalsActivity.class).setup().get();
        RecyclerView groups = setGoals.findViewById(R.id.recycler);
        Runs.idleUntil(() -> groups.getChildCount() == 5);
        assertEquals(View.VISIBLE, groups.getChildAt(0).findViewById(R.id.text_help).getVisibility());
        assertEquals(View.GONE, groups.getChildAt(4).findViewById(R.id.text_help).getVisibility());

        setGoals.findViewById(R.id.btn_set_goals).performClick();
        Runs.idleUntil(setGoals::isFinishing);
        // Joda's withDayOfWeek(7) moves to the Sunday of the current ISO week, and selections are
        // checked on that day. The group type is passed as the assertion message so that a failure
        // names the group; dairy expects 0 and every other group expects 1.
        DateTime sunday = DateTime.now().withDayOfWeek(7);
        for (FoodGroup foodGroup : FoodGroup.foodGroups()) {
            int chosen = store.activeSelections(user.id, foodGroup, sunday).size();
            assertEquals(foodGroup.foodGroupType, foodGroup.foodGroupType.equals(FoodGroup.DAIRY) ? 0 : 1, chosen);
        }
        assertTrue(store.userSync(user.id).hasAppliedQuizCode);
    }

    @Test
    public void aCodeWithAWrongCheckDigitIsRefused() {
        // Only the last digit differs from the valid code, so this checks the check-digit test
        // alone. The error text is shown and btn_next stays disabled.
        QuizCodeActivity quiz = enterCode("123052");
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.text_invalid).getVisibility());
        assertEquals("That code is not valid. Please check it and try again.",
                ((TextView) quiz.findViewById(R.id.text_invalid)).getText().toString());
        assertFalse(quiz.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void aFoodGroupPageOpensFromTheMyPlateTab() {
        // Tab 4 shows MyPlateFragment, whose web view first loads the MyPlate 101 index page from
        // the app's assets.
        dashboard.goToTab(4);
        Runs.idleUntil(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MyPlateFragment);
        WebView web = dashboard.findViewById(R.id.web);
        assertEquals("file:///android_asset/myplate101/index.html", shadowOf(web).getLastLoadedUrl());

        // The count is read before the link is followed, so the later wait can expect exactly one
        // more.
        int interactions = store.userSync(user.id).myPlateInteractions;
        // Calling the WebViewClient directly acts as a tap on a link to the grains page. It must
        // start MyPlateFoodGroupActivity with the food group grains, and that intent is then used
        // to build the page and check that it loads the same URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/myplate101/grains.html");
        Intent page = Runs.started(MyPlateFoodGroupActivity.class);
        assertEquals("grains", page.getStringExtra("gov.weltevel.startsimple.food_group"));
        MyPlateFoodGroupActivity grains = Robolectric.buildActivity(MyPlateFoodGroupActivity.class, page).setup().get();
        ShadowWebView shown = shadowOf((WebView) grains.findViewById(R.id.web));
        assertEquals("file:///android_asset/myplate101/grains.html", shown.getLastLoadedUrl());
        // reading the page counts as a MyPlate interaction
        Runs.idleUntil(() -> store.userSync(user.id).myPlateInteractions == interactions + 1);
    }

    @Test
    public void onTheBirthdayTheDashboardShowsTheCelebrationOnce() {
        DateTime today = DateTime.now();
        // Start and end are both today's month and day, so today falls inside the birthday range.
        store.addSettings(Arrays.asList(
                new Setting("birthday_start_month", String.valueOf(today.getMonthOfYear())),
                new Setting("birthday_start_day", String.valueOf(today.getDayOfMonth())),
                new Setting("birthday_end_month", String.valueOf(today.getMonthOfYear())),
                new Setting("birthday_end_day", String.valueOf(today.getDayOfMonth()))));
        // The first pause and resume of the dashboard starts BirthdayActivity.
        Runs.pauseAndResume(dashboard);
        assertNotNull(Runs.started(BirthdayActivity.class));

        // After a second resume, every started intent is drained with getNextStartedActivity and
        // none may name BirthdayActivity. Intents without a component are passed over.
        Runs.pauseAndResume(dashboard);
        Runs.idleUntil(() -> true);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(next.getComponent() != null
                    && BirthdayActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
