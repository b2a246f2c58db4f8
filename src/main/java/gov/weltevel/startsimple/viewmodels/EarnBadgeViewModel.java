/*
 * Drives a badge-earned screen from one badge, which the constructor looks up by id and holds in a
 * BehaviorSubject. The share link, the progress and share visibility flags and the dismiss result
 * are all derived from that badge. Input methods push into PublishSubjects, and output methods
 * hand the subjects back to the view. Viewing progress may queue a pending challenge in the
 * repository before dismissing, completing a share reports it to the repository, and any badge the
 * repository reports as earned is forwarded so another earn-badge screen can be started.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.viewmodels.data.PendingChallenge;

import io.branch.indexing.BranchUniversalObject;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.UUID;

import timber.log.Timber;

public interface EarnBadgeViewModel {

    interface Input {
        void share();

        void viewProgress();

        void completeShare();
    }

    interface Output {
        Observable<Badge> badge();

        Observable<BranchUniversalObject> deepLink();

        Observable<Badge> dismiss();

        Observable<Boolean> showProgress();

        Observable<Boolean> showShare();

        Observable<Badge> startEarnBadgeActivity();
    }

    final class ViewModel extends SSViewModel implements Input, Output {
        /**
         * Replays the latest badge to each new subscriber, so chains wired after the badge is
         * pushed (viewProgress and showShare) still receive it.
         */
        private final BehaviorSubject<Badge> badgeSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> shareSubject = PublishSubject.create();
        private final PublishSubject<BranchUniversalObject> deepLinkSubject = PublishSubject.create();
        private final PublishSubject<Boolean> viewProgressSubject = PublishSubject.create();
        private final PublishSubject<Badge> dismissSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> showProgressSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> completeShareSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> showShareSubject = BehaviorSubject.create();
        private final PublishSubject<Badge> startEarnBadgeActivitySubject = PublishSubject.create();

        /**
         * Both fields point at this instance, so the view reaches inputs and outputs through
         * separately typed handles.
         */
        public final Input input = this;
        public final Output output = this;

        public ViewModel(final SSApplication application, final String badgeId) {
            super(application);

            // Each share tap pairs with the current badge and yields a new link object. The random
            // UUID suffix makes the canonical identifier differ per tap: a badge with id "veg1"
            // gives "badge/veg1/" followed by a fresh UUID every time.
            shareSubject
                    .withLatestFrom(badgeSubject, (b, badge) -> {
                        return new BranchUniversalObject()
                                .setCanonicalIdentifier("badge/" + badge.realmGet$id() + "/" + UUID.randomUUID().toString())
                                .setTitle("Start Simple with MyPlate")
                                .setContentDescription("I earned the " + badge.realmGet$title() + " on the Start Simple with MyPlate app! Check it out here:")
                                .setContentImageUrl(badge.realmGet$imageUrl())
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
                    })
                    .subscribe(deepLinkSubject);

            // Progress is hidden when the badge's challenge is a quiz, and for the "super_sharer"
            // badge. A badge with no challenge, or with a non-quiz challenge, shows progress
            // unless it is "super_sharer". This chain is subscribed before the badge is pushed, so
            // it computes from that first value directly.
            badgeSubject
                    .map(badge -> {
                        final Challenge challenge = store().challengeFromBadge(badge.realmGet$id());
                        if (challenge != null) {
                            if (challenge.realmGet$challengeType().equals("quiz")) {
                                return false;
                            }
                        }
                        return !badge.realmGet$id().equals("super_sharer");
                    })
                    .subscribe(showProgressSubject);

            // store().badge must return a badge for this id, since RxJava 2 subjects reject null
            // values with a NullPointerException.
            badgeSubject.onNext(store().badge(badgeId));

            // The badge was pushed before this subscription and is replayed, so withLatestFrom
            // already holds it when the first tap comes in.
            viewProgressSubject
                    .withLatestFrom(badgeSubject, (b, badge) -> {
                        // For challenge badges the linked challenge must exist, because its id is
                        // read without a null check. The pending challenge is queued with false
                        // before the badge reaches dismiss.
                        if (badge.realmGet$isChallenge()) {
                            final Challenge challenge = store().challengeFromBadge(badge.realmGet$id());
                            final PendingChallenge pendingChallenge = new PendingChallenge(challenge.realmGet$id(), false);
                            Timber.d("adding pending challenge -> %s", pendingChallenge.challengeId);
                            application.repository().input.pendingChallenge(pendingChallenge);
                        }

                        return badge;
                    })
                    .subscribe(dismissSubject);

            // Each completed share is reported to the repository, and the boolean payload is
            // ignored.
            addDisposable(completeShareSubject.subscribe(b -> application.repository().shareSomething()));

            // Sharing is offered for every badge except "super_sharer". Because this chain is
            // subscribed after the badge was pushed, it gets that badge through the
            // BehaviorSubject replay.
            badgeSubject
                    .map(badge -> {
                        return !badge.realmGet$id().equals("super_sharer");
                    })
                    .subscribe(showShareSubject);

            // Relays every badge the repository reports as earned, whether or not it is the badge
            // shown here.
            addDisposable(application.repository().output.didEarnBadge().subscribe(badge -> {
                startEarnBadgeActivitySubject.onNext(badge);
            }));
        }

        @Override
        public Observable<Badge> badge() {
            return badgeSubject;
        }

        @Override
        public void share() {
            shareSubject.onNext(true);
        }

        @Override
        public Observable<BranchUniversalObject> deepLink() {
            return deepLinkSubject;
        }

        @Override
        public void viewProgress() {
            viewProgressSubject.onNext(true);
        }

        @Override
        public Observable<Badge> dismiss() {
            return dismissSubject;
        }

        @Override
        public Observable<Boolean> showProgress() {
            return showProgressSubject;
        }

        @Override
        public void completeShare() {
            completeShareSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> showShare() {
            return showShareSubject;
        }

        @Override
        public Observable<Badge> startEarnBadgeActivity() {
            return startEarnBadgeActivitySubject;
        }
    }
}
