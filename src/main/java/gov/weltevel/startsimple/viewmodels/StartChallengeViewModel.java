/*
 * Shows one challenge and turns the screen's two clicks into navigation events that carry that
 * challenge. The challenge is loaded from the store at the end of the constructor, and the badge
 * output is derived from it. A progress click is joined with the latest valid user and the
 * challenge. For a popup challenge it also starts the challenge and schedules notifications, and
 * for every challenge it records a pending challenge. A dashboard click forwards the challenge
 * unchanged. Both clicks are dropped until a valid user and the challenge have each emitted.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.data.PendingChallenge;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public interface StartChallengeViewModel {
    interface Input {
        void clickProgress();
        void clickDashboard();
    }

    interface Output {
        Observable<Challenge> challenge();
        Observable<Challenge> viewProgress();
        Observable<Challenge> viewDashboard();
        Observable<Badge> badge();
    }

    final class ViewModel extends SSViewModel implements Input, Output {
        /**
         * A BehaviorSubject, so the badge mapping, the click pipelines and any later subscriber to
         * challenge() all see the value pushed at the end of the constructor.
         */
        private final BehaviorSubject<Challenge> challengeSubject = BehaviorSubject.create();

        private final PublishSubject<Boolean> clickProgressSubject = PublishSubject.create();
        private final PublishSubject<Boolean> clickDashboardSubject = PublishSubject.create();

        private final PublishSubject<Challenge> viewProgressSubject = PublishSubject.create();
        private final PublishSubject<Challenge> viewDashboardSubject = PublishSubject.create();

        private final BehaviorSubject<Badge> badgeSubject = BehaviorSubject.create();

        @Override
        public Observable<Challenge> challenge() {
            return challengeSubject;
        }

        @Override
        public void clickProgress() {
            clickProgressSubject.onNext(true);
        }

        @Override
        public void clickDashboard() {
            clickDashboardSubject.onNext(true);
        }

        @Override
        public Observable<Challenge> viewProgress() {
            return viewProgressSubject;
        }

        @Override
        public Observable<Challenge> viewDashboard() {
            return viewDashboardSubject;
        }

        @Override
        public Observable<Badge> badge() {
            return badgeSubject;
        }

        public final Input input = this;
        public final Output output = this;

        public ViewModel(final SSApplication application, final String challengeId) {
            super(application);

            // Emits a user only when the repository's id is non-null and the store's user is both
            // loaded and valid. With flatMap, a new user id adds another lookup without ending the
            // earlier ones.
            final Observable<User> userObservable = application().repository().output.userId()
                    .filter(userId -> userId.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(User::isLoaded).toObservable())
                    .filter(User::isValid);

            clickProgressSubject
                    .withLatestFrom(userObservable, challengeSubject, (b, user, challenge) -> {
                        // Only popup challenges are started from here; other challenges go
                        // straight to the pending-challenge step.
                        if (challenge.realmGet$isPopup()) {
                            // The enrollment check runs before startChallenge, so it sees the
                            // state from before this click.
                            if (!store().isEnrolled(user.realmGet$id(), challenge.realmGet$id())) {
                                // only track the join when the user isn't enrolled yet
                                final Bundle bundle = new Bundle();
                                bundle.putString("challenge", challenge.realmGet$id());
                                bundle.putString("challenge_title", challenge.realmGet$title());
                                application().tracking().log("join_challenge", bundle);
                            }

                            store().startChallenge(user, challenge);
                            application.notifications().scheduleChallengeNotifications();
                        }

                        // Runs for every progress click, popup or not, using the constructor's
                        // challengeId rather than the id of the emitted challenge.
                        application.repository().input.pendingChallenge(new PendingChallenge(challengeId, true));
                        return challenge;
                    })
                    .subscribe(viewProgressSubject);

            // The user value is ignored, but a valid user must still have emitted before any
            // dashboard click gets through.
            clickDashboardSubject
                    .withLatestFrom(userObservable, challengeSubject, (b, user, challenge) -> challenge)
                    .subscribe(viewDashboardSubject);

            // The badge is looked up again each time challengeSubject emits, using the challenge's
            // badge id.
            challengeSubject
                    .map(challenge -> store().badge(challenge.realmGet$badgeId()))
                    .subscribe(badgeSubject);

            // Pushed only after all pipelines are subscribed, so each of them receives the
            // challenge.
            challengeSubject.onNext(store().challenge(challengeId));
        }
    }
}
