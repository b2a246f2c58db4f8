/*
 * Backs the settings drawer: it builds a fixed six-item menu, turns menu clicks into one-shot
 * events the view uses to open screens or prompts, and exposes the current user's sign-in state
 * and last sync time. Clicks arrive through the DrawerAdapter delegate and are routed by each
 * item's index, so the indexes given when the menu is built must match the cases in clickMenu.
 * syncNow feeds a subject whose subscription, registered for disposal, starts a sync with a fresh
 * id each time it fires.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.DrawerAdapter;
import gov.weltevel.startsimple.ui.adapters.data.MenuData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

import timber.log.Timber;

public interface SettingsViewModel {

    interface Input {
        void syncNow();
    }

    interface Output {
        Observable<Boolean> startPrivacyActivity();
        Observable<Boolean> startTermsActivity();
        Observable<List<MenuData>> menu();
        Observable<Boolean> rate();
        Observable<Boolean> manageNotifications();
        Observable<Boolean> isSignedIn();
        Observable<DateTime> lastSyncedAt();
        Observable<Boolean> startOnboardActivity();
        Observable<Boolean> startHelpActivity();
    }

    final class ViewModel extends SSViewModel implements Input, Output, DrawerAdapter.Delegate {

        /**
         * A behaviour subject, so the menu, which is set once in the constructor, still reaches a
         * view that subscribes later.
         */
        private final BehaviorSubject<List<MenuData>> menuSubject = BehaviorSubject.create();
        /**
         * Click events use publish subjects, which do not replay, so a click reaches only the
         * views subscribed at that moment.
         */
        private final PublishSubject<Boolean> startTermsActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> startPrivacyActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> rateSubject = PublishSubject.create();
        private final PublishSubject<Boolean> manageNotificationsSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> isSignedInSubject = BehaviorSubject.create();
        private final BehaviorSubject<DateTime> lastSyncedAtSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> syncNowSubject = PublishSubject.create();
        private final PublishSubject<Boolean> startOnboardActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> startHelpActivitySubject = PublishSubject.create();

        public ViewModel(final SSApplication application) {
            super(application);

            List<MenuData> menuData = new ArrayList<>();
            // The first argument is the index that clickMenu switches on, and items appear in the
            // list in this order.
            menuData.add(new MenuData(0, R.drawable.ic_manage_notifications, "Manage Notifications", false, false, false, false));
            menuData.add(new MenuData(1, R.drawable.ic_rate, "Rate Us on the Google Play Store", false, false, false, false));
            menuData.add(new MenuData(2, R.drawable.ic_terms, "Terms & Conditions", false, false, false, false));
            menuData.add(new MenuData(3, R.drawable.ic_privacy, "Privacy Policy", false, false, false, false));
            menuData.add(new MenuData(4, R.drawable.ic_myplate, "About", false, false, false, false));
            menuData.add(new MenuData(5, R.drawable.ic_help, "Help", false, false, false, false));
            menuSubject.onNext(menuData);

            // Resolves the signed-in user by skipping null ids, waiting for the record to load and
            // dropping records that are no longer valid.
            Observable<User> currentUser = application()
                .repository()
                .output
                .userId()
                .filter(id -> id.userId != null)
                .flatMap(id -> store().user(id.userId).filter(user -> user.isLoaded()).toObservable())
                .filter(ManageableObject::isValid);

            // Signed in means the user record has a non-null sub value.
            currentUser.map(user -> user.realmGet$sub() != null).subscribe(isSignedInSubject);

            // Recomputed each time currentUser emits, so the shown time follows whatever the user
            // record holds.
            currentUser
            .map(user -> new DateTime(user.realmGet$lastSyncedAt()))
            .subscribe(lastSyncedAtSubject);

            // Registered through addDisposable, so onDestroy clears this subscription and later
            // syncNow calls start no sync.
            this.addDisposable(
                syncNowSubject.subscribe(aBoolean -> {
                    Timber.d("sync from settings");
                    // A new random UUID string is passed on every request, so repeated taps never
                    // share an id.
                    application.syncManager().sync(
                        UUID.randomUUID().toString(),
                        true
                    );
                })
            );
        }

        @Override
        public Observable<List<MenuData>> menu() {
            return this.menuSubject;
        }

        @Override
        public void clickLater(MenuData menuData) {

        }

        @Override
        public void clickMenu(MenuData menuData) {
            // Indexes outside 0 to 5 match no case and fire no event.
            switch(menuData.index) {
                case 0:
                    manageNotificationsSubject.onNext(true);
                    break;
                case 1:
                    rateSubject.onNext(true);
                    break;
                case 2:
                    startTermsActivitySubject.onNext(true);
                    break;
                case 3:
                    startPrivacyActivitySubject.onNext(true);
                    break;
                case 4:
                    // About and Help are the only items that log a tracking event before they
                    // fire.
                    this.application().tracking().log("click_menu_about");
                    // The About item fires the onboarding activity event.
                    startOnboardActivitySubject.onNext(true);
                    break;
                case 5:
                    this.application().tracking().log("click_menu_help");
                    startHelpActivitySubject.onNext(true);
                    break;
            }
        }

        @Override
        public Observable<Boolean> startPrivacyActivity() {
            return startPrivacyActivitySubject;
        }

        @Override
        public Observable<Boolean> startTermsActivity() {
            return startTermsActivitySubject;
        }

        @Override
        public Observable<Boolean> rate() {
            return rateSubject;
        }

        @Override
        public Observable<Boolean> manageNotifications() {
            return manageNotificationsSubject;
        }

        @Override
        public Observable<Boolean> isSignedIn() {
            return isSignedInSubject;
        }

        @Override
        public Observable<DateTime> lastSyncedAt() {
            return lastSyncedAtSubject;
        }

        @Override
        public void syncNow() {
            syncNowSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> startOnboardActivity() {
            return startOnboardActivitySubject;
        }

        @Override
        public Observable<Boolean> startHelpActivity() {
            return startHelpActivitySubject;
        }

        /**
         * Both fields point to this same instance, typed as each interface.
         */
        public final Input input = this;
        public final Output output = this;

    }
}
