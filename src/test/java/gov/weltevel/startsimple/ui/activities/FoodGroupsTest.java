/*
 * Robolectric tests that take the guest dashboard into the fruits food group page and check
 * choosing goals, the three-goal limit, marking a goal done, the pick-for-me button and the
 * empty-group nudge. Each test starts from the setUp state and opens screens by clicking rows or
 * buttons. It then waits on a condition given to Runs.idleUntil before asserting, because lists
 * and the store change only after the click. The helpers read both the laid-out rows and the
 * store, so one action can be checked on screen and in the saved selections.
 */
package gov.weltevel.startsimple.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.ui.fragments.FoodGroupFragment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Choosing goals for a food group, marking them done, and the nudges around them. */
@RunWith(RobolectricTestRunner.class)
public class FoodGroupsTest {
    /**
     * Held so that helpers and assertions can reach the running application's store and
     * preferences.
     */
    private SSApplication app;

    @Before
    public void setUp() {
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
    }

    /** The goal rows of a food group's page, with their views laid out. */
    private static List<View> goalRows(FoodGroupsDashboardActivity activity, String foodGroupType) {
        List<View> rows = new ArrayList<>();
        // The fragment in food_groups_container holds the group pages as child fragments. Only
        // pages whose food_group_type argument matches are read, and from those only the
        // RecyclerView children that are laid out, so rows off screen are not returned. Children
        // without a text_name view are left out.
        Fragment groups = activity.getSupportFragmentManager().findFragmentById(R.id.food_groups_container);
        for (Fragment page : groups.getChildFragmentManager().getFragments()) {
            if (page instanceof FoodGroupFragment
                    && foodGroupType.equals(page.requireArguments().getString("food_group_type"))) {
                RecyclerView recycler = page.requireView().findViewById(R.id.recycler);
                for (int i = 0; i < recycler.getChildCount(); i++) {
                    if (recycler.getChildAt(i).findViewById(R.id.text_name) != null) rows.add(recycler.getChildAt(i));
                }
            }
        }
        return rows;
    }

    private FoodGroupsDashboardActivity openFoodGroup(DashboardActivity dashboard, int row) {
        RecyclerView foodGroups = dashboard.findViewById(R.id.recycler);
        foodGroups.getChildAt(row).performClick();
        return Runs.next(FoodGroupsDashboardActivity.class);
    }

    /**
     * Counts the fruit goals the store holds as active for the current user at this moment. The
     * limit test compares this with the number of switches turned on.
     */
    private int chosenFruits() {
        Store store = app.repository().store();
        return store.activeSelections(app.preferences().userId(), new FoodGroup(FoodGroup.FRUITS), DateTime.now()).size();
    }

    @Test
    public void threeGoalsAtMostAreChosenAndADoneOneEarnsTheFirstBadgeAndCountsOnTheGoalsTab() {
        DashboardActivity dashboard = Runs.guestDashboard();
        FoodGroupsDashboardActivity fruits = openFoodGroup(dashboard, 0);
        Runs.idleUntil(() -> goalRows(fruits, FoodGroup.FRUITS).size() == 4);

        // After the k-th switch the store must hold k choices before the next switch is set, so
        // turning on rows 0, 1 and 2 gives counts of 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            // The copy is needed because the lambda can capture only an effectively final
            // variable.
            int index = i;
            ((SwitchCompat) goalRows(fruits, FoodGroup.FRUITS).get(index).findViewById(R.id.switch_selected)).setChecked(true);
            Runs.idleUntil(() -> chosenFruits() == index + 1);
        }
        ((SwitchCompat) goalRows(fruits, FoodGroup.FRUITS).get(3).findViewById(R.id.switch_selected)).setChecked(true);
        // A fourth switch brings up a dialog instead of adding a fourth choice, so the count stays
        // at 3.
        Runs.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(3, chosenFruits());

        // After editing, the page lists only the three chosen goals. Ticking the first one's
        // checkbox starts EarnBadgeActivity with the first_goal_done badge.
        fruits.findViewById(R.id.btn_edit).performClick();
        Runs.idleUntil(() -> goalRows(fruits, FoodGroup.FRUITS).size() == 3);
        goalRows(fruits, FoodGroup.FRUITS).get(0).findViewById(R.id.checkbox).performClick();
        Intent earned = Runs.started(EarnBadgeActivity.class);
        assertEquals("first_goal_done", earned.getStringExtra("gov.weltevel.startsimple.badge"));

        // The badge screen's cancelled result goes back to the fruits page before that page
        // finishes. The dashboard is then handed a result naming tab 0, and the first row's
        // progress text must read "3" while the store holds one finished completion.
        shadowOf(fruits).receiveResult(earned, Activity.RESULT_CANCELED, null);
        fruits.finish();
        RecyclerView foodGroups = dashboard.findViewById(R.id.recycler);
        dashboard.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("gov.weltevel.startsimple.tab", 0));
        Runs.idleUntil(() -> "3".contentEquals(((TextView) foodGroups.getChildAt(0).findViewById(R.id.text_progress)).getText()));
        assertEquals(1, app.repository().store().finishedCompletions(app.preferences().userId()).size());
    }

    @Test
    public void pickForMeChoosesAGoalInEveryFoodGroup() {
        DashboardActivity dashboard = Runs.guestDashboard();
        // Pick-for-me opens PickPopupActivity and must leave at least one active selection in
        // every group that FoodGroup.foodGroups() returns.
        dashboard.findViewById(R.id.btn_pick).performClick();
        Runs.started(PickPopupActivity.class);
        String userId = app.preferences().userId();
        for (FoodGroup foodGroup : FoodGroup.foodGroups()) {
            assertTrue(app.repository().store().activeSelections(userId, foodGroup, DateTime.now()).size() > 0);
        }
    }

    @Test
    public void aFoodGroupLeftEmptyOnItsFifthVisitNudgesToPickAGoal() {
        // With the fruit counter set to 4, this visit is the fifth. The nudge names fruits and the
        // counter goes back to 0.
        app.preferences().setEmptyFruit(4);
        DashboardActivity dashboard = Runs.guestDashboard();
        FoodGroupsDashboardActivity fruits = openFoodGroup(dashboard, 0);
        fruits.findViewById(R.id.btn_edit).performClick();

        Intent nudge = Runs.started(EmptyPopupActivity.class);
        assertEquals("fruits", nudge.getStringExtra("gov.weltevel.startsimple.food_group"));
        assertEquals(0, app.preferences().emptyFruit());
    }
}
