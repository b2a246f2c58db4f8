/*
 * Runs account flows end to end through real activities under Robolectric, against the server from
 * Runs.server(). It covers sign-in from the guest dashboard through an AppAuth browser round trip,
 * log out, account deletion, notification settings, manual sync and the reminder inbox. Runs.next
 * and Runs.started move between activities, and results from prompt activities are handed back by
 * hand with receiveResult or onActivityResult. installBrowser and browse supply what a browser
 * would, while signedIn takes the shorter view-model path for tests that only need a signed-in
 * user.
 */
package gov.weltevel.startsimple.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.LoginViewModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in and out, the account, settings and the reminder inbox. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SSApplication app;
    private Store store;

    @Before
    public void setUp() {
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
        store = app.repository().store();
    }

    /** A browser on the device, as the sign-in flow needs one. */
    private void installBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.filter.addDataScheme("http");
        browser.filter.addDataScheme("https");
        // AppAuth looks for an activity that handles browsable http VIEW intents, so this resolve
        // info is registered for exactly such an intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        PackageInfo info = new PackageInfo();
        info.packageName = browser.activityInfo.packageName;
        // AppAuth's browser selection reads the package's signatures, so the package must be
        // installed with one; its bytes only need to exist.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The browser's part: the provider signs the account in and redirects back with a code. */
    private static Intent browse(Intent authorization, String account) throws JSONException, IOException {
        // The login activity stores the serialized AuthorizationRequest under authRequest;
        // rebuilding it gives the exact URI, state and redirect to use.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(authorization.getStringExtra("authRequest"));
        // login_hint names the account, so each caller can sign in its own user.
        HttpURLConnection page = (HttpURLConnection) new URL(request.toUri().buildUpon()
                .appendQueryParameter("login_hint", account).build().toString()).openConnection();
        // Redirects are not followed, so the Location header, the redirect that carries the code,
        // can be read.
        page.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        // The response parsed from the redirect is packed into an intent of the shape the login
        // activity expects as its result.
        return new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
    }

    /** Signs an account in as the login screen does, for the jobs that start signed in. */
    private User signedIn() {
        // Guest content is synced first, so goals exist before the sign-in and its sync.
        new gov.weltevel.startsimple.viewmodels.WelcomeViewModel.ViewModel(app).input.continueAsGuest();
        Runs.idleUntil(() -> store.goalsSync().size() > 0);
        List<Boolean> synced = new ArrayList<>();
        LoginViewModel.ViewModel login = new LoginViewModel.ViewModel(app);
        login.output.synced().subscribe(synced::add);
        login.input.accessToken(Runs.providerToken("account-" + UUID.randomUUID()));
        Runs.idleUntil(() -> !synced.isEmpty());
        return store.userSync(app.preferences().userId());
    }

    @Test
    public void aGuestSignsInAndTheGuestsGoalsStayWithTheSignedInUser() throws Exception {
        installBrowser();
        DashboardActivity dashboard = Runs.guestDashboard();
        // Picking a goal as guest gives the guest data that must carry over to the signed-in user.
        dashboard.findViewById(R.id.btn_pick).performClick();
        Runs.idleUntil(() -> !store.activeSelections(app.preferences().userId()).isEmpty());
        // The guest's id is kept to show that the signed-in user gets a different id.
        String guestId = app.preferences().userId();

        dashboard.findViewById(R.id.btn_login).performClick();
        Runs.next(RegisterPromptActivity.class).findViewById(R.id.btn_continue).performClick();
        LoginActivity login = Runs.next(LoginActivity.class);
        // The login screen starts authorization for a result; that intent is taken and answered
        // with the browser's response.
        Intent authorization = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(authorization, Activity.RESULT_OK, browse(authorization, "account-" + UUID.randomUUID()));

        Runs.started(DashboardActivity.class);
        User user = store.userSync(app.preferences().userId());
        assertTrue(user.sub.startsWith("account-"));
        assertTrue(!guestId.equals(user.id));
        int chosen = store.activeSelections(user.id).size();
        assertTrue(chosen > 0);
        // Each selection held locally for the new user must also be on the server, which shows the
        // guest's picks were pushed under the new user.
        assertEquals(chosen, Runs.server().rows(user.id, "selections").size());
    }

    @Test
    public void loggingOutReturnsToWelcomeAndTheNextStartToo() {
        signedIn();
        DashboardActivity dashboard = Runs.next(DashboardActivity.class, new Intent(app, DashboardActivity.class));
        RecyclerView menu = dashboard.findViewById(R.id.recycler_drawer);
        // Waits until all 10 drawer items are bound; log out is the last, at position 9.
        Runs.idleUntil(() -> menu.getAdapter().getItemCount() == 10);
        // Scrolling brings position 9 into view, so its view holder exists to be found and
        // clicked.
        menu.scrollToPosition(9);
        Runs.idleUntil(() -> menu.findViewHolderForAdapterPosition(9) != null);
        TextView logOut = menu.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.text_title);
        assertEquals("Log out", logOut.getText().toString());
        menu.findViewHolderForAdapterPosition(9).itemView.performClick();
        Intent prompt = Runs.started(LogoutActivity.class);
        // The prompt itself is not run; its OK result goes straight to the dashboard under request
        // code 19, as a confirmed log out.
        dashboard.onActivityResult(19, Activity.RESULT_OK, null);
        Runs.started(WelcomeActivity.class);
        assertNull(app.preferences().userId());

        // A fresh start through MainActivity also lands on welcome, since no user id remains.
        Robolectric.buildActivity(MainActivity.class).setup();
        Runs.started(WelcomeActivity.class);
        assertEquals(LogoutActivity.class.getName(), prompt.getComponent().getClassName());
    }

    @Test
    public void deletingTheAccountRemovesItOnTheServer() {
        User user = signedIn();
        ManageAccountActivity account = Runs.next(ManageAccountActivity.class, new Intent(app, ManageAccountActivity.class));
        account.findViewById(R.id.btn_delete_account).performClick();
        Intent prompt = Runs.started(DeleteAccountPromptActivity.class);
        // The prompt is launched from its own intent so delete can be clicked; its result code and
        // data are then passed back to the account screen.
        DeleteAccountPromptActivity confirm = Robolectric.buildActivity(DeleteAccountPromptActivity.class, prompt).setup().get();
        confirm.findViewById(R.id.btn_delete).performClick();
        shadowOf(account).receiveResult(prompt, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

        Runs.started(WelcomeActivity.class);
        // Neither the server nor the local store may keep the user.
        assertNull(Runs.server().user(user.id));
        assertNull(store.userSync(user.id));
    }

    @Test
    public void turningDailyRemindersOffCancelsThem() {
        // With notifications allowed, a fresh guest starts with one pending wednesday_morning
        // reminder.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        User user = Runs.guestDashboardUser();
        assertEquals(1, store.pendingReminders(user.id, "wednesday_morning").size());

        ManageNotificationsActivity settings = Runs.next(ManageNotificationsActivity.class,
                new Intent(app, ManageNotificationsActivity.class));
        RecyclerView switches = settings.findViewById(R.id.recycler);
        // Three switches are bound, and the second, at index 1, controls daily reminders.
        Runs.idleUntil(() -> switches.getChildCount() == 3);
        assertEquals("Daily Reminders", ((TextView) switches.getChildAt(1).findViewById(R.id.text_label)).getText().toString());
        ((android.widget.Switch) switches.getChildAt(1).findViewById(R.id.switch_setting)).toggle();
        // Toggling updates the preference asynchronously, so the test waits for it before checking
        // reminders.
        Runs.idleUntil(() -> !app.preferences().areDailyRemindersEnabled());

        // Every morning reminder from wednesday through sunday must be gone, not only the one seen
        // at first.
        for (String day : new String[]{"wednesday", "thursday", "friday", "saturday", "sunday"}) {
            assertTrue(store.pendingReminders(user.id, day + "_morning").isEmpty());
        }
    }

    @Test
    public void syncNowUpdatesTheLastSyncTime() {
        User user = signedIn();
        // Taken before the click so the new sync time can be compared against it.
        Date before = store.userSync(user.id).lastSyncedAt;
        SettingsActivity settings = Runs.next(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        TextView lastSynced = settings.findViewById(R.id.text_last_synced);
        // Waits for the screen to show the first value before clicking, so the later text check
        // sees a real change.
        Runs.idleUntil(() -> lastSynced.getText().length() > 0);

        settings.findViewById(R.id.btn_sync_now).performClick();
        // The click's sync must move lastSyncedAt forward, and then the label must show the new
        // time in the string resource's pattern.
        Runs.idleUntil(() -> store.userSync(user.id).lastSyncedAt.after(before));
        Runs.idleUntil(() -> lastSynced.getText().toString().equals(settings.getString(R.string.settings_last_synced,
                new org.joda.time.DateTime(store.userSync(user.id).lastSyncedAt).toString("MMM d, yyyy h:mm a"))));
    }

    @Test
    public void aFiredReminderIsInTheInboxUntilArchived() {
        User user = Runs.guestDashboardUser();
        // A trigger time one minute in the past makes the reminder count as fired, so the inbox
        // lists it.
        store.addReminder(new Reminder(UUID.randomUUID().toString(), user.id, "Start Simple with MyPlate",
                "Remember to complete your food group goals today!", "wednesday_morning",
                new Date(System.currentTimeMillis() - 60_000)));

        NotificationsActivity inbox = Runs.next(NotificationsActivity.class, new Intent(app, NotificationsActivity.class));
        RecyclerView reminders = inbox.findViewById(R.id.recycler);
        Runs.idleUntil(() -> reminders.getChildCount() == 1);
        assertEquals("Remember to complete your food group goals today!",
                ((TextView) reminders.getChildAt(0).findViewById(R.id.text_message)).getText().toString());

        // Tapping delete must empty both the list and the store's reminders for the user.
        reminders.getChildAt(0).findViewById(R.id.view_delete).performClick();
        Runs.idleUntil(() -> reminders.getChildCount() == 0);
        assertTrue(store.reminders(user.id).isEmpty());
    }
}
