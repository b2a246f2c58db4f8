/*
 * Robolectric tests of the weekly and custom-range progress view models and of the badges tab. The
 * view model tests write selections and completions into the store for a fixed past week. Each
 * then builds the view model with a DateRangeData, subscribes to progressData, calls onResume and
 * reads the latest value emitted. The badge tests go through the dashboard's tab and through the
 * result of EarnBadgeActivity.
 */
package gov.weltevel.startsimple.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarEntry;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.activities.BadgeActivity;
import gov.weltevel.startsimple.ui.activities.DashboardActivity;
import gov.weltevel.startsimple.ui.activities.EarnBadgeActivity;
import gov.weltevel.startsimple.viewmodels.ProgressMonthlyViewModel;
import gov.weltevel.startsimple.viewmodels.ProgressWeeklyViewModel;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;
import gov.weltevel.startsimple.viewmodels.data.MonthlyProgressData;
import gov.weltevel.startsimple.viewmodels.data.WeeklyProgressData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My Progress and the Badges tab. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    /** A Monday in the past, so nothing depends on today. */
    private static final DateTime MONDAY = new DateTime(2026, 3, 2, 0, 0);

    private SSApplication app;
    private Store store;
    private DashboardActivity dashboard;
    private User user;

    @Before
    public void setUp() {
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
        dashboard = Runs.guestDashboard();
        store = app.repository().store();
        user = store.userSync(app.preferences().userId());
    }

    /** Chooses the goal for its week and marks it done on the given days after Monday. */
    private void doneOn(String goalId, int... days) {
        // The goal is selected on Monday and completed once for each day offset, so
        // doneOn("fruits-1", 0, 1, 3) gives completions on Monday, Tuesday and Thursday.
        store.select(user, store.goal(goalId), MONDAY);
        for (int day : days) store.complete(user, store.goal(goalId), MONDAY.plusDays(day));
    }

    @Test
    public void theWeeksBarsCountTheGoalsDoneEachDay() {
        doneOn("fruits-1", 0, 1, 3);
        doneOn("dairy-1", 0);
        // The list collects every value the output sends, and only the last one is asserted on.
        List<WeeklyProgressData> data = new ArrayList<>();
        ProgressWeeklyViewModel.ViewModel weekly = new ProgressWeeklyViewModel.ViewModel(app,
                new DateRangeData(2, MONDAY, MONDAY.plusDays(6)));
        weekly.output.progressData().subscribe(data::add);
        weekly.input.onResume();
        Runs.idleUntil(() -> !data.isEmpty());

        List<Float> bars = new ArrayList<>();
        for (BarEntry entry : data.get(data.size() - 1).barData.getDataSets().get(0).getEntries()) bars.add(entry.getY());
        // Worked through: fruits-1 on days 0, 1 and 3 and dairy-1 on day 0 give 2, 1, 0, 1, 0, 0,
        // 0 from Monday to Sunday. Two goals are selected, and the week holds 3 + 1 = 4
        // completions.
        assertEquals(List.of(2f, 1f, 0f, 1f, 0f, 0f, 0f), bars);
        assertEquals(2, data.get(data.size() - 1).dailySelections);
        assertEquals(4, data.get(data.size() - 1).weeklyCompletions);
    }

    @Test
    public void aCustomRangeCountsOnlyItsDays() {
        doneOn("fruits-2", 0, 2);
        doneOn("grains-1", 1);
        // fruits-2 is also selected five weeks later and completed after the range ends, so that
        // completion must not be counted.
        store.select(user, store.goal("fruits-2"), MONDAY.plusWeeks(5));
        store.complete(user, store.goal("fruits-2"), new DateTime(2026, 4, 7, 0, 0));
        List<MonthlyProgressData> data = new ArrayList<>();
        ProgressMonthlyViewModel.ViewModel monthly = new ProgressMonthlyViewModel.ViewModel(app,
                new DateRangeData(6, new DateTime(2026, 3, 1, 0, 0), new DateTime(2026, 3, 31, 0, 0)));
        monthly.output.progressData().subscribe(data::add);
        monthly.input.onResume();
        Runs.idleUntil(() -> !data.isEmpty());

        MonthlyProgressData march = data.get(data.size() - 1);
        // Within the range, fruits-2 is done twice and grains-1 once, giving fruits 2, grains 1
        // and a total of 3.
        assertEquals(2, march.fruitCompletions);
        assertEquals(1, march.grainCompletions);
        assertEquals(3, march.totalCompletions);
    }

    @Test
    public void theBadgesTabShowsEachGroupsEarnedBadgesAndABadgeOpensItsDetail() {
        // One badge is earned before the tab opens. The first group is Getting Started with 1 of 4
        // earned, and the second group shows 0 of 6.
        store.earn(user, store.badge("first_goal_done"), "2026-03-02");
        dashboard.goToTab(DashboardActivity.BADGES_TAB);
        Runs.idleUntil(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ProgressFragment);
        RecyclerView groups = dashboard.findViewById(R.id.recycler);
        Runs.idleUntil(() -> groups.getChildCount() > 1);

        TextView title = groups.getChildAt(0).findViewById(R.id.text_badge_group);
        TextView earned = groups.getChildAt(0).findViewById(R.id.text_earned);
        assertEquals("Getting Started", title.getText().toString());
        assertEquals("1 out of 4 Earned", earned.getText().toString());
        assertEquals("0 out of 6 Earned", ((TextView) groups.getChildAt(1).findViewById(R.id.text_earned)).getText().toString());

        // The first badge in the first group's inner list opens BadgeActivity for first_goal_done.
        RecyclerView badges = groups.getChildAt(0).findViewById(R.id.recycler_badges);
        badges.getChildAt(0).performClick();
        Intent detail = Runs.started(BadgeActivity.class);
        assertEquals("first_goal_done", detail.getStringExtra("gov.weltevel.startsimple.badge"));
    }

    @Test
    public void anEarnedBadgesViewProgressReturnsToTheBadgesTab() {
        EarnBadgeActivity earn = Robolectric.buildActivity(EarnBadgeActivity.class,
                new Intent(app, EarnBadgeActivity.class).putExtra("gov.weltevel.startsimple.badge", "two_day_streak"))
                .setup().get();
        // btn_progress finishes the earn screen, and its result is passed to the dashboard. The
        // dashboard must then select the progress item in the bottom navigation, and the result
        // code must be RESULT_OK.
        earn.findViewById(R.id.btn_progress).performClick();
        Runs.idleUntil(earn::isFinishing);

        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(earn);
        dashboard.onActivityResult(2, shadow.getResultCode(), shadow.getResultIntent());
        BottomNavigationView navigation = dashboard.findViewById(R.id.navigation);
        Runs.idleUntil(() -> navigation.getSelectedItemId() == R.id.dashboard_progress);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }
}
