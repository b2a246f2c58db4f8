/*
 * Backs an end-of-challenge screen that loads one challenge by id and derives its badge from the
 * store. It turns OK and view-results taps into close and viewResults events carrying that
 * challenge. Both taps are gated on a loaded, valid current user and on the challenge having been
 * pushed, and viewing results also queues the challenge as pending in the repository.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.data.PendingChallenge;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

public interface EndChallengeViewModel {

    interface Input {
        void clickViewResults();

        void clickOk();
    }

    interface Output {
        Observable<Challenge> challenge();

        Observable<Challenge> close();

        Observable<Challenge> viewResults();

        Observable<Badge> badge();
    }

    final class ViewModel extends SSViewModel implements Input, Output {
        private final BehaviorSubject<Challenge> challengeSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> clickOkSubject = PublishSubject.create();
        private final PublishSubject<Boolean> clickViewResultsSubject = PublishSubject.create();
        private final PublishSubject<Challenge> closeSubject = PublishSubject.create();
        private final PublishSubject<Challenge> viewResultsSubject = PublishSubject.create();
        private final BehaviorSubject<Badge> badgeSubject = BehaviorSubject.create();

        public final Input input = this;
        public final Output output = this;

        public ViewModel(final SSApplication application, final String challengeId) {
            super(application);

            // Emits the current user only after the repository has a non-null id and the stored
            // user is loaded and still valid; an id without a usable user produces nothing.
            final Observable<User> userObservable = application().repository().output.userId()
                    .filter(p -> p.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(user -> user.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // The user value is unused here. withLatestFrom acts only as a gate, so taps made
            // before both a user and a challenge have emitted are dropped rather than queued.
            clickViewResultsSubject
                    .withLatestFrom(userObservable, challengeSubject, (b, user, challenge) -> {
                        // Queues the constructor's challenge id, not the emitted challenge's id,
                        // with false, and does so before the challenge reaches viewResults.
                        application.repository().input.pendingChallenge(new PendingChallenge(challengeId, false));
                        return challenge;
                    })
                    .subscribe(viewResultsSubject);

            clickOkSubject
                    .withLatestFrom(userObservable, challengeSubject, (b, user, challenge) -> challenge)
                    .subscribe(closeSubject);

            // Wired before the challenge is pushed, so the badge follows from the very first
            // challenge.
            challengeSubject
                    .map(challenge -> store().badge(challenge.realmGet$badgeId()))
                    .subscribe(badgeSubject);

            // An unknown id leaves challengeSubject empty, so badge never emits and both taps are
            // ignored.
            final Challenge challenge = store().challenge(challengeId);
            if (challenge != null) {
                challengeSubject.onNext(challenge);
            }
        }

        @Override
        public Observable<Challenge> challenge() {
            return challengeSubject;
        }

        @Override
        public void clickOk() {
            clickOkSubject.onNext(true);
        }

        @Override
        public void clickViewResults() {
            clickViewResultsSubject.onNext(true);
        }

        @Override
        public Observable<Challenge> viewResults() {
            return viewResultsSubject;
        }

        @Override
        public Observable<Challenge> close() {
            return closeSubject;
        }

        @Override
        public Observable<Badge> badge() {
            return badgeSubject;
        }
    }
}
