/*
 * Sets up process-wide services when the app process starts, and keeps the shared service objects
 * for other code to fetch through its getters. onCreate installs a global RxJava error handler,
 * registers for process lifecycle events, configures the default Realm and starts Branch. It then
 * builds the API clients, preferences, repository, notifications, tracking and sync manager,
 * publishes an Analytics singleton, and finally runs repository cleanup. When the whole app moves
 * to the foreground or background, a sync is started with a new random identifier and a flag that
 * is true on start and false on stop.
 */
package gov.weltevel.startsimple;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gov.weltevel.startsimple.analytics.Analytics;
import gov.weltevel.startsimple.libs.Notifications;
import gov.weltevel.startsimple.libs.Preferences;
import gov.weltevel.startsimple.libs.Repository;
import gov.weltevel.startsimple.libs.SyncManager;
import gov.weltevel.startsimple.libs.Tracking;
import gov.weltevel.startsimple.models.Migration;
import gov.weltevel.startsimple.services.ApiClient;
import gov.weltevel.startsimple.services.AuthApiClient;

import io.branch.referral.Branch;
import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.UUID;

import timber.log.Timber;

public class SSApplication extends MultiDexApplication implements LifecycleObserver {

    private ApiClient apiClient;
    private AuthApiClient authApiClient;
    private Preferences preferences;
    private Repository.Model repository;
    private Notifications notifications;
    private Tracking tracking;
    private SyncManager syncManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup global Rx exception handler
        RxJavaPlugins.setErrorHandler(throwable -> {
            throwable.printStackTrace();
            Timber.e("Uncaught Rx exception captured: %s", throwable.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(throwable);
        });

        // listen for backgrounding the app
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // initialize realm
        Realm.init(this.getApplicationContext());
        // Realm.init has to come before the default configuration is set, and raising the schema
        // version requires Migration to handle the step up from the stored version.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(20)
                .migration(new Migration())
                .allowWritesOnUiThread(true)
                .build();
        Realm.setDefaultConfiguration(config);

        // Branch logging for debugging
        Branch.enableLogging();
        Branch.getAutoInstance(this);

        // Initialize shared preferences
        preferences = new Preferences(this);

        // retrofit api instance
        apiClient = new ApiClient(this, getString(R.string.api_base_url));
        authApiClient = new AuthApiClient(this, getString(R.string.api_base_url));

        // setup repository
        repository = new Repository.Model(this);

        // notifications
        notifications = new Notifications(this);

        // tracking
        tracking = new Tracking(this);

        // sync manager
        syncManager = new SyncManager(this);

        // Create analytics instance
        Analytics analytics = new Analytics.Builder(getApplicationContext())
                .trackApplicationLifecycleEvents()
                .build();

        // Set the initialized instance as a globally accessible instance.
        Analytics.setSingletonInstance(analytics);

        // remove old/outdated models
        repository.store().cleanup();
    }

    /* GETTERS */

    public ApiClient apiClient() {
        return apiClient;
    }

    /**
     * Each getter returns the object built in onCreate, and returns null if it is called before
     * onCreate has run.
     */
    public AuthApiClient authApiClient() {
        return authApiClient;
    }

    public Preferences preferences() {
        return preferences;
    }

    public Repository.Model repository() {
        return repository;
    }

    public Notifications notifications() {
        return notifications;
    }

    public Tracking tracking() {
        return tracking;
    }

    public SyncManager syncManager() {
        return syncManager;
    }

    /**
     * Both lifecycle handlers start a sync with a fresh random UUID string each time, passing
     * false when the app leaves the foreground and true when it returns.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStop() {
        Timber.d("onAppStop");
        syncManager.sync(UUID.randomUUID().toString(), false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStart() {
        Timber.d("onAppStart");
        syncManager.sync(UUID.randomUUID().toString(), true);
    }
}
