/*
 * Signs a user in from a token: it exchanges the token for API credentials, saves them, fetches
 * the user profile, and stores it as the current user. It then schedules notifications and runs a
 * first sync, and the screen learns the outcome through synced or authError. Each stage is a
 * subject chain that triggers the next one, and sync results are matched by a tag that is random
 * for each instance. A sync failure clears the saved credentials and user id before reporting an
 * error.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.AuthStateManager;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.services.requests.AuthRequest;
import gov.weltevel.startsimple.services.responses.AuthResponse;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.UUID;

import net.openid.appauth.AuthState;

import org.joda.time.DateTime;

import timber.log.Timber;

public interface LoginViewModel {

    interface Input {
        void accessToken(String token);
    }

    interface Output {
        Observable<Boolean> synced();
        Observable<String> authError();
    }

    final class ViewModel extends SSViewModel implements Input, Output {

        private final PublishSubject<String> accessTokenSubject = PublishSubject.create();
        private final PublishSubject<Boolean> fetchUserSubject = PublishSubject.create();
        private final PublishSubject<Boolean> syncedSubject = PublishSubject.create();
        private final PublishSubject<String> authErrorSubject = PublishSubject.create();

        public final Input input = this;
        public final Output output = this;

        /**
         * When authentication fails, it resets the saved auth state, reports a message, and
         * returns Single.never(). The failed request then emits nothing, and the access-token
         * chain stays subscribed for another attempt.
         */
        private final ErrorHandlerFunction<AuthResponse> authErrorFunction = new ErrorHandlerFunction<AuthResponse>() {
            @Override
            public SingleSource<AuthResponse> apply(Throwable throwable) {
                Timber.e("auth error");
                AuthStateManager.getInstance(application()).replace(new AuthState());
                authErrorSubject.onNext("There was an issue logging you in, please try again.");
                return Single.never();
            }
        };

        public ViewModel(SSApplication application) {
            super(application);

            // Wraps the currently stored user, or null when there is no id or the user is not
            // loaded. RxJava 2 does not accept null items, so the wrapper carries the no-user
            // case. A present user is kept only if it is still valid.
            Observable<UserWrapper> userObservable = application.repository().output.userId()
                    .map(userId -> {
                        if (userId.userId != null) {
                            User user = store().userSync(userId.userId);
                            if (user != null && user.isLoaded()) {
                                return new UserWrapper(user);
                            }
                        }
                        return new UserWrapper(null);
                    }).filter(userWrapper -> {
                        if (userWrapper.user != null) return userWrapper.user.isValid();
                        return true;
                    });

            addDisposable(
                accessTokenSubject
                    .flatMapSingle(
                        eAuthToken -> application
                            .authApiClient()
                            .authenticate(new AuthRequest(eAuthToken))
                            .onErrorResumeNext(authErrorFunction)
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(authResponse -> {
                        Timber.d("authenticated with eAuth token");
                        application.preferences().setAccessToken(authResponse.accessToken);
                        application.preferences().setRefreshToken(authResponse.refreshToken);
                        // Converts the lifetime in seconds into an absolute time, so an expiresIn
                        // of 3600 stores a time one hour from now.
                        DateTime expiresAt = DateTime.now().plusSeconds(authResponse.expiresIn);
                        application.preferences().setTokenExpiresAt(expiresAt);
                        // Fetching the user starts only after the tokens are saved, so the user
                        // request can use them.
                        fetchUserSubject.onNext(true);
                    })
            );

            // A random tag for each instance, so only the sync started here can complete or fail
            // this login.
            String syncTag = UUID.randomUUID().toString();
            PublishSubject<Boolean> syncStart = PublishSubject.create();

            addDisposable(
                fetchUserSubject
                    .flatMapSingle(
                        foo -> {
                            Timber.d("about to get user");
                            // API errors are routed through ErrorHandlerFunction instead of ending
                            // the fetch chain.
                            return application.apiClient().getUser().onErrorResumeNext(new ErrorHandlerFunction<>());
                        }
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .withLatestFrom(
                        userObservable,
                        (newUser, oldUserWrapper) -> {
                            Timber.d("fetched user first=%s last=%s", newUser.realmGet$givenName(), newUser.realmGet$familyName());
                            if (oldUserWrapper.user != null) {
                                Timber.d("old user id=%s code=%s score=%s updatedAt=%s",
                                    oldUserWrapper.user.realmGet$id(),
                                    oldUserWrapper.user.realmGet$quizCode(),
                                    oldUserWrapper.user.realmGet$quizScore(),
                                    oldUserWrapper.user.realmGet$updatedAt()
                                );
                                // An existing local user is migrated to the fetched one, and
                                // otherwise the fetched user is added. In both cases the
                                // repository's current id then becomes the fetched user's id.
                                store().migrateUser(oldUserWrapper.user, newUser);
                            } else {
                                store().addUser(newUser);
                            }
                            application.repository().input.userId(newUser.realmGet$id());
                            return newUser;
                        }
                    ).subscribe(user -> {
                        Timber.d("login complete - schedule notifications");
                        syncStart.onNext(true);
                    })
            );

            // Notifications are scheduled for the new user before the first sync starts under this
            // instance's tag.
            addDisposable(
                syncStart
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(start -> {
                        application.notifications().scheduleNotifications();

                        Timber.d("start first sync");
                        application.syncManager().sync(syncTag, false);
                    })
            );

            addDisposable(
                application.syncManager().syncComplete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(tag -> tag.equals(syncTag))
                    .subscribe(tag -> syncedSubject.onNext(true))
            );
            addDisposable(
                application.syncManager().syncError()
                    .filter(tag -> tag.equals(syncTag))
                    .subscribe(error -> {
                        // Clears the user id and all three token preferences. It also reschedules
                        // notifications with no signed-in user and resets the auth state, then
                        // reports the error.
                        Timber.e("could not sync, sign out anyway");
                        application.repository().input.userId(null);
                        application.preferences().setAccessToken(null);
                        application.preferences().setTokenExpiresAt(null);
                        application.preferences().setRefreshToken(null);
                        application.notifications().scheduleNotifications();
                        AuthStateManager.getInstance(application).replace(new AuthState());
                        authErrorSubject.onNext("Sorry, we had trouble syncing your account. Please try again.");
                    })
            );
        }

        @Override
        public void accessToken(String eAuthToken) {
            this.accessTokenSubject.onNext(eAuthToken);
        }

        @Override
        public Observable<Boolean> synced() {
            return this.syncedSubject;
        }

        @Override
        public Observable<String> authError() {
            return this.authErrorSubject;
        }
    }

    /**
     * Carries a user, or null for no user, through streams that cannot hold null values.
     */
    class UserWrapper {
        final User user;
        UserWrapper(User user){
            this.user = user;
        }
    }
}
