/*
 * Drives the app's sync through its own view models and sync manager against the server object
 * from Runs.server(), then checks the local store and the server's rows. The tests share the app,
 * server and store set in setUp. signIn and sync turn asynchronous streams into blocking calls:
 * each collects emissions into a list and idles until that list is non-empty. One test each covers
 * guest content sync, a completion pushed and then pulled back, an access token refresh, recovery
 * after a failed refresh, and batched analytics.
 */
package gov.weltevel.startsimple.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.server.ApiServer;
import gov.weltevel.startsimple.viewmodels.LoginViewModel;
import gov.weltevel.startsimple.viewmodels.WelcomeViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Syncs against the API stand-in: content for guests, pull and push for signed-in users. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SSApplication app;
    private ApiServer server;
    private Store store;

    @Before
    public void setUp() {
        app = (SSApplication) RuntimeEnvironment.getApplication();
        server = Runs.server();
        store = app.repository().store();
    }

    /** Signs the account in as the login screen does, and waits for the first sync. */
    private User signIn(String account) {
        // Collects the login's synced emission so idleUntil has something to wait on; only its
        // arrival matters, not its value.
        List<Boolean> synced = new ArrayList<>();
        LoginViewModel.ViewModel login = new LoginViewModel.ViewModel(app);
        login.output.synced().subscribe(synced::add);
        login.input.accessToken(Runs.providerToken(account));
        Runs.idleUntil(() -> !synced.isEmpty());
        // The user is read by the id the login stored in preferences, so it holds whatever the
        // first sync wrote.
        return store.userSync(app.preferences().userId());
    }

    /** Starts a sync and waits for its end; true when it completed, false when it failed. */
    private boolean sync() {
        // A random tag ties this call to its own complete or error event, so events from other
        // syncs, such as the one started by sign-in, do not end the wait early.
        String tag = UUID.randomUUID().toString();
        List<Boolean> result = new ArrayList<>();
        // Both subscriptions are made before sync is started, so a completion or error that
        // arrives at once is not missed.
        app.syncManager().syncComplete().filter(tag::equals).subscribe(t -> result.add(true));
        app.syncManager().syncError().filter(tag::equals).subscribe(t -> result.add(false));
        app.syncManager().sync(tag, false);
        Runs.idleUntil(() -> !result.isEmpty());
        // Only the first event for the tag decides the result.
        return result.get(0);
    }

    @Test
    public void aGuestsStaticSyncStoresTheContent() {
        new WelcomeViewModel.ViewModel(app).input.continueAsGuest();
        // Waits for all 16 goals rather than any, since content arrives asynchronously and the
        // asserts below read several kinds of it.
        Runs.idleUntil(() -> store.goalsSync().size() == 16);

        Goal goal = store.goal("fruits-1");
        assertEquals(2, goal.tips.size());
        // The tip's back-link must resolve to the same goal it is listed under.
        assertEquals("fruits-1", goal.tips.get(0).goal().id);
        assertEquals(6, store.badgeGroups().size());
        assertEquals(store.badge("first_goal_done").title, "First Step");
        Challenge current = store.challenge("start-simple");
        assertTrue(current.isActive() && !current.hasEnded());
        assertEquals("spring", store.pastChallenges().get(0).id);
        assertEquals("1", store.setting("birthday_enabled").value);
    }

    @Test
    public void aCompletionIsPushedThenComesBackAsTheServerKeptIt() {
        String account = "account-" + UUID.randomUUID();
        User user = signIn(account);
        Goal goal = store.goal("dairy-2");
        store.complete(user, goal, DateTime.now());
        // Before syncing, the new completion is the single row queued for upload.
        assertEquals(1, store.completionsToSync(user.id).size());

        assertTrue(sync());
        assertEquals(1, server.rows(user.id, "completions").size());
        assertEquals("dairy-2", server.rows(user.id, "completions").get(0).get("goal_id").getAsString());
        // After a successful push the queue is empty and the user's lastSyncedAt is set.
        assertTrue(store.completionsToSync(user.id).isEmpty());
        assertNotNull(store.userSync(user.id).lastSyncedAt);

        // a device that lost it pulls it back
        store.deleteUserData(user.id);
        // Clearing the repository's user id lets the next signIn go through as a fresh sign-in on
        // the same account.
        app.repository().input.userId(null);
        User again = signIn(account);
        // The same account yields the same user id, so the pulled completion is found under it.
        assertEquals(user.id, again.id);
        assertEquals(1, store.finishedCompletions(again.id).size());
        assertEquals("dairy", store.finishedCompletions(again.id).get(0).goal.foodGroupType);
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheRequestRetried() {
        signIn("account-" + UUID.randomUUID());
        // Access tokens already issued stop working, so the sync can only succeed if it refreshes
        // and retries.
        server.expireAccessTokens();
        assertTrue(sync());
    }

    @Test
    public void aFailedSyncLeavesTheAppAbleToSyncAgain() {
        signIn("account-" + UUID.randomUUID());
        // The working refresh token is kept so it can be restored after the failed attempt.
        String refreshToken = app.preferences().refreshToken();
        server.expireAccessTokens();
        // With neither token usable, the sync must end on the error stream, which sync() reports
        // as false.
        app.preferences().setRefreshToken("revoked");
        assertEquals(false, sync());

        // Restoring the token shows that the failure left nothing blocking a second sync.
        app.preferences().setRefreshToken(refreshToken);
        assertTrue(sync());
    }

    @Test
    public void trackedEventsReachTheServerInBatches() {
        // Events from earlier activity may already be on the server; index before is where this
        // test's events start.
        int before = server.analyticsEvents().size();
        for (int i = 0; i < 20; i++) {
            app.tracking().log("test_event");
        }
        // Uses >= rather than == because other events may also be logged meanwhile.
        Runs.idleUntil(() -> server.analyticsEvents().size() >= before + 20);
        assertEquals("test_event", server.analyticsEvents().get(before).get("event").getAsString());
    }
}
