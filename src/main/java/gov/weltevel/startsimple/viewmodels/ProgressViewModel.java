/*
 * Builds the reactive state for a progress screen: a streak number, a badge count, a loading flag
 * and a list of badge groups that includes one extra group for challenge badges. Each output is a
 * subject fed by a combineLatest over the onResume signal, the current user and store queries.
 * Nothing reaches streak, badgeCount or dataSource until onResume has been called at least once
 * and a loaded, valid user has been emitted. The dataSource result, together with the sync
 * manager's state, also decides showLoading. Badge clicks from the adapter pass straight through
 * to startBadgeActivity.
 */
package gov.weltevel.startsimple.viewmodels;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.BadgeGroup;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.ProgressAdapter;
import gov.weltevel.startsimple.ui.adapters.data.BadgeData;
import gov.weltevel.startsimple.ui.adapters.data.BadgeGroupData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public interface ProgressViewModel {
    interface Input {
        void onResume();

        void clickMyPlate();
    }

    interface Output {
        Observable<Integer> streak();

        Observable<Integer> badgeCount();

        Observable<List<BadgeGroupData>> dataSource();

        Observable<Boolean> showLoading();

        Observable<Badge> startBadgeActivity();
    }

    /**
     * Serves as its own Input and Output, exposed through the input and output fields, and as the
     * ProgressAdapter delegate that receives badge clicks.
     */
    final class ViewModel extends SSViewModel implements Input, Output, ProgressAdapter.Delegate {
        public final Input input = this;
        public final Output output = this;

        /**
         * A PublishSubject replays nothing, so each onResume call is a fresh trigger that makes
         * every combineLatest below run its combiner again with the latest user and results.
         */
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final BehaviorSubject<Integer> streakSubject = BehaviorSubject.create();
        private final BehaviorSubject<Integer> badgeCountSubject = BehaviorSubject.create();
        private final BehaviorSubject<List<BadgeGroupData>> dataSourceSubject = BehaviorSubject.create();
        private final PublishSubject<Badge> startBadgeActivitySubject = PublishSubject.create();
        /**
         * Starts as true so the view shows loading until both the sync state and the first
         * dataSource list have emitted.
         */
        private final BehaviorSubject<Boolean> showLoadingSubject = BehaviorSubject.createDefault(true);

        public ViewModel(final @NonNull SSApplication application) {
            super(application);

            // Drops emissions with a null id, maps each id to that user's record once it has
            // loaded, and drops records that are no longer valid. flatMap merges the streams for
            // every id seen.
            final Observable<User> userObservable = application().repository().output
                    .userId()
                    .filter(uid -> uid.userId != null)
                    .flatMap(uid -> store().user(uid.userId).filter(model -> model.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // Recomputed on every resume and every user emission, using the store's activeDays
            // count for that user.
            Observable.combineLatest(
                    onResumeSubject,
                    userObservable,
                    (__, user) -> store().activeDays(user.realmGet$id())
            )
                    .subscribe(streakSubject);

            // The badge count is the size of the list store().earnings returns for the user, not a
            // count of distinct badge groups.
            Observable.combineLatest(
                    onResumeSubject,
                    userObservable,
                    (__, user) -> store().earnings(user.realmGet$id()).size()
            )
                    .subscribe(badgeCountSubject);

            // The isLoaded filter skips the empty first result of each async query, so the
            // combiner below only sees complete result sets.
            final Observable<RealmResults<BadgeGroup>> badgeGroupObservable
                    = store().badgeGroupsAsync().filter(RealmResults::isLoaded).toObservable();

            final Observable<RealmResults<Badge>> badgeObservable
                    = store().badgesAsync().filter(RealmResults::isLoaded).toObservable();

            // Loading stays on while sync is running or the list holds fewer than six groups.
            // Example: 4 groups and no sync gives true; 7 groups and no sync gives false.
            Observable.combineLatest(
                    application.syncManager().isSyncing(),
                    dataSourceSubject,
                    (sync, data) -> (data.size() < 6) || sync
            ).subscribe(showLoadingSubject);

            // Rebuilds the whole group list whenever the resume signal, the user, the badge groups
            // or the badges emit. Every store lookup inside runs synchronously within the
            // combiner.
            Observable.combineLatest(
                    onResumeSubject,
                    userObservable,
                    badgeGroupObservable,
                    badgeObservable,
                    (__, user, badgeGroups, badges) -> {
                        Timber.d("all badge groups: %s", badgeGroups.size());

                        // Populate Challenge Badges Group
                        final List<Badge> earnedChallengeBadges = new ArrayList<>();

                        // Only challenge badges are considered here. A badge with linked
                        // challenges is kept only if the user is enrolled in one of them that is
                        // active and at least one of them is in the store's current challenges. A
                        // badge with no linked challenges is kept only if the user has earned it.
                        for (Badge badge : badges) {
                            if (badge.realmGet$isChallenge()) {
                                // Check if possess badge
                                boolean hasBadge = store().hasEarned(user.realmGet$id(), badge);

                                // fetch challenges inherited from badge
                                List<Challenge> challenges = store().challengesFromBadge(badge.realmGet$id());

                                if (challenges.size() > 0) {
                                    // search for an active enrolled challenge inherited from the badge.
                                    boolean hasEnrolled = false;

                                    // Stops at the first challenge that is both enrolled and
                                    // active, because a single match is enough.
                                    for (Challenge challenge : challenges) {
                                        if (store().isEnrolled(user.realmGet$id(), challenge.realmGet$id()) && challenge.isActive()) {
                                            hasEnrolled = true;
                                            break;
                                        }
                                    }

                                    // filter out all active challenges to find out if the badge belongs
                                    List<Challenge> currentChallenges = new ArrayList<>();
                                    // Collects the current challenges whose id matches one of the
                                    // badge's challenges. The inner break keeps each current
                                    // challenge from being added more than once.
                                    for (Challenge challenge : store().currentChallenges()) {
                                        for (Challenge badgeChallenge : challenges) {
                                            if (badgeChallenge.realmGet$id().equals(challenge.realmGet$id())) {
                                                currentChallenges.add(challenge);
                                                break;
                                            }
                                        }
                                    }

                                    // Both tests must pass. Example: enrolled in an active
                                    // challenge for the badge, but none of its challenges is
                                    // current, so the badge is left out.
                                    if (hasEnrolled && currentChallenges.size() > 0) {
                                        earnedChallengeBadges.add(badge);
                                    }
                                } else if (hasBadge) {
                                    earnedChallengeBadges.add(badge);
                                }
                            }
                        }

                        final List<BadgeGroupData> groupDataSource = new ArrayList<>();
                        // Builds one entry for each stored group. Its count is the number of the
                        // group's badges with at least one earning. Example: three badges with 0,
                        // 2 and 1 earnings give a count of 2.
                        for (BadgeGroup badgeGroup : badgeGroups) {
                            // Populate count of earned badges
                            int count = 0;

                            for (Badge badge : badgeGroup.realmGet$badges()) {
                                final List<Earning> earnings = store().earnings(user.realmGet$id(), badge);
                                if (earnings.size() > 0) {
                                    count += 1;
                                }
                            }

                            // Populate BadgeGroupData model
                            final List<Badge> groupIdBadges = store().badgeGroupBadges(badgeGroup.realmGet$id());
                            final List<BadgeData> badgeDataArray = new ArrayList<>();
                            // The displayed badges come from the badgeGroupBadges query, while the
                            // count above walks the group's own badges list. Each BadgeData
                            // carries the earned flag and the number of earnings.
                            for (Badge badge : groupIdBadges) {
                                badgeDataArray.add(new BadgeData(badge, store().hasEarned(user.realmGet$id(), badge), store().earnings(user.realmGet$id(), badge).size()));
                            }

                            // The last argument is false for ordinary groups; the challenge group
                            // built below passes true.
                            groupDataSource.add(new BadgeGroupData(badgeGroup.realmGet$title(), badgeDataArray, count, false));
                        }

                        // Populate Challenge Badges group data source
                        List<BadgeData> earnedBadgeDataArray = new ArrayList<>();
                        int challengeBadgeEarningCount = 0;
                        // Counts the kept challenge badges that have at least one earning; this
                        // becomes the challenge group's count.
                        for (Badge badge : earnedChallengeBadges) {
                            List<Earning> earnings = store().earnings(user.realmGet$id(), badge);

                            if (earnings.size() > 0) {
                                challengeBadgeEarningCount += 1;
                            }
                        }

                        // Orders the badges by the start time of the challenge that
                        // challengeFromBadge returns, earliest first. A missing challenge or start
                        // time on either side returns 0.
                        Collections.sort(earnedChallengeBadges, (badge1, badge2) -> {
                            Challenge challenge1 = store().challengeFromBadge(badge1.realmGet$id());
                            Challenge challenge2 = store().challengeFromBadge(badge2.realmGet$id());
                            if (challenge1 != null && challenge1.startsAt() != null && challenge2 != null && challenge2.startsAt() != null) {
                                if (challenge1.startsAt().isBefore(challenge2.startsAt())) {
                                    return (-1);
                                } else {
                                    return (+1);
                                }
                            } else {
                                return (0);
                            }
                        });

                        // Built after sorting, so the BadgeData list follows the challenge start
                        // order.
                        for (Badge badge : earnedChallengeBadges) {
                            // search for earnings
                            List<Earning> earnings = store().earnings(user.realmGet$id(), badge);
                            BadgeData badgeData = new BadgeData(badge, store().hasEarned(user.realmGet$id(), badge), earnings.size());
                            earnedBadgeDataArray.add(badgeData);
                        }

                        final BadgeGroupData badgeGroupData = new BadgeGroupData(
                                "Challenge Badges", earnedBadgeDataArray, challengeBadgeEarningCount, true
                        );

                        final List<BadgeGroupData> dataSource = new ArrayList<>();

                        // With no groups and no kept challenge badges, the list stays empty.
                        // Otherwise the challenge group goes in at index min(3, size). Example:
                        // five groups put it fourth, two groups put it last, and zero groups leave
                        // it as the only entry.
                        if (groupDataSource.size() > 0 || earnedChallengeBadges.size() > 0) {
                            dataSource.addAll(groupDataSource);
                            dataSource.add(Math.min(3, dataSource.size()), badgeGroupData);
                        }

                        return dataSource;
                    }
            )
                    .subscribe(dataSourceSubject);
        }

        @Override
        public void onResume() {
            Timber.d("PROGRESS ON RESUME CALLED");
            // Any value works; the emission itself is what makes the combiners run again.
            onResumeSubject.onNext(true);
        }

        @Override
        public Observable<Integer> streak() {
            return streakSubject;
        }

        @Override
        public Observable<Integer> badgeCount() {
            return badgeCountSubject;
        }

        @Override
        public void clickMyPlate() {
            // Handled by the repository's input; this view model only forwards the call.
            application().repository().input.clickMyPlate();
        }

        @Override
        public Observable<List<BadgeGroupData>> dataSource() {
            return dataSourceSubject;
        }

        @Override
        public void clickBadge(@NonNull Badge badge) {
            // Called by the ProgressAdapter delegate. Because the subject is a PublishSubject, a
            // click that arrives before anything subscribes is lost.
            startBadgeActivitySubject.onNext(badge);
        }

        @Override
        public Observable<Badge> startBadgeActivity() {
            return startBadgeActivitySubject;
        }

        @Override
        public Observable<Boolean> showLoading() {
            return showLoadingSubject;
        }
    }
}
