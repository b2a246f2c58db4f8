/*
 * Robolectric tests for the data rules, run against the app's own Store. Before each test they add
 * one goal per food group and a new guest user. The rules checked are: a choice lasts to the end
 * of its week, streaks follow consecutive days, a full plate needs every group, a badge is earned
 * once, date ranges leave out the end day, reminders wait until they fire, rows are pushed until
 * the server accepts them, and signing in moves the guest's rows. Days are counted from the fixed
 * MONDAY. Most tests call the Store directly. The badge test goes through the Repository's input
 * and waits for the app's background work with Runs.idleUntil.
 */
package gov.weltevel.startsimple.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.services.responses.SyncPushResponse;
import gov.weltevel.startsimple.services.responses.SyncResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data rules the jobs rest on, through the app's Store and Repository. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    /** A Monday in the past, so nothing depends on today. */
    private static final DateTime MONDAY = new DateTime(2026, 3, 2, 0, 0);

    private SSApplication app;
    private Store store;
    private User user;
    /**
     * Kept in FoodGroup.foodGroups() order; the assertions below rely on index 0 being fruits and
     * index 4 dairy.
     */
    private final List<Goal> goals = new ArrayList<>();

    @Before
    public void setUp() {
        app = (SSApplication) RuntimeEnvironment.getApplication();
        store = app.repository().store();
        for (FoodGroup foodGroup : FoodGroup.foodGroups()) {
            Goal goal = new Goal();
            // Deriving the id from the group type keeps each goal's id distinct and lets goal(i)
            // find it again.
            goal.id = foodGroup.foodGroupType + "-goal";
            goal.name = "A " + foodGroup.title() + " goal";
            goal.foodGroupType = foodGroup.foodGroupType;
            goals.add(goal);
        }
        store.addGoals(goals);
        User guest = new User();
        guest.id = UUID.randomUUID().toString();
        store.addUser(guest);
        // The user is reloaded from the store, so later calls, and copyFromRealm in the push test,
        // work on the stored record rather than the local object.
        user = store.userSync(guest.id);
    }

    private Goal goal(int index) {
        // Fetches the stored goal each time rather than handing over the unsaved object from the
        // list.
        return store.goal(goals.get(index).id);
    }

    @Test
    public void aGoalIsChosenFromItsDayToTheEndOfTheWeekAndTappingAgainUnchoosesIt() {
        // Choosing on Wednesday (day 2) yields five rows, Wednesday through Sunday, with the first
        // dated on the tapped day.
        List<Selection> chosen = store.select(user, goal(0), MONDAY.plusDays(2));
        assertEquals(5, chosen.size());
        assertEquals("2026-03-04", chosen.get(0).selectedOn);
        assertTrue(chosen.get(0).isSelected);
        // Tuesday is before the choice and next Monday (day 7) is in a new week, so neither sees
        // it, while Sunday still does.
        assertEquals(0, store.activeSelections(user.id, MONDAY.plusDays(1)).size());
        assertEquals(1, store.activeSelections(user.id, MONDAY.plusDays(6)).size());
        assertEquals(0, store.activeSelections(user.id, MONDAY.plusDays(7)).size());
        assertEquals(1, store.activeSelections(user.id, new FoodGroup(FoodGroup.FRUITS), MONDAY.plusDays(3)).size());
        assertEquals(0, store.activeSelections(user.id, new FoodGroup(FoodGroup.DAIRY), MONDAY.plusDays(3)).size());

        // Tapping the same goal again on Friday returns rows whose first is unselected. Thursday
        // keeps the choice, while Friday and after lose it.
        List<Selection> unchosen = store.select(user, goal(0), MONDAY.plusDays(4));
        assertFalse(unchosen.get(0).isSelected);
        assertEquals(1, store.activeSelections(user.id, MONDAY.plusDays(3)).size());
        assertEquals(0, store.activeSelections(user.id, MONDAY.plusDays(4)).size());
    }

    @Test
    public void streaksCountConsecutiveDaysWithAFinishedGoal() {
        // The fruit goal is finished on Monday, Tuesday and Wednesday, and the dairy goal only on
        // Wednesday, so on Wednesday the overall and fruit streaks are 3 and the dairy streak is
        // 1.
        for (int day = 0; day < 3; day++) {
            store.complete(user, goal(0), MONDAY.plusDays(day));
        }
        store.complete(user, goal(4), MONDAY.plusDays(2));
        assertEquals(3, store.streak(user.id, MONDAY.plusDays(2)));
        assertEquals(3, store.streak(user.id, MONDAY.plusDays(2), new FoodGroup(FoodGroup.FRUITS)));
        assertEquals(1, store.streak(user.id, MONDAY.plusDays(2), new FoodGroup(FoodGroup.DAIRY)));
        // a day without one ends the streak
        assertEquals(0, store.streak(user.id, MONDAY.plusDays(3)));
        // Friday after the empty Thursday starts a new streak of 1.
        store.complete(user, goal(0), MONDAY.plusDays(4));
        assertEquals(1, store.streak(user.id, MONDAY.plusDays(4)));

        // tapping a finished goal again unfinishes it
        Completion undone = store.complete(user, goal(0), MONDAY.plusDays(1));
        assertFalse(undone.isCompleted);
        // With Tuesday undone, Wednesday's streak counts only itself. The active-day count below
        // sees Wednesday once, although it has two finished goals.
        assertEquals(1, store.streak(user.id, MONDAY.plusDays(2)));
        // Monday, Wednesday and Friday
        assertEquals(3, store.activeDays(user.id));
    }

    @Test
    public void aFullPlateNeedsAFinishedGoalInEveryFoodGroup() {
        // The first four groups are finished on Monday; the plate stays incomplete until the
        // fifth, dairy, is finished too.
        for (int i = 0; i < 4; i++) {
            store.complete(user, goal(i), MONDAY);
        }
        assertFalse(store.myPlateStreak(user.id, MONDAY));
        store.complete(user, goal(4), MONDAY);
        assertTrue(store.myPlateStreak(user.id, MONDAY));
    }

    @Test
    public void theFirstFinishedGoalEarnsItsBadgeOnlyOnce() {
        Badge badge = new Badge();
        badge.id = Badge.FIRST_GOAL_DONE;
        badge.title = "First Step";
        // The badge must be in the store before anything can earn it.
        store.addBadges(Collections.singletonList(badge));
        // Makes this guest the repository's current user, so completeGoal acts on them.
        app.repository().input.userId(user.id);

        app.repository().input.completeGoal(goals.get(0).id);
        // completeGoal does its work in the background, so each step waits until the store shows
        // the result before going on.
        Runs.idleUntil(() -> store.hasEarned(user.id, store.badge(Badge.FIRST_GOAL_DONE)));
        app.repository().input.completeGoal(goals.get(1).id);
        // The second goal's completion is awaited too, so the count below also covers whatever
        // badge check that completion ran.
        Runs.idleUntil(() -> store.finishedCompletions(user.id).size() == 2);

        assertEquals(1, store.earnings(user.id, store.badge(Badge.FIRST_GOAL_DONE)).size());
    }

    @Test
    public void earningsBetweenDatesLeaveOutTheEndDay() {
        Badge badge = new Badge();
        badge.id = Badge.PERFECT_WEEK;
        store.addBadges(Collections.singletonList(badge));
        // The three earnings fall the day before MONDAY, on the Wednesday after it, and on the
        // next Monday.
        store.earn(user, store.badge(Badge.PERFECT_WEEK), "2026-03-01");
        store.earn(user, store.badge(Badge.PERFECT_WEEK), "2026-03-04");
        store.earn(user, store.badge(Badge.PERFECT_WEEK), "2026-03-09");

        // Only the Wednesday earning is counted: the range starts on MONDAY, and the end day,
        // seven days later, is excluded.
        assertEquals(1, store.earnings(user.id, MONDAY, MONDAY.plusDays(7)).size());
        // The day strings that DateHelper.stringWeek gives for MONDAY include the Wednesday
        // earning; those for two weeks later match none.
        assertTrue(store.hasEarnedBetween(user.id, store.badge(Badge.PERFECT_WEEK),
                DateHelper.stringWeek(MONDAY).toArray(new String[0])));
        assertFalse(store.hasEarnedBetween(user.id, store.badge(Badge.PERFECT_WEEK),
                DateHelper.stringWeek(MONDAY.plusWeeks(2)).toArray(new String[0])));
    }

    @Test
    public void remindersWaitUntilTheyFireThenShowInTheInboxUntilArchived() {
        // One reminder is due a minute from now and the other was due a minute ago.
        Reminder later = new Reminder(UUID.randomUUID().toString(), user.id, "Later", "Body", "three_days-fruits",
                new Date(System.currentTimeMillis() + 60_000));
        Reminder fired = new Reminder(UUID.randomUUID().toString(), user.id, "Fired", "Body", "monday",
                new Date(System.currentTimeMillis() - 60_000));
        store.addReminder(later);
        store.addReminder(fired);

        // Only the reminder not yet due counts as pending, found by its type together with the
        // fruits food group. The one already due is no longer pending, yet getReminders still
        // returns it, and it heads the inbox list.
        assertEquals(1, store.pendingReminders(user.id, "three_days", new FoodGroup(FoodGroup.FRUITS)).size());
        assertEquals(0, store.pendingReminders(user.id, "monday").size());
        assertEquals(1, store.getReminders(user.id, "monday").size());
        assertEquals("Fired", store.reminders(user.id).get(0).title);

        // Archiving empties the user's inbox list.
        store.archiveReminders(user.id);
        assertTrue(store.reminders(user.id).isEmpty());
    }

    @Test
    public void rowsArePushedUntilTheServerAcceptsThem() {
        // Choosing on Sunday gives a single row, which waits in the to-sync list.
        store.select(user, goal(1), MONDAY.plusDays(6));
        Selection row = store.selectionsToSync(user.id).first();

        // A detached copy can be edited outside a write transaction; its new updatedAt stands for
        // the server's acceptance.
        Selection accepted = store.realm.copyFromRealm(row);
        accepted.updatedAt = new Date();
        SyncPushResponse response = new SyncPushResponse();
        // The response carries a detached copy of the user as well as the accepted row.
        response.user = store.realm.copyFromRealm(user);
        response.selections = new SyncResponse.SelectionResponse();
        response.selections.success = Collections.singletonList(accepted);
        store.syncPush(response);

        // Once pushed, the row leaves the to-sync list but stays selected.
        assertTrue(store.selectionsToSync(user.id).isEmpty());
        assertTrue(store.selection(user.id, goals.get(1).id, MONDAY.plusDays(6)).isSelected);
    }

    @Test
    public void signingInMovesTheGuestsRowsToTheNewUserToBePushed() {
        // Choosing on Monday gives seven rows, Monday through Sunday, and finishing the goal adds
        // one completion.
        store.select(user, goal(2), MONDAY);
        store.complete(user, goal(2), MONDAY);
        String guestId = user.id;

        User signedIn = new User();
        signedIn.id = UUID.randomUUID().toString();
        signedIn.sub = "user-1";
        // After migration the guest is gone, and all seven selections and the one completion
        // belong to the new user, all waiting to be pushed; none remain under the guest's id.
        store.migrateUser(user, signedIn);

        assertNull(store.userSync(guestId));
        assertEquals(1, store.finishedCompletions(signedIn.id).size());
        assertEquals(7, store.selectionsToSync(signedIn.id).size());
        assertEquals(1, store.completionsToSync(signedIn.id).size());
        assertTrue(store.selectionsToSync(guestId).isEmpty());
    }
}
