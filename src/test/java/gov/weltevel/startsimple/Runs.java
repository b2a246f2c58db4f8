package gov.weltevel.startsimple;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.server.ApiServer;
import gov.weltevel.startsimple.ui.activities.DashboardActivity;
import gov.weltevel.startsimple.ui.activities.MainActivity;
import gov.weltevel.startsimple.ui.activities.WelcomeActivity;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the job tests share: the API stand-in on the port the app is set to, waiting for the app's
 * background work, and following the activities the app starts.
 */
public final class Runs {
    private static ApiServer server;

    private Runs() {
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
            try {
                server = new ApiServer(port);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.start();
        }
        return server;
    }

    /**
     * The browser's part of signing in: the provider's authorization page signs the account in and
     * redirects with a code, which the token endpoint exchanges for the provider's access token.
     */
    public static String providerToken(String account) {
        try {
            String base = "http://127.0.0.1:" + server().port() + "/oauth/";
            HttpURLConnection authorize = (HttpURLConnection) new URL(base + "authorize?redirect_uri=app%3A%2Fdone&login_hint=" + account).openConnection();
            authorize.setInstanceFollowRedirects(false);
            String code = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("code");
            HttpURLConnection token = (HttpURLConnection) new URL(base + "token").openConnection();
            token.setDoOutput(true);
            token.getOutputStream().write(("grant_type=authorization_code&code=" + code).getBytes(StandardCharsets.UTF_8));
            try (InputStream in = token.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("access_token").getAsString();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // lets the clock run a frame on, so layout passes happen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            destroyFinished();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Activities started and not yet taken, oldest first; kept per test (per application). */
    private static final List<Intent> startedIntents = new ArrayList<>();
    private static Object startedBy;

    /**
     * The intent of the earliest activity of the given class the app started and no test took yet,
     * waiting for it.
     */
    public static Intent started(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (startedBy != app) {
            startedIntents.clear();
            startedBy = app;
        }
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // Robolectric hands out the latest first
            List<Intent> latestFirst = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) latestFirst.add(intent);
            Collections.reverse(latestFirst);
            startedIntents.addAll(latestFirst);
            for (Intent intent : startedIntents) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        startedIntents.remove(found[0]);
        return found[0];
    }

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** The next activity of the given class the app started, created and resumed. */
    public static <T extends Activity> T next(Class<T> type) {
        return next(type, started(type));
    }

    /** An activity started the way the app starts it, created and resumed. */
    public static <T extends Activity> T next(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Ends the activities that finished, as the system does. */
    private static void destroyFinished() {
        for (Map.Entry<Activity, ActivityController<?>> entry : new ArrayList<>(controllers.entrySet())) {
            if (entry.getKey().isFinishing() && !entry.getKey().isDestroyed()) {
                entry.getValue().pause().stop().destroy();
            }
        }
    }

    /** Takes an activity that next() started to the background and back, as leaving the app does. */
    public static void pauseAndResume(Activity activity) {
        controllers.get(activity).pause().resume();
    }

    /** A new install, continued as a guest: the dashboard with the content's food groups. */
    public static DashboardActivity guestDashboard() {
        next(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        next(WelcomeActivity.class).findViewById(R.id.btn_continue).performClick();
        DashboardActivity dashboard = Runs.next(DashboardActivity.class);
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        Runs.idleUntil(() -> recycler.getChildCount() == 5);
        return dashboard;
    }

    /** The guest that guestDashboard() made. */
    public static gov.weltevel.startsimple.models.User guestDashboardUser() {
        guestDashboard();
        SSApplication app = (SSApplication) RuntimeEnvironment.getApplication();
        return app.repository().store().userSync(app.preferences().userId());
    }
}
