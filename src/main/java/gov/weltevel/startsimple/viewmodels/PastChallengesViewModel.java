/*
 * Builds the list of past challenges shown to the current user, marking each challenge with
 * whether the user is enrolled, whether they completed it, and which badge it carries. A user
 * stream resolves the signed-in user from the repository's user id. Each resume then rebuilds the
 * list from the store and publishes it, along with a flag that says whether the list is empty.
 * Challenge clicks, from either the list or a popup, are paired with the latest user and sent to
 * one of two outputs depending on enrollment.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;
import android.util.Pair;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.PastChallengesAdapter;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public interface PastChallengesViewModel {
    interface Input {
        void onResume();
    }

    interface Output {
        Observable<List<ChallengeData>> data();
        Observable<Boolean> hasChallenges();
        Observable<Challenge> startChallengeDetailActivity();
        Observable<Challenge> showNoParticipation();
    }

    /**
     * One object serves as both input and output for the screen and as the adapter's delegate, so
     * row clicks arrive here directly.
     */
    final class ViewModel extends SSViewModel implements Input, Output, PastChallengesAdapter.Delegate {
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final BehaviorSubject<List<ChallengeData>> dataSubject = BehaviorSubject.create();
        private final BehaviorSubject<Boolean> hasChallengesSubject = BehaviorSubject.create();
        private final PublishSubject<Challenge> clickChallengeSubject = PublishSubject.create();
        private final PublishSubject<Challenge> startChallengeDetailActivitySubject = PublishSubject.create();
        private final PublishSubject<Challenge> showNoParticipationSubject = PublishSubject.create();

        /**
         * Both fields point to this instance; they only narrow which methods a caller sees.
         */
        public final Input input = this;
        public final Output output = this;

        public ViewModel(final SSApplication application) {
            super(application);

            // Emissions with a null id are skipped, and only users that are loaded and still valid
            // in Realm pass through, so the lambdas below can read user ids without further
            // checks.
            final Observable<User> user$ = application().repository().output.userId()
                    .filter(userId -> userId.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(user -> user.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // combineLatest waits until both a resume and a valid user have arrived, then rebuilds
            // on every later resume or user change; the resume value itself is ignored.
            Observable.combineLatest(onResumeSubject, user$, (current, user) -> {
                final List<Challenge> challenges = store().pastChallenges();
                final List<ChallengeData> list = new ArrayList<>();

                for (final Challenge challenge : challenges) {
                    // Each challenge costs three store lookups (enrollment, completion, badge), so
                    // ten past challenges mean thirty queries per rebuild.
                    final boolean enrolled = store().isEnrolled(user.realmGet$id(), challenge.realmGet$id());
                    final boolean completed = store().hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id());
                    Timber.d("CHALLENGE BADGE ID: %s", challenge.realmGet$badgeId());
                    final Badge badge = store().badge(challenge.realmGet$badgeId());
                    final ChallengeData challengeData = new ChallengeData(challenge, enrolled, completed, badge);
                    list.add(challengeData);
                }

                return list;
            }).subscribe(dataSubject);

            // An empty list maps to false; because both subjects are BehaviorSubjects, a view that
            // subscribes late still receives the last list and flag.
            dataSubject.map(data -> data.size() > 0).subscribe(hasChallengesSubject);

            // withLatestFrom drops clicks that arrive before the user stream has emitted once;
            // this subscription is registered for disposal, unlike the two chains above.
            addDisposable(clickChallengeSubject.withLatestFrom(user$, Pair::new).subscribe(pair -> {
                final Challenge challenge = pair.first;
                final User user = pair.second;
                // Enrollment is read from the store at click time instead of from the row's
                // ChallengeData, so it reflects the store as it is when the click happens.
                if (store().isEnrolled(user.realmGet$id(), challenge.realmGet$id())) {
                    startChallengeDetailActivitySubject.onNext(challenge);
                } else {
                    showNoParticipationSubject.onNext(challenge);
                }
            }));
        }

        /* Inputs */
        @Override public void onResume() { onResumeSubject.onNext(true); }

        /* Outputs */
        @Override public Observable<List<ChallengeData>> data() { return dataSubject; }
        @Override public Observable<Boolean> hasChallenges() { return hasChallengesSubject; }
        @Override public Observable<Challenge> startChallengeDetailActivity() { return startChallengeDetailActivitySubject; }
        @Override public Observable<Challenge> showNoParticipation() { return showNoParticipationSubject; }

        /* PastChallengesAdapter.Delegate */
        @Override public void clickChallenge(final Challenge challenge) {
            final Bundle bundle = new Bundle();
            bundle.putString("challenge", challenge.realmGet$id());
            bundle.putString("challenge_title", challenge.realmGet$title());
            application().tracking().log("select_challenge", bundle);
            clickChallengeSubject.onNext(challenge);
        }

        /**
         * Popup clicks go to the same enrollment routing but log no tracking event.
         */
        @Override
        public void clickPopupChallenge(Challenge data) {
            clickChallengeSubject.onNext(data);
        }
    }
}
