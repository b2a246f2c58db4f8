/*
 * Robolectric tests of the Challenges tab and of a challenge's life from joining through leaving
 * and ending. setUp builds a guest dashboard and loads the store and user; challengesTab switches
 * to tab 3 and waits for its four rows, and row finds a row by its title. Tests change enrolment
 * either through the screens or directly through the store. They then check the store's enrolment
 * and progress, the activities started and the rows listed.
 */
package gov.weltevel.startsimple.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.activities.ChallengeDetailActivity;
import gov.weltevel.startsimple.ui.activities.ConfirmLeaveChallengeActivity;
import gov.weltevel.startsimple.ui.activities.DashboardActivity;
import gov.weltevel.startsimple.ui.activities.EndChallengeActivity;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Challenges tab and a challenge's life: join, progress, leave, end. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {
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

    /**
     * Waits for ChallengesFragment in main_container and then for four laid-out rows. Callers rely
     * on the list being in that state.
     */
    private RecyclerView challengesTab() {
        dashboard.goToTab(3);
        Runs.idleUntil(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChallengesFragment);
        RecyclerView list = dashboard.findViewById(R.id.recycler);
        Runs.idleUntil(() -> list.getChildCount() == 4);
        return list;
    }

    /**
     * Matches rows on their text_title and skips rows that have none. A title that is not found
     * fails the test with that title in the message.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_title);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aCurrentChallengeIsJoinedAndGrowsWithAMatchingGoalDone() {
        RecyclerView list = challengesTab();
        // Opening Streak Challenge asks for confirmation. The positive button enrols the user and
        // starts the detail screen for streak.
        row(list, "Streak Challenge").performClick();
        Runs.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent detail = Runs.started(ChallengeDetailActivity.class);
        assertEquals("streak", detail.getStringExtra("gov.weltevel.startsimple.challenge"));
        assertTrue(store.isEnrolled(user.id, "streak"));

        // The Start Simple row opens its detail screen directly. A grains-2 goal chosen now and
        // then completed through the repository input must add one completion id to the
        // start-simple progress.
        row(list, "Start Simple Challenge").performClick();
        Runs.started(ChallengeDetailActivity.class);
        store.select(user, store.goal("grains-2"), DateTime.now());
        app.repository().input.completeGoal("grains-2");
        Runs.idleUntil(() -> store.challengeProgress(user.id, "start-simple").completionIds.size() == 1);
    }

    @Test
    public void leavingAChallengeAfterConfirmingEndsTheEnrolment() {
        // pop-up challenges can be left
        store.startChallenge(user, store.challenge("streak"));
        // The detail screen is kept as a controller so that a result can be delivered to it after
        // the confirm screen acts.
        ActivityController<ChallengeDetailActivity> detail = Robolectric.buildActivity(ChallengeDetailActivity.class,
                new Intent(app, ChallengeDetailActivity.class).putExtra("gov.weltevel.startsimple.challenge", "streak"))
                .setup();
        // The leave button is clicked only once it is shown.
        Runs.idleUntil(() -> detail.get().findViewById(R.id.btn_leave).isShown());
        detail.get().findViewById(R.id.btn_leave).performClick();
        Intent confirm = Runs.started(ConfirmLeaveChallengeActivity.class);

        // The confirm screen is built from the intent the detail screen started. After its button
        // is pressed, its result code and intent are handed to the detail screen as a returned
        // result, and enrolment in streak must then end.
        ConfirmLeaveChallengeActivity prompt = Robolectric.buildActivity(ConfirmLeaveChallengeActivity.class, confirm).setup().get();
        prompt.findViewById(R.id.btn_no).performClick();
        shadowOf(detail.get()).receiveResult(confirm, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
        Runs.idleUntil(() -> !store.isEnrolled(user.id, "streak"));
    }

    @Test
    public void anEndedChallengeShowsItsSummaryOnceAndIsListedAsPast() {
        // Starting spring in the store and then resuming the dashboard brings up
        // EndChallengeActivity for spring and sets didAlertEnd in its progress.
        store.startChallenge(user, store.challenge("spring"));
        Runs.pauseAndResume(dashboard);
        Intent summary = Runs.started(EndChallengeActivity.class);
        assertEquals("spring", summary.getStringExtra("gov.weltevel.startsimple.challenge"));
        assertTrue(store.challengeProgress(user.id, "spring").didAlertEnd);

        // After a second resume, no drained intent may name EndChallengeActivity; a null component
        // counts as no match.
        Runs.pauseAndResume(dashboard);
        Runs.idleUntil(() -> true);
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(EndChallengeActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }

        // The current list must not include Spring Challenge.
        RecyclerView current = challengesTab();
        for (int i = 0; i < current.getChildCount(); i++) {
            assertFalse("Spring Challenge".contentEquals(((TextView) current.getChildAt(i).findViewById(R.id.text_title)).getText()));
        }
        dashboard.findViewById(R.id.btn_past).performClick();
        Runs.idleUntil(() -> {
            // The lookup is scoped to past_container because the current list also uses
            // R.id.recycler, and a search from the whole dashboard could return that list instead.
            // The past list must hold Spring Challenge alone.
            RecyclerView past = dashboard.findViewById(R.id.past_container).findViewById(R.id.recycler);
            return past != null && past.getChildCount() == 1;
        });
        RecyclerView past = dashboard.findViewById(R.id.past_container).findViewById(R.id.recycler);
        assertEquals("Spring Challenge", ((TextView) past.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
    }
}
