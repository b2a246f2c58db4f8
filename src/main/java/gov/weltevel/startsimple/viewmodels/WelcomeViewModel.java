/*
 * Creates a guest account when the user continues without signing in. The tap is logged, and a
 * user with a random UUID id is added to the store and made the repository's current user.
 * Challenge notifications are then scheduled, the registration-prompt time is set to now and a
 * sync is started. Only after these steps is the new user emitted to the view.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.User;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.UUID;

import org.joda.time.DateTime;

public interface WelcomeViewModel {
    interface Input {
        void continueAsGuest();
    }

    interface Output {
        Observable<User> user();
    }

    final class ViewModel extends SSViewModel implements Input, Output {
        private final PublishSubject<Boolean> continueAsGuestSubject = PublishSubject.create();
        private final PublishSubject<User> userSubject = PublishSubject.create();

        public final Input input = this;
        public final Output output = this;

        @Override
        public void continueAsGuest() {
            application().tracking().log("click_welcome_continue");
            continueAsGuestSubject.onNext(true);
        }

        @Override
        public Observable<User> user() {
            return userSubject;
        }

        public ViewModel(final SSApplication application) {
            super(application);

            continueAsGuestSubject
                    .map(b -> {
                        final User user = new User();
                        // The id is set before addUser, and the same id is then handed to the
                        // repository as the current user.
                        user.realmSet$id(UUID.randomUUID().toString());
                        store().addUser(user);
                        application().repository().input.userId(user.realmGet$id());

                        application().notifications().scheduleChallengeNotifications();
                        application().preferences().registrationPromptedAt(new DateTime());
                        // The sync gets its own fresh UUID, separate from the user's id.
                        application().syncManager().sync(UUID.randomUUID().toString(), true);

                        return user;
                    })
                    .subscribe(userSubject);
        }
    }
}
