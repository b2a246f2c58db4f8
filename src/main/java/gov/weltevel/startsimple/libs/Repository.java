/*
 * Holds the app's shared reactive state and turns user actions into saved completions, badge
 * earnings and watch updates. Callers push events through the Input methods, which feed RxJava
 * subjects. The constructor wires those subjects into chains that read and write through one Store
 * and emit results on the Output observables. A goal completion flows from completeGoal or
 * completeWatchGoal into didCompleteGoalSubject, whose handler checks challenges, milestones,
 * streaks and weekly badges and pushes each qualifying badge into a local badgeCompletions
 * subject. That subject earns the badge for the latest loaded user, and the resolved Badge is
 * logged and put on the Wearable data layer for the paired watch. The user id, deep link quiz code
 * and progress visit time persist through application preferences and are replayed to new
 * subscribers.
 */
package gov.weltevel.startsimple.libs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.data.BadgeCompletion;
import gov.weltevel.startsimple.viewmodels.data.CompletionStreak;
import gov.weltevel.startsimple.viewmodels.data.OptionalString;
import gov.weltevel.startsimple.viewmodels.data.PendingChallenge;
import gov.weltevel.startsimple.viewmodels.data.PendingFoodGroup;
import gov.weltevel.startsimple.viewmodels.data.ProgressWrapper;
import gov.weltevel.startsimple.viewmodels.data.UserGoalDate;
import gov.weltevel.startsimple.viewmodels.data.UserId;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

/**
 * Groups the Model, which implements both halves, with the Input interface for pushing events and
 * the Output interface for observing results.
 */
@SuppressWarnings("WeakerAccess")
public interface Repository {

    /**
     * Acts as both Input and Output, owns one Store and a CompositeDisposable, and builds every
     * chain in its constructor. Most handlers run synchronously on the thread that pushes the
     * event, except where a chain switches to the Android main thread with observeOn. close must
     * be called to end the tracked subscriptions and the store.
     */
    final class Model implements Input, Output {

        /**
         * Collects subscriptions registered through addDisposable so that close can end them
         * together.
         */
        final private CompositeDisposable compositeDisposable = new CompositeDisposable();

        /**
         * Persistence gateway shared by every chain here; all lookups, completions and earnings go
         * through it.
         */
        final Store store = new Store();

        /**
         * userIdChangedSubject only carries non-null ids from userId(String) and is mapped into
         * userIdSubject after the id is persisted; userIdSubject replays the current id, including
         * a null one after sign-out, to late subscribers.
         */
        private final PublishSubject<String> userIdChangedSubject = PublishSubject.create();
        private final BehaviorSubject<UserId> userIdSubject = BehaviorSubject.create();

        /**
         * Starts at midnight of the day the Model is created. Goal completions are saved against
         * the latest date held here, not against the current clock.
         */
        private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.createDefault(DateTime.now().withTimeAtStartOfDay());

        private final BehaviorSubject<Boolean> isEditingSubject = BehaviorSubject.create();

        /**
         * Goal ids to complete; the watch variant also triggers a refresh of the goal data sent to
         * the watch after saving.
         */
        private final PublishSubject<String> completeGoalSubject = PublishSubject.create();
        private final PublishSubject<String> completeWatchGoalSubject = PublishSubject.create();

        /**
         * didCompleteGoalSubject receives a CompletionStreak for every saved completion;
         * showCompleteGoalSubject gets it only when no challenge progress popup was shown for that
         * completion.
         */
        private final PublishSubject<CompletionStreak> didCompleteGoalSubject = PublishSubject.create();
        private final PublishSubject<CompletionStreak> showCompleteGoalSubject = PublishSubject.create();

        /**
         * Earnings created through store.earn; each one is resolved back to its Badge for
         * didEarnBadgeSubject and also checked against food-group-badge challenges.
         */
        private final PublishSubject<Earning> didEarnSubject = PublishSubject.create();

        /**
         * Every badge that should be logged and sent to the watch, whether it came from an Earning
         * or from processEarnedBadge.
         */
        private final PublishSubject<Badge> didEarnBadgeSubject = PublishSubject.create();
        /**
         * Each emission rebuilds the per-food-group goal list for the watch; the same subject is
         * exposed as goalsChanged.
         */
        private final PublishSubject<Boolean> fetchGoalsSubject = PublishSubject.create();

        /**
         * Lists of food-group DataMaps waiting to be put on the data layer at the /send-data path.
         */
        private final PublishSubject<ArrayList<DataMap>> sendDataSubject = PublishSubject.create();

        private final PublishSubject<Boolean> clickMyPlateSubject = PublishSubject.create();

        private final PublishSubject<Boolean> foodGroupScrolledSubject = PublishSubject.create();

        /**
         * Behavior subjects seeded with empty holders, so a new subscriber always receives a value
         * at once, even before anything was set.
         */
        private final BehaviorSubject<PendingFoodGroup> pendingFoodGroupSubject = BehaviorSubject.createDefault(new PendingFoodGroup(null));
        private final PublishSubject<ProgressWrapper> showProgressChallengeSubject = PublishSubject.create();
        private final BehaviorSubject<PendingChallenge> pendingChallengeSubject = BehaviorSubject.createDefault(new PendingChallenge(null, false));

        private final PublishSubject<Boolean> showFavoriteConfirmationSubject = PublishSubject.create();

        /**
         * Raw quiz codes; the constructor's subscriber decodes each into a score for the latest
         * loaded user.
         */
        private final PublishSubject<String> completeQuizSubject = PublishSubject.create();

        /**
         * Key function for grouping completions by their completedOn string in the weekly
         * food-group check.
         */
        @NonNull
        static String completedOn(Completion completion) {
            return completion.realmGet$completedOn();
        }

        /**
         * Badges earned from a quiz. They are not pushed to didEarnBadgeSubject, so tracking and
         * the watch send happen for them only if the badge is later passed to processEarnedBadge.
         */
        final private PublishSubject<Badge> delayedEarnBadgeSubject = PublishSubject.create();

        /**
         * Disposes first so the tracked handlers stop before the store they use is closed.
         */
        public void close() {
            compositeDisposable.dispose();
            store.close();
        }

        public Store store() {
            return store;
        }

        /**
         * Grants every milestone tier whose threshold the user's finished-completion count has
         * reached and that the user has not earned yet, saving each through store.earn. Tiers are
         * checked in ascending order, so one call can grant several: with 30 finished completions
         * and neither first_goal_done nor milestone_25 earned, both are saved and milestoneEarning
         * ends as the milestone_25 earning. Returns at once for an invalid Realm user.
         */
        private void checkMilestoneBadges(@NonNull User user, @Nullable Completion completion, boolean shouldNotify) {

            if (!user.isValid()) return;

            final List<Completion> finishedCompletions = store.finishedCompletions(user.realmGet$id());

            int count = finishedCompletions.size();

            // Holds the last milestone earned here; only that one is announced
            Earning milestoneEarning = null;

            // Earnings are dated by the completion's day when a completion is given, otherwise by
            // today, as when checkAnniversary calls with null.
            String completedOn = DateHelper.dateString(DateTime.now());

            if (completion != null) {
                completedOn = completion.realmGet$completedOn();
            }

            // A badge missing from the store skips only its own tier; the other tiers are still
            // checked.
            final Badge anGoalBadge = store.badge("first_goal_done");
            if (anGoalBadge != null) {
                final boolean alreadyHasAnGoalBadge = this.store().hasEarned(user.realmGet$id(), anGoalBadge);

                if (count >= 1 && !alreadyHasAnGoalBadge) {
                    milestoneEarning = store.earn(user, anGoalBadge, completedOn);
                }
            }

            final Badge twentyFiveBadge = store.badge("milestone_25");

            if (twentyFiveBadge != null) {
                final boolean alreadyHasTwentyFiveBadge = this.store().hasEarned(user.realmGet$id(), twentyFiveBadge);

                if (count >= 25 && !alreadyHasTwentyFiveBadge) {
                    milestoneEarning = store.earn(user, twentyFiveBadge, completedOn);
                }
            }

            final Badge fiftyBadge = store.badge("milestone_50");

            if (fiftyBadge != null) {
                final boolean alreadyHasFifty = this.store().hasEarned(user.realmGet$id(), fiftyBadge);

                if (count >= 50 && !alreadyHasFifty) {
                    milestoneEarning = store.earn(user, fiftyBadge, completedOn);
                }
            }

            final Badge hundredBadge = store.badge("milestone_100");

            if (hundredBadge != null) {
                final boolean alreadyHasHundred = this.store().hasEarned(user.realmGet$id(), hundredBadge);

                if (count >= 100 && !alreadyHasHundred) {
                    milestoneEarning = store.earn(user, hundredBadge, completedOn);
                }
            }

            final Badge twoHundredFiftyBadge = store.badge("milestone_250");

            if (twoHundredFiftyBadge != null) {
                final boolean alreadyHasTwoHundredFifty = this.store().hasEarned(user.realmGet$id(), twoHundredFiftyBadge);

                if (count >= 250 && !alreadyHasTwoHundredFifty) {
                    milestoneEarning = store.earn(user, twoHundredFiftyBadge, completedOn);
                }
            }

            final Badge fiveHundredBadge = store.badge("milestone_500");

            if (fiveHundredBadge != null) {
                final boolean alreadyHasFiveHundred = this.store().hasEarned(user.realmGet$id(), fiveHundredBadge);

                if (count >= 500 && !alreadyHasFiveHundred) {
                    milestoneEarning = store.earn(user, fiveHundredBadge, completedOn);
                }
            }

            final Badge thousandBadge = store.badge("milestone_1000");

            if (thousandBadge != null) {
                final boolean alreadyHasThousand = this.store().hasEarned(user.realmGet$id(), thousandBadge);

                if (count >= 1000 && !alreadyHasThousand) {
                    milestoneEarning = store.earn(user, thousandBadge, completedOn);
                }
            }

            // With shouldNotify false the tiers are still saved; only the didEarnSubject emission
            // is suppressed.
            if (milestoneEarning != null && shouldNotify) {
                didEarnSubject.onNext(milestoneEarning);
            }
        }


        /**
         * Both point at this Model, so callers can hold it through either interface.
         */
        final public Input input;
        final public Output output;

        /**
         * The setter subject persists a code before emitting it; deepLinkQuizCodeSubject starts as
         * an empty OptionalString and is then overwritten in the constructor with the stored code.
         */
        final private PublishSubject<OptionalString> setDeepLinkQuizCodeSubject = PublishSubject.create();
        final private BehaviorSubject<OptionalString> deepLinkQuizCodeSubject;

        /**
         * Whether a progress visit time is stored; seeded in the constructor and updated through
         * progressVisitedAt.
         */
        final private BehaviorSubject<Boolean> progressVisitedSubject = BehaviorSubject.create();
        final private PublishSubject<DateTime> progressVisitedAtSubject;

        /**
         * Each favorite added is checked for the favorite_fan badge.
         */
        final private PublishSubject<Favorite> favoriteSubject;

        private final PublishSubject<Boolean> myPlateInteractedSubject;
        private final PublishSubject<Boolean> shareSomethingSubject;

        private final PublishSubject<Boolean> checkAnniversarySubject;

        /**
         * Plain mutable flags; no chain in this class reads or writes them.
         */
        public boolean[] highlightGoals = {false, false, false, false, false};
        public boolean shouldHighlightGoals = false;
        public boolean startGoalsHighlight = false;

        /**
         * Builds every chain once, and the order matters. The sign-out subscription exists before
         * userIdSubject is seeded, users is derived before the chains that read it, and
         * badgeCompletions is created and wired before the handlers that push into it, so every
         * link is in place before any event can arrive.
         */
        @SuppressLint("CheckResult")
        public Model(SSApplication application) {
            this.deepLinkQuizCodeSubject = BehaviorSubject.createDefault(new OptionalString(null));
            this.progressVisitedAtSubject = PublishSubject.create();
            this.favoriteSubject = PublishSubject.create();
            this.myPlateInteractedSubject = PublishSubject.create();
            this.shareSomethingSubject = PublishSubject.create();

            this.checkAnniversarySubject = PublishSubject.create();

            this.input = this;
            this.output = this;

            // Every non-null id is written to preferences before it reaches userIdSubject, so the
            // stored id and the replayed id stay in step.
            userIdChangedSubject
                    .map((userId) -> {
                        application.preferences().setUserId(userId);

                        return new UserId(userId);
                    })
                    .subscribe(userIdSubject);

            // Signing out (a null id) clears the persisted id too, so the next start finds nobody.
            addDisposable(userIdSubject.filter(id -> id.userId == null)
                    .subscribe(id -> application.preferences().setUserId(null)));

            // Seeds the current id from preferences; a stored null passes the sign-out filter
            // above and writes null back, which leaves the stored value unchanged.
            userIdSubject.onNext(new UserId(application.preferences().userId()));

            // Resolves each non-null id to its Realm User and drops users that are not loaded yet
            // or no longer valid. Chains below read it with withLatestFrom, which discards their
            // events until a user has been emitted.
            final Observable<User> users = userIdSubject.filter((userId) -> userId.userId != null)
                    .flatMap((userId) -> {
                        final Observable<User> userObs = store.user(userId.userId).toObservable();

                        Timber.d("FOUND USER");

                        return userObs;
                    })
                    .filter((user) -> user.isLoaded() && user.isValid());

            // Looks up the goal on the main thread, drops ids whose goal is not loaded, and pairs
            // the goal with the latest loaded user and the selected date; an event that arrives
            // before any user has loaded is dropped by withLatestFrom.
            completeGoalSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(store::goal)
                    .filter(goal -> goal.isLoaded())
                    .withLatestFrom(users, dateSubject, (goal, user, date) -> new UserGoalDate(user, goal, date))
                    .map((data) -> {
                        FoodGroup foodGroup = new FoodGroup(data.goal.realmGet$foodGroupType());

                        // The three streak values are read before store.complete saves the new
                        // completion, so they describe the state before this goal. The completion
                        // handler compares them with values read afterwards; moving them below
                        // store.complete would hide the change this completion caused.
                        int streak = store.streak(data.user.realmGet$id(), data.date);
                        int groupStreak = store.streak(data.user.realmGet$id(), data.date, foodGroup);
                        boolean isMyPlateStreak = store.myPlateStreak(data.user.realmGet$id(), data.date);
                        Completion completion = store.complete(data.user, data.goal, data.date);

                        return new CompletionStreak(completion, streak, groupStreak, isMyPlateStreak);
                    })
                    .subscribe(didCompleteGoalSubject);

            // Same steps as the phone path, plus a fetchGoalsSubject emission after saving so the
            // watch receives the updated goal list and goalsChanged observers are notified.
            completeWatchGoalSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(store::goal)
                    .filter(goal -> goal.isLoaded())
                    .withLatestFrom(users, dateSubject, (goal, user, date) -> new UserGoalDate(user, goal, date))
                    .map((data) -> {
                        FoodGroup foodGroup = new FoodGroup(data.goal.realmGet$foodGroupType());

                        int streak = store.streak(data.user.realmGet$id(), data.date);
                        int groupStreak = store.streak(data.user.realmGet$id(), data.date, foodGroup);
                        boolean isMyPlateStreak = store.myPlateStreak(data.user.realmGet$id(), data.date);
                        Completion completion = store.complete(data.user, data.goal, data.date);

                        Timber.d("SAVED COMPLETION");

                        // The fetch chain's observeOn schedules the refresh onto the main thread
                        // rather than running it inside this map call.
                        fetchGoalsSubject.onNext(true);

                        return new CompletionStreak(completion, streak, groupStreak, isMyPlateStreak);
                    })
                    .subscribe(didCompleteGoalSubject);

            // Local funnel for badges to award: each BadgeCompletion is earned for the latest
            // user, dated by its completedOn string. It is created before the handlers below so
            // that all of them can push into it.
            final PublishSubject<BadgeCompletion> badgeCompletions = PublishSubject.create();

            // Runs once per saved completion, whether or not it counts as completed. Completed
            // ones first go through the active challenges; after that the milestone, streak,
            // weekly food-group, myPlateStreak, perfect-week and step-up checks always run, and
            // notifications are updated last.
            addDisposable(didCompleteGoalSubject.subscribe(
                    (completionStreak) -> {

                        Completion completion = completionStreak.completion;
                        User user = completion.realmGet$user();
                        FoodGroup foodGroup = new FoodGroup(completion.realmGet$goal().realmGet$foodGroupType());

                        // Set when any challenge showed a progress popup; the plain completion
                        // popup is shown only when this stays false.
                        boolean showedCompletePopup = false;

                        if (completion.realmGet$isCompleted()) {
                            for (Challenge challenge : store.activeChallenges()) {

                                Timber.d("checking challenge banner: %s", challenge.realmGet$id());

                                // Combines the completion's day with the current time of day, so a
                                // completion saved for yesterday and checked at 14:30 is tested
                                // against the challenge window as yesterday at 14:30.
                                final LocalDateTime validChallengeDate = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(completion.realmGet$completedOn()); // with 0 time
                                final LocalDateTime rightNowDate = LocalDateTime.now(); // with current time
                                final LocalDateTime completionTimestamp = validChallengeDate
                                        .withHourOfDay(rightNowDate.getHourOfDay())
                                        .withMinuteOfHour(rightNowDate.getMinuteOfHour()).withSecondOfMinute(rightNowDate.getSecondOfMinute());

                                Timber.d("is %s between %s and %s?", completionTimestamp, challenge.startsAt(), challenge.endsAt());

                                // Both bounds are strict, so a timestamp equal to startsAt or
                                // endsAt counts as outside the window.
                                if (completionTimestamp.isAfter(challenge.startsAt()) && completionTimestamp.isBefore(challenge.endsAt())) {
                                    Badge challengeBadge = store.badge(challenge.realmGet$badgeId());

                                    // Challenges the user has already finished are skipped before
                                    // any tracking or popup.
                                    if (store.hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id())) {
                                        // skip over, already completed
                                        continue;
                                    }

                                    // required_goals reports progress as the number of completion
                                    // ids, required_streak_days reports the streak within the
                                    // window, required_badges is only logged, and any other type
                                    // does nothing here.
                                    switch (challenge.realmGet$challengeType()) {
                                        case "required_goals":
                                            Bundle goalChallengeBundle = new Bundle();
                                            goalChallengeBundle.putString("challenge", challenge.realmGet$id());
                                            goalChallengeBundle.putString("challenge_title", challenge.realmGet$title());
                                            goalChallengeBundle.putString("goal", completion.realmGet$goal().realmGet$id());
                                            goalChallengeBundle.putString("goal_name", completion.realmGet$goal().realmGet$name());

                                            application.tracking().log("complete_challenge_goal", goalChallengeBundle);

                                            // The popup branch differs from the other only in
                                            // requiring enrollment. A break here leaves the
                                            // switch, not the loop, so later challenges are still
                                            // checked.
                                            if (challenge.realmGet$isPopup()) {
                                                // Show progress popup for enrolled users only
                                                if (!store.isEnrolled(user.realmGet$id(), challenge.realmGet$id())) {
                                                    break;
                                                }

                                                // store.progress runs before percent is read, so
                                                // hasCompletedChallenge sees whatever that call
                                                // recorded; percent is then either 100 or 0, with
                                                // nothing in between.
                                                final ChallengeProgress challengeProgress = store.progress(user, challenge, completion);

                                                final int percent = store.hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id()) ? 100 : 0;
                                                Timber.d("show banner progress: %s", challengeProgress.realmGet$completionIds().size());

                                                final Badge badge = store.badge(challenge.realmGet$badgeId());
                                                final boolean hasEarned = store.hasEarned(user.realmGet$id(), badge);

                                                final ProgressWrapper wrapper = new ProgressWrapper(challengeProgress, challenge, percent, challengeProgress.realmGet$completionIds().size(), badge, hasEarned);
                                                showProgressChallengeSubject.onNext(wrapper);

                                                if (challengeProgress.isComplete()) {
                                                    // The challenge's own badge is queued once progress
                                                    // is complete, dated by the completion's day.
                                                    badgeCompletions.onNext(new BadgeCompletion(challengeBadge, completion.realmGet$completedOn()));
                                                }

                                                showedCompletePopup = true;
                                            } else {
                                                final ChallengeProgress challengeProgress = store.progress(user, challenge, completion);

                                                final int percent = store.hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id()) ? 100 : 0;
                                                Timber.d("show banner progress: %s", challengeProgress.realmGet$completionIds().size());

                                                final Badge badge = store.badge(challenge.realmGet$badgeId());
                                                final boolean hasEarned = store.hasEarned(user.realmGet$id(), badge);

                                                final ProgressWrapper wrapper = new ProgressWrapper(challengeProgress, challenge, percent, challengeProgress.realmGet$completionIds().size(), badge, hasEarned);
                                                showProgressChallengeSubject.onNext(wrapper);

                                                if (challengeProgress.isComplete()) {
                                                    badgeCompletions.onNext(new BadgeCompletion(challengeBadge, completion.realmGet$completedOn()));
                                                }

                                                showedCompletePopup = true;
                                            }
                                            break;
                                        case "required_streak_days":
                                            // allTimeStreak decides the badge, while streak,
                                            // counted from the challenge start up to the
                                            // completion timestamp, decides whether a progress
                                            // banner appears.
                                            final int allTimeStreak = store.streak(user.realmGet$id(), challenge);
                                            final int streak = store.streak(user.realmGet$id(), challenge.startsAt(), completionTimestamp);


                                            if (challenge.realmGet$isPopup()) {
                                                // Show progress popup for enrolled users only
                                                if (!store.isEnrolled(user.realmGet$id(), challenge.realmGet$id())) {
                                                    break;
                                                }

                                                // The banner appears only when the in-window streak
                                                // exceeds the overall streak read before this
                                                // completion was saved: a saved streak of 3 with an
                                                // in-window streak of 4 shows it, while 3 and 3 does
                                                // not.
                                                if (streak > completionStreak.streak) {
                                                    final ChallengeProgress challengeProgress = store.progress(user, challenge, completion);

                                                    final int percent = store.hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id()) ? 100 : 0;
                                                    Timber.d("show banner progress: %s", challengeProgress.realmGet$completionIds().size());

                                                    final Badge badge = store.badge(challenge.realmGet$badgeId());
                                                    final boolean hasEarned = store.hasEarned(user.realmGet$id(), badge);

                                                    final ProgressWrapper wrapper = new ProgressWrapper(challengeProgress, challenge, percent, streak, badge, hasEarned);
                                                    showProgressChallengeSubject.onNext(wrapper);

                                                    showedCompletePopup = true;
                                                }

                                                // Badge qualification is checked whether or not the
                                                // banner showed; with requiredStreakDays at 5, an
                                                // allTimeStreak of 5 or more queues the challenge
                                                // badge.
                                                if (allTimeStreak >= challenge.realmGet$requiredStreakDays()) {
                                                    badgeCompletions.onNext(new BadgeCompletion(challengeBadge, completion.realmGet$completedOn()));
                                                }
                                            } else {
                                                if (streak > completionStreak.streak) {
                                                    final ChallengeProgress challengeProgress = store.progress(user, challenge, completion);

                                                    final int percent = store.hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id()) ? 100 : 0;
                                                    Timber.d("show banner progress: %s", challengeProgress.realmGet$completionIds().size());

                                                    final Badge badge = store.badge(challenge.realmGet$badgeId());
                                                    final boolean hasEarned = store.hasEarned(user.realmGet$id(), badge);

                                                    final ProgressWrapper wrapper = new ProgressWrapper(challengeProgress, challenge, percent, streak, badge, hasEarned);
                                                    showProgressChallengeSubject.onNext(wrapper);

                                                    showedCompletePopup = true;
                                                }

                                                if (allTimeStreak >= challenge.realmGet$requiredStreakDays()) {
                                                    badgeCompletions.onNext(new BadgeCompletion(challengeBadge, completion.realmGet$completedOn()));
                                                }
                                            }

                                            break;
                                        case "required_badges":
                                            Timber.e("need to implement badge challenges");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // The plain popup is skipped when at least one challenge popup went
                            // out for this completion; completions that are not completed always
                            // get the plain popup.
                            if (!showedCompletePopup) {
                                showCompleteGoalSubject.onNext(completionStreak);
                            }
                        } else {
                            showCompleteGoalSubject.onNext(completionStreak);
                        }


                        // Milestones are saved and announced directly on didEarnSubject rather
                        // than through badgeCompletions.
                        checkMilestoneBadges(user, completion, true);

                        // Parses the completion's day at midnight, so the streak badges below are
                        // measured up to that day rather than up to today.
                        final DateTime dateTime = DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(completion.realmGet$completedOn());


                        // Each streak tier below is independent, so one completion can queue
                        // several: a streak of 10 with none of them earned queues two_day_streak,
                        // five_day_streak and streak_10 in that order.
                        final int streak = store.streak(user.realmGet$id(), dateTime);

                        final Badge twoStreakBadge = store.badge("two_day_streak");
                        if (twoStreakBadge != null) {
                            final boolean hasEarnedBoolean = store().hasEarned(user.realmGet$id(), twoStreakBadge);

                            if (streak >= 2 && !hasEarnedBoolean) {
                                badgeCompletions.onNext(new BadgeCompletion(twoStreakBadge, completion.realmGet$completedOn()));
                            }
                        }

                        final Badge fiveStreakBadge = store.badge("five_day_streak");
                        if (fiveStreakBadge != null) {
                            final boolean hasEarnedBoolean = store().hasEarned(user.realmGet$id(), fiveStreakBadge);
                            if (streak >= 5 && !hasEarnedBoolean) {
                                badgeCompletions.onNext(new BadgeCompletion(fiveStreakBadge, completion.realmGet$completedOn()));
                            }
                        }

                        final Badge streakBadge10 = store.badge("streak_10");
                        if (streakBadge10 != null) {
                            final boolean hasEarned10 = store().hasEarned(user.realmGet$id(), streakBadge10);

                            if (streak >= 10 && !hasEarned10) {
                                badgeCompletions.onNext(new BadgeCompletion(streakBadge10, completion.realmGet$completedOn()));
                            }
                        }

                        final Badge streakBadge15 = store.badge("streak_15");
                        if (streakBadge15 != null) {

                            final boolean hasEarned15 = store().hasEarned(user.realmGet$id(), streakBadge15);

                            if (streak >= 15 && !hasEarned15) {
                                badgeCompletions.onNext(new BadgeCompletion(streakBadge15, completion.realmGet$completedOn()));
                            }
                        }

                        final Badge streakBadge25 = store.badge("streak_25");
                        if (streakBadge25 != null) {

                            final boolean hasEarned25 = store().hasEarned(user.realmGet$id(), streakBadge25);

                            if (streak >= 25 && !hasEarned25) {
                                badgeCompletions.onNext(new BadgeCompletion(streakBadge25, completion.realmGet$completedOn()));
                            }
                        }


                        final Badge streakBadge50 = store.badge("streak_50");
                        if (streakBadge50 != null) {
                            final boolean hasEarned50 = store().hasEarned(user.realmGet$id(), streakBadge50);

                            if (streak >= 50 && !hasEarned50) {
                                badgeCompletions.onNext(new BadgeCompletion(streakBadge50, completion.realmGet$completedOn()));
                            }
                        }

                        final Badge streakBadge75 = store.badge("streak_75");
                        if (streakBadge75 != null) {
                            final boolean hasEarned75 = store().hasEarned(user.realmGet$id(), streakBadge75);

                            if (streak >= 75 && !hasEarned75) {
                                badgeCompletions.onNext(new BadgeCompletion(streakBadge75, completion.realmGet$completedOn()));
                            }
                        }

                        final Badge streakBadge100 = store.badge("streak_100");
                        if (streakBadge100 != null) {
                            final boolean hasEarned100 = store().hasEarned(user.realmGet$id(), streakBadge100);

                            if (streak >= 100 && !hasEarned100) {
                                badgeCompletions.onNext(new BadgeCompletion(streakBadge100, completion.realmGet$completedOn()));
                            }
                        }

                        // Dates of the week containing the completion's day, as produced by
                        // DateHelper.stringWeek; they bound this week's completion and earning
                        // queries below.
                        List<String> weekCompletions = DateHelper.stringWeek(DateHelper.stringDate(completion.realmGet$completedOn()));

                        final String[] strings = new String[weekCompletions.size()];

                        weekCompletions.toArray(strings);

                        // Only this food group's finished completions in that week; grouping them
                        // by completedOn gives one key per distinct day.
                        final List<Completion> foodGroupsThisWeek = store.finishedCompletionsBetween(user.realmGet$id(), foodGroup, strings);

                        final Map<String, List<Completion>> completionsByFoodGroup = foodGroupsThisWeek.stream().collect(java.util.stream.Collectors.groupingBy(Repository.Model::completedOn));

                        // Requires exactly four distinct days: a new completion on a fourth day
                        // gives size 4 and qualifies, while a fifth day gives 5 and queues
                        // nothing. hasEarnedBetween skips groups whose badge is already recorded
                        // for this week.
                        if (completionsByFoodGroup.size() == 4) {
                            // Maps each food group type to its weekly badge; any other type queues
                            // nothing.
                            switch (foodGroup.foodGroupType) {
                                case "protein_foods":
                                    final Badge proteinBadge = store.badge("protein_foods_goals_streak");
                                    if (proteinBadge != null) {
                                        final boolean hasEarnedProteinBadgeThisWeek = store.hasEarnedBetween(user.realmGet$id(), proteinBadge, strings);

                                        if (!hasEarnedProteinBadgeThisWeek) {
                                            badgeCompletions.onNext(new BadgeCompletion(proteinBadge, completion.realmGet$completedOn()));
                                        }
                                    }
                                    break;
                                case "dairy":
                                    final Badge dairyBadge = store.badge("dairy_goals_streak");
                                    if (dairyBadge != null) {
                                        final boolean hasEarnedDairyBadgeThisWeek = store.hasEarnedBetween(user.realmGet$id(), dairyBadge, strings);

                                        if (!hasEarnedDairyBadgeThisWeek) {
                                            badgeCompletions.onNext(new BadgeCompletion(dairyBadge, completion.realmGet$completedOn()));
                                        }
                                    }
                                    break;
                                case "fruits":
                                    final Badge fruitBadge = store.badge("fruit_goals_streak");
                                    if (fruitBadge != null) {
                                        final boolean hasEarnedFruitBadgeThisWeek = store.hasEarnedBetween(user.realmGet$id(), fruitBadge, strings);

                                        if (!hasEarnedFruitBadgeThisWeek) {
                                            badgeCompletions.onNext(new BadgeCompletion(fruitBadge, completion.realmGet$completedOn()));
                                        }
                                    }
                                    break;
                                case "vegetables":
                                    final Badge vegetableBadge = store.badge("vegetable_goals_streak");
                                    if (vegetableBadge != null) {
                                        final boolean hasEarnedVegetableBadgeThisWeek = store.hasEarnedBetween(user.realmGet$id(), vegetableBadge, strings);

                                        if (!hasEarnedVegetableBadgeThisWeek) {
                                            badgeCompletions.onNext(new BadgeCompletion(vegetableBadge, completion.realmGet$completedOn()));
                                        }
                                    }
                                    break;
                                case "grains":
                                    final Badge grainBadge = store.badge("grain_goals_streak");
                                    if (grainBadge != null) {
                                        final boolean hasEarnedGrainBadgeThisWeek = store.hasEarnedBetween(user.realmGet$id(), grainBadge, strings);

                                        if (!hasEarnedGrainBadgeThisWeek) {
                                            badgeCompletions.onNext(new BadgeCompletion(grainBadge, completion.realmGet$completedOn()));
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                        }

                        // The badge is queued only when this completion switched myPlateStreak on:
                        // true when read now, false when read before saving.
                        final boolean hasEarnedMyPlate = store.myPlateStreak(user.realmGet$id(), dateTime);
                        if (hasEarnedMyPlate && !completionStreak.myPlateStreak) {
                            final Badge myPlateBadge = store.badge("my_plate");
                            badgeCompletions.onNext(new BadgeCompletion(myPlateBadge, completion.realmGet$completedOn()));
                        }

                        // Recomputes the same week's dates for the checks that span all food
                        // groups.
                        List<String> allWeekCompletions = DateHelper.stringWeek(DateHelper.stringDate(completion.realmGet$completedOn()));

                        final String[] allFoodGroupStrings = new String[allWeekCompletions.size()];

                        allWeekCompletions.toArray(allFoodGroupStrings);

                        // Perfect week compares the count of all finished completions in the week
                        // with the count of active selections in it; equal counts queue the badge.
                        final List<Completion> allFinishedCompletions = store.finishedCompletionsBetween(user.realmGet$id(), allFoodGroupStrings);

                        final List<Selection> selections = store.activeSelectionsBetween(user.realmGet$id(), allFoodGroupStrings);

                        if (allFinishedCompletions.size() == selections.size()) {
                            final Badge perfectWeek = store.badge("perfect_week");
                            if (perfectWeek != null) {
                                badgeCompletions.onNext(new BadgeCompletion(perfectWeek, completion.realmGet$completedOn()));
                            }
                        }

                        // The previous week is the week containing the completion's day minus
                        // seven days.
                        List<String> weekDateStrings = DateHelper.stringWeek(DateHelper.stringDate(completion.realmGet$completedOn()).minusDays(7));

                        final String[] weekDateStringsArray = new String[weekDateStrings.size()];

                        weekDateStrings.toArray(weekDateStringsArray);

                        final List<Completion> finishedCompletionsInPreviousWeek = store.finishedCompletionsBetween(user.realmGet$id(), weekDateStringsArray);


                        // step_up needs more finished completions this week than last week and at
                        // least one last week: 6 against 4 qualifies, 6 against 0 does not. It is
                        // skipped when already earned this week.
                        if (allFinishedCompletions.size() > finishedCompletionsInPreviousWeek.size()) {
                            if (finishedCompletionsInPreviousWeek.size() > 0) {
                                final Badge stepUp = store.badge("step_up");
                                if (stepUp != null) {
                                    boolean didEarnStepUpThisWeek = store.hasEarnedBetween(user.realmGet$id(), stepUp, allFoodGroupStrings);

                                    if (!didEarnStepUpThisWeek) {
                                        badgeCompletions.onNext(new BadgeCompletion(stepUp, completion.realmGet$completedOn()));
                                    }
                                }
                            }
                        }

                        // Notification updates run after all badge work for this completion.
                        application.notifications().scheduleNotifications();

                        application.notifications().clearYesterdayNotification();
                        application.notifications().clearThreeDaysNotification(completion.realmGet$goal());
                    })
            );

            // Earns each queued badge for the latest loaded user and forwards the Earning to
            // didEarnSubject; badges queued before a user has loaded are dropped. The chain is
            // synchronous, so the earning is saved before the pushing handler's next hasEarned
            // check runs.
            badgeCompletions
                    .withLatestFrom(users, (completion, user) -> {
                        return store.earn(user, completion.badge, completion.completedOn);
                    })
                    .subscribe(didEarnSubject);

            // Turns each Earning back into its Badge through badgeType.
            didEarnSubject
                    .map((earning) -> store.badge(earning.realmGet$badgeType()))
                    .subscribe(didEarnBadgeSubject);

            // Builds each badge's DataMap, then on the main thread logs earn_badge and puts the
            // badge at /earn-badge. Challenge badges also log complete_challenge with the
            // challenge found from the badge id.
            addDisposable(didEarnBadgeSubject
                    .flatMap((badge) -> {
                        return badge.dataMap(application.getApplicationContext()).map((map) -> {
                            Timber.d("completed data map - make pair");
                            return new Pair<>(badge, map);
                        });
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((pair) -> {
                        Timber.d("did earn badge");
                        Badge badge = pair.first;
                        DataMap map = pair.second;

                        if (badge.realmGet$isChallenge()) {
                            Challenge challenge = store.challengeFromBadge(badge.realmGet$id());

                            Bundle bundle = new Bundle();
                            bundle.putString("challenge", challenge.realmGet$id());
                            bundle.putString("challenge_title", challenge.realmGet$title());
                            application.tracking().log("complete_challenge", bundle);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("badge", badge.realmGet$id());
                        application.tracking().log("earn_badge", bundle);

                        Timber.d("send earn badge date to watch");

                        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/earn-badge");

                        // A fresh timestamp makes every put differ from the previous one; the data
                        // layer reports only changed items, so an identical repeat would not
                        // arrive as a change.
                        putDataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
                        putDataMapRequest.getDataMap().putDataMap("badge", map);

                        PutDataRequest request = putDataMapRequest.asPutDataRequest();
                        // Urgent requests are delivered to connected nodes right away instead of
                        // being batched.
                        request.setUrgent();
                        DataClient dataClient = Wearable.getDataClient(application.getApplicationContext());

                        Task<DataItem> dataItemTask = dataClient.putDataItem(request);

                        dataItemTask.addOnSuccessListener((dataItem) -> {
                            Timber.d("Sending data item was successful:  %s", dataItem);
                        });
                    })
            );

            // Handle challenge completion
            addDisposable(didEarnSubject
                    .subscribe(earning -> {
                                // Only food-group badges advance required_food_group_badges
                                // challenges. Challenge badges queued from here come back through
                                // this handler too, because badgeCompletions feeds didEarnSubject.
                                final User user = earning.realmGet$user();
                                final Badge badge = store.badge(earning.realmGet$badgeType());

                                Timber.d("user earned badge: %s", badge.realmGet$id());

                                final List<Challenge> challenges = store.activeChallenges();
                                Timber.d("FOUND CHALLENGES: %s", challenges.size());
                                for (Challenge challenge : challenges) {

                                    Timber.d("checking challenge type: %s", challenge.realmGet$challengeType());

                                    // Make sure this challenge handles food group badges
                                    if (!challenge.realmGet$challengeType().equals("required_food_group_badges")) {
                                        continue;
                                    }

                                    Timber.d("food group: %s", badge.realmGet$isFoodGroup());
                                    if (!badge.realmGet$isFoodGroup()) {
                                        continue;
                                    }
                                    final Badge challengeBadge = store.badge(challenge.realmGet$badgeId());
                                    Timber.d("CHALLENGE BADGE: %s", challengeBadge.realmGet$id());

                                    if (store.hasCompletedChallenge(user.realmGet$id(), challenge.realmGet$id())) {
                                        continue;
                                    }

                                    // Popup challenges also require enrollment; otherwise both
                                    // branches award the challenge badge once store.progress
                                    // reports it complete.
                                    if (challenge.realmGet$isPopup()) {
                                        // Popup challenges only count for enrolled users
                                        if (!store.isEnrolled(user.realmGet$id(), challenge.realmGet$id())) {
                                            continue;
                                        }

                                        if (store.progress(user, challenge, earning).isComplete()) {
                                            // Falls back to today's date when the earning has no
                                            // earnedOn.
                                            String earnedOn = earning.realmGet$earnedOn();
                                            if (earnedOn == null) {
                                                earnedOn = DateHelper.dateString(DateTime.now());
                                            }
                                            badgeCompletions.onNext(new BadgeCompletion(challengeBadge, earnedOn));
                                        }
                                    } else {
                                        if (store.progress(user, challenge, earning).isComplete()) {
                                            String earnedOn = earning.realmGet$earnedOn();
                                            if (earnedOn == null) {
                                                earnedOn = DateHelper.dateString(DateTime.now());
                                            }
                                            badgeCompletions.onNext(new BadgeCompletion(challengeBadge, earnedOn));
                                        }
                                    }
                                }
                            }
                    )
            );

            // For the latest user, rebuilds each food group's selected goals for today's date, not
            // the dateSubject date, and hands the list to sendDataSubject. Goals with no
            // selection, or an unselected one, are left out; a group with none still gets an empty
            // goals list.
            fetchGoalsSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .withLatestFrom(users, (b, user) -> user)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map((user) -> {
                        Timber.d("FETCHING GOALS");

                        ArrayList<DataMap> mapData = new ArrayList<>();

                        DateTime date = DateTime.now().withTimeAtStartOfDay();

                        for (FoodGroup foodGroup : FoodGroup.foodGroups()) {
                            Timber.d("about to fetch goals for food group");

                            final List<Goal> rawGoals = store.goalsSync(foodGroup);
                            Timber.d("about to create parsed goals");

                            List<Goal> goals = new ArrayList<>();


                            Timber.d("about to loop through goals");

                            for (Goal raw : rawGoals) {
                                Timber.d("looping over goal");

                                Selection selection = store.selection(user.realmGet$id(), raw.realmGet$id(), date);
                                Completion completion = store.completion(user.realmGet$id(), raw.realmGet$id(), date);

                                Timber.d("about to add selection and completion to goal");
                                // Stores today's selection and completion in plain fields on the
                                // goal object; the selection filter below reads them.
                                raw.selection = selection;
                                raw.completion = completion;

                                goals.add(raw);
                            }

                            Timber.d("parsed goals: %s", goals);

                            List<Goal> selectedGoals = new ArrayList<>();

                            for (Goal goal : goals) {
                                if (goal.selection != null && goal.selection.realmGet$isSelected()) {
                                    selectedGoals.add(goal);
                                }
                            }

                            ArrayList<DataMap> maps = new ArrayList<>();
                            for (Goal goal : selectedGoals) {
                                DataMap map = goal.dataMap();
                                maps.add(map);
                            }

                            // Each food group map carries its selected goal maps under the key
                            // goals.
                            DataMap foodGroupMap = foodGroup.dataMap();

                            foodGroupMap.putDataMapArrayList("goals", maps);

                            mapData.add(foodGroupMap);
                        }

                        Timber.d("made it through all food groups");

                        Timber.d("closing realm");

                        return mapData;
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(sendDataSubject);

            // Puts the whole list at /send-data with a fresh timestamp so each send counts as a
            // change; the request is urgent and only success is logged.
            addDisposable(sendDataSubject.subscribe(foodGroupMaps -> {
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/send-data");

                putDataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
                putDataMapRequest.getDataMap().putDataMapArrayList("foodGroups", foodGroupMaps);

                PutDataRequest request = putDataMapRequest.asPutDataRequest();
                request.setUrgent();
                DataClient dataClient = Wearable.getDataClient(application.getApplicationContext());

                Task<DataItem> dataItemTask = dataClient.putDataItem(request);

                dataItemTask.addOnSuccessListener(dataItem -> {
                    Timber.d("Sending data item was successful:  %s", dataItem);
                });
            }));

            // Decodes a four-digit quiz code into a score: each character minus '0' gives its
            // digit, digits 5 to 9 are shifted down by five, and the four results are read as a
            // base-4 number. For example 5723 becomes 0, 2, 2, 3 and parses to 2*16 + 2*4 + 3 =
            // 43. The raw code, not the decoded one, is passed to completeQuiz with the score.
            addDisposable(completeQuizSubject.withLatestFrom(users, Pair::new)
                    .subscribe(pair -> {
                        final String code = pair.first;
                        final User user = pair.second;

                        // Reloads the user synchronously instead of using the object carried by
                        // the users stream.
                        final User userSync = store.userSync(user.realmGet$id());

                        Timber.d("user id=%s code=%s score=%s", userSync.realmGet$id(), userSync.realmGet$quizCode(), userSync.realmGet$quizScore());

                        int firstInt = code.charAt(0) - 48;
                        int secondInt = code.charAt(1) - 48;
                        int thirdInt = code.charAt(2) - 48;
                        int fourthInt = code.charAt(3) - 48;

                        int[] ints = {firstInt, secondInt, thirdInt, fourthInt};

                        int[] adjustedInts = new int[4];

                        // Digits 5-9 map back onto 0-4 before reading the code as base 4
                        for (int i = 0; i < ints.length; i++) {
                            if (ints[i] >= 5) {
                                // The character '5' has code 53, so for a digit character this
                                // equals ints[i] minus 5.
                                adjustedInts[i] = code.charAt(i) - 53;
                            } else {
                                adjustedInts[i] = ints[i];
                            }
                        }

                        String actualCode = String.valueOf(adjustedInts[0]) + adjustedInts[1] + adjustedInts[2] + adjustedInts[3];

                        Integer score = null;
                        try {
                            // An adjusted value of 4, which comes from a 4 or a 9, is not a base-4
                            // digit; parseInt then throws, the catch logs it and score stays null
                            // for completeQuiz.
                            score = Integer.parseInt(actualCode, 4);
                        } catch (NumberFormatException e) {
                            Timber.e("could not generate score from code: %s", e.getLocalizedMessage());
                        }

                        // A non-null Earning's badge goes to delayedEarnBadgeSubject instead of
                        // didEarnBadgeSubject.
                        final Earning earning = store.completeQuiz(userSync, code, score);

                        if (earning != null) {
                            final Badge badge = store.badge(earning.realmGet$badgeType());

                            if (badge != null) {
                                delayedEarnBadgeSubject.onNext(badge);
                            }
                        }
                    }));

            // Persists first so the stored code matches what subscribers receive; a null code is
            // stored and emitted as an empty OptionalString.
            addDisposable(setDeepLinkQuizCodeSubject.subscribe(code -> {
                application.preferences().setDeepLinkQuizCode(code.value);
                deepLinkQuizCodeSubject.onNext(code);
            }));

            // Replaces the empty default with the stored code, so subscribers see it from the
            // start.
            deepLinkQuizCodeSubject.onNext(new OptionalString(application.preferences().deepLinkQuizCode()));

            // True when a progress visit time is stored.
            progressVisitedSubject.onNext(application.preferences().progressVisitedAt() != null);

            // Stores the visit time and republishes whether one is set; passing null marks
            // progress as not visited.
            addDisposable(progressVisitedAtSubject
                    .subscribe(date -> {
                        application.preferences().progressVisitedAt(date);
                        progressVisitedSubject.onNext(date != null);
                    }));

            // Queues favorite_fan when the user has exactly three favorites and has not earned it
            // yet.
            addDisposable(favoriteSubject
                    .subscribe(favorite -> {
                        List<Favorite> favorites = store.favorites(favorite.realmGet$userId());

                        if (favorites.size() == 3) {
                            Badge badge = store.badge("favorite_fan");
                            if (badge != null) {
                                boolean has = store.hasEarned(favorite.realmGet$userId(), badge);

                                if (!has) {
                                    DateTime date = DateTime.now();

                                    badgeCompletions.onNext(new BadgeCompletion(badge, DateHelper.dateString(date)));
                                }
                            }
                        }
                    }));

            // Uses the raw id and reloads the user synchronously, so the current interaction count
            // is read. At three or more interactions, myplate_101 is queued unless it was already
            // earned in the current week.
            addDisposable(myPlateInteractedSubject
                    .withLatestFrom(userIdSubject, (b, userId) -> userId)
                    .filter(userId -> userId.userId != null)
                    .subscribe(userId -> {
                        final User user = store.userSync(userId.userId);
                        DateTime date = DateTime.now();

                        if (user.realmGet$myPlateInteractions() >= 3) {
                            Badge badge = store.badge("myplate_101");
                            if (badge != null) {
                                List<String> weekDates = DateHelper.stringWeek(date);

                                final String[] strings = new String[weekDates.size()];

                                weekDates.toArray(strings);

                                boolean hasEarnedBetween = store.hasEarnedBetween(user.realmGet$id(), badge, strings);

                                if (!hasEarnedBetween) {
                                    badgeCompletions.onNext(new BadgeCompletion(badge, DateHelper.dateString(date)));
                                }
                            }
                        }
                    }));

            // Each share queues super_sharer for the latest user, dated today.
            addDisposable(shareSomethingSubject
                    .withLatestFrom(users, (b, user) -> user)
                    .subscribe(user -> {
                        DateTime date = DateTime.now();

                        Badge badge = store.badge("super_sharer");
                        if (badge != null) {
                            badgeCompletions.onNext(new BadgeCompletion(badge, DateHelper.dateString(date)));
                        }
                    }));

            // Grants milestone tiers silently, then anniversary badges counted from the account's
            // creation date.
            addDisposable(checkAnniversarySubject
                    .withLatestFrom(users, (b, user) -> user)
                    .subscribe(user -> {
                        checkMilestoneBadges(user, null, false);

                        Date date = user.realmGet$createdAt();

                        // A user without createdAt gets the first entry of store.selections'
                        // selectedOn when there is one, otherwise the current time; the value is
                        // saved so later checks reuse it.
                        if (date == null) {
                            final RealmResults<Selection> selections = this.store.selections(user.realmGet$id());

                            Selection oldestSelection = null;

                            if (selections.size() > 0) {
                                oldestSelection = selections.first();
                            }

                            if (oldestSelection != null && oldestSelection.realmGet$selectedOn() != null) {
                                final LocalDateTime rawTimestamp = DateHelper.stringDate(oldestSelection.realmGet$selectedOn()).toLocalDateTime();
                                date = rawTimestamp.toDate();
                            } else {
                                date = new Date();
                            }
                            this.store.setUserCreatedAt(user, date);
                        }

                        if (date == null) {
                            return;
                        }

                        DateTime dateTime = new DateTime(date);

                        DateTime dateCheck = DateTime.now();

                        String todayString = DateHelper.dateString(dateCheck);

                        // Joda counts whole elapsed units and truncates, so 13 days give days 13
                        // and months 0, and 45 days give months 1.
                        int days = Days.daysBetween(dateTime, dateCheck).getDays();
                        int months = Months.monthsBetween(dateTime, dateCheck).getMonths();
                        int years = Years.yearsBetween(dateTime, dateCheck).getYears();

                        Earning oneWeekEarning = null;
                        Earning oneMonthEarning = null;
                        Earning oneYearEarning = null;

                        // The weekly badge can be earned three times, each tier needing the
                        // previous count, so one call can catch up several. At 15 days with no
                        // weekly earnings, the 7 and 14 day tiers both save, weeksEarned ends at 2
                        // and the 21 day tier waits.
                        final Badge oneWeekBadge = this.store.badge("anniversary_1w");
                        if (oneWeekBadge != null) {
                            final List<Earning> weekEarnings = this.store.earnings(user.realmGet$id(), oneWeekBadge);

                            int weeksEarned = weekEarnings.size();

                            if (days >= 7 && weeksEarned == 0) {
                                oneWeekEarning = this.store.earn(user, oneWeekBadge, todayString);
                                weeksEarned += 1;
                            }

                            if (days >= 14 && weeksEarned == 1) {
                                oneWeekEarning = this.store.earn(user, oneWeekBadge, todayString);
                                weeksEarned += 1;
                            }

                            if (days >= 21 && weeksEarned == 2) {
                                oneWeekEarning = this.store.earn(user, oneWeekBadge, todayString);
                                weeksEarned += 1;
                            }

                            // Monthly earnings start only once three weekly ones exist, then
                            // follow months 1 to 11 in the same stepwise way.
                            final Badge oneMonthBadge = this.store.badge("anniversary_1m");
                            if (oneMonthBadge != null) {
                                final List<Earning> monthEarnings = this.store.earnings(user.realmGet$id(), oneMonthBadge);

                                int monthsEarned = monthEarnings.size();

                                if (months >= 1 && weeksEarned == 3 && monthsEarned == 0) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 2 && monthsEarned == 1) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 3 && monthsEarned == 2) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 4 && monthsEarned == 3) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 5 && monthsEarned == 4) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 6 && monthsEarned == 5) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 7 && monthsEarned == 6) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 8 && monthsEarned == 7) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 9 && monthsEarned == 8) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 10 && monthsEarned == 9) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }

                                if (months >= 11 && monthsEarned == 10) {
                                    oneMonthEarning = this.store.earn(user, oneMonthBadge, todayString);
                                    monthsEarned += 1;
                                }


                                // Yearly earnings start after eleven monthly ones and go up to
                                // three.
                                final Badge oneYearBadge = this.store.badge("anniversary_1y");
                                if (oneYearBadge != null) {
                                    final List<Earning> yearEarnings = this.store.earnings(user.realmGet$id(), oneYearBadge);

                                    int yearsEarned = yearEarnings.size();

                                    if (years >= 1 && monthsEarned == 11 && yearsEarned == 0) {
                                        oneYearEarning = this.store.earn(user, oneYearBadge, todayString);
                                        yearsEarned += 1;
                                    }
                                    if (years >= 2 && yearsEarned == 1) {
                                        oneYearEarning = this.store.earn(user, oneYearBadge, todayString);
                                        yearsEarned += 1;
                                    }
                                    if (years >= 3 && yearsEarned == 2) {
                                        oneYearEarning = this.store.earn(user, oneYearBadge, todayString);
                                    }
                                }
                            }
                        }

                        // When several tiers of one badge were saved in a call, only the last
                        // earning of each kind is emitted; the others are stored without a
                        // didEarnSubject event.
                        if (oneWeekEarning != null) {
                            didEarnSubject.onNext(oneWeekEarning);
                        }

                        if (oneMonthEarning != null) {
                            didEarnSubject.onNext(oneMonthEarning);
                        }

                        if (oneYearEarning != null) {
                            didEarnSubject.onNext(oneYearEarning);
                        }
                    }));
        }

        @Override
        public void userId(String userId) {
            // A non-null id goes through the path that persists it; null clears the current id,
            // and the constructor's subscription clears the persisted one.
            if (userId != null) {
                userIdChangedSubject.onNext(userId);
            } else {
                userIdSubject.onNext(new UserId(null));
            }
        }

        @Override
        public Observable<UserId> userId() {
            return userIdSubject;
        }

        @Override
        public Observable<DateTime> date() {
            return dateSubject;
        }

        /**
         * Changes which day later goal completions are saved for.
         */
        @Override
        public void date(DateTime date) {
            dateSubject.onNext(date);
        }

        @Override
        public Observable<Boolean> isEditing() {
            return isEditingSubject;
        }

        @Override
        public void isEditing(boolean isEditing) {
            Timber.d("change is editing: %s", isEditing);
            isEditingSubject.onNext(isEditing);
        }

        @Override
        public void completeGoal(String goalId) {
            completeGoalSubject.onNext(goalId);
        }

        /**
         * Null ids are dropped here, while completeGoal passes any id to the chain.
         */
        @Override public void completeWatchGoal(String goalId) {
            if (goalId != null)
                completeWatchGoalSubject.onNext(goalId);
        }

        /**
         * Emits every badge routed to didEarnBadgeSubject, both from earnings and from
         * processEarnedBadge.
         */
        @Override
        public Observable<Badge> didEarnBadge() {
            return didEarnBadgeSubject;
        }

        @Override
        public void clickMyPlate() {
            clickMyPlateSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> myPlateClicked() {
            return clickMyPlateSubject;
        }

        @Override
        public void scrollFoodGroup() {
            foodGroupScrolledSubject.onNext(true);
        }

        /**
         * Backed by fetchGoalsSubject, so it also fires after each watch goal completion.
         */
        @Override
        public Observable<Boolean> goalsChanged() {
            return fetchGoalsSubject;
        }

        @Override
        public void fetchGoals() {
            fetchGoalsSubject.onNext(true);
        }

        @Override
        public void pendingFoodGroup(PendingFoodGroup pendingFoodGroup) {
            pendingFoodGroupSubject.onNext(pendingFoodGroup);
        }

        @Override
        public Observable<PendingFoodGroup> pendingFoodGroup() {
            return pendingFoodGroupSubject;
        }

        @Override
        public Observable<CompletionStreak> showCompleteGoal() { return showCompleteGoalSubject; }

        @Override
        public Observable<ProgressWrapper> showProgressChallenge() { return showProgressChallengeSubject; }

        @Override
        public void pendingChallenge(PendingChallenge pendingChallenge) { pendingChallengeSubject.onNext(pendingChallenge); }

        @Override
        public Observable<PendingChallenge> pendingChallenge() { return pendingChallengeSubject; }

        /**
         * Only signals showFavoriteConfirmation; the store is not touched.
         */
        @Override
        public void confirmFirstFavorite() { showFavoriteConfirmationSubject.onNext(true); }

        @Override
        public Observable<Boolean> showFavoriteConfirmation() { return showFavoriteConfirmationSubject; }

        /**
         * Decoding reads the first four characters of the code.
         */
        @Override
        public void completeQuiz(String code) {
            completeQuizSubject.onNext(code);
        }

        @Override
        public Observable<Badge> delayedEarnBadge() {
            return delayedEarnBadgeSubject;
        }

        /**
         * Skips store.earn: the badge is only logged and sent to the watch, and no Earning is
         * created here.
         */
        @Override
        public void processEarnedBadge(Badge badge) {
            didEarnBadgeSubject.onNext(badge);
        }

        private void addDisposable(Disposable disposable) {
            compositeDisposable.add(disposable);
        }

        @Override
        public void setDeepLinkQuizCode(String code) {
            setDeepLinkQuizCodeSubject.onNext(new OptionalString(code));
        }

        @Override
        public Observable<OptionalString> deepLinkQuizCode() {
            return deepLinkQuizCodeSubject;
        }

        @Override
        public void progressVisitedAt(DateTime date) {
            progressVisitedAtSubject.onNext(date);
        }

        @Override
        public Observable<Boolean> progressVisited() {
            return progressVisitedSubject;
        }

        @Override
        public void favorite(Favorite favorite) {
            favoriteSubject.onNext(favorite);
        }

        @Override
        public void myPlateInteracted() {
            myPlateInteractedSubject.onNext(true);
        }

        @Override
        public void shareSomething() {
            shareSomethingSubject.onNext(true);
        }

        @Override
        public void checkAnniversary() {
            this.checkAnniversarySubject.onNext(true);
        }
    }

    /**
     * Events the app pushes into the Model; each one feeds a subject whose chain is wired in the
     * Model constructor.
     */
    interface Input {
        void userId(String userId);

        void date(DateTime date);

        void isEditing(boolean isEditing);

        void completeGoal(String code);

        void completeWatchGoal(String goalId);

        void fetchGoals();

        void clickMyPlate();

        void scrollFoodGroup();

        void pendingFoodGroup(PendingFoodGroup pendingFoodGroup);

        void pendingChallenge(PendingChallenge pendingChallenge);

        void confirmFirstFavorite();

        void completeQuiz(String code);

        void processEarnedBadge(Badge badge);

        void setDeepLinkQuizCode(String code);

        void progressVisitedAt(DateTime date);

        void favorite(Favorite favorite);

        void myPlateInteracted();
        void shareSomething();

        void checkAnniversary();
    }

    /**
     * Streams the UI reads. Those backed by a BehaviorSubject replay their latest value to new
     * subscribers; those backed by a PublishSubject deliver only later events.
     */
    interface Output {
        Observable<UserId> userId();

        Observable<DateTime> date();

        Observable<Boolean> isEditing();

        Observable<CompletionStreak> showCompleteGoal();
        Observable<ProgressWrapper> showProgressChallenge();

        Observable<PendingChallenge> pendingChallenge();

        Observable<PendingFoodGroup> pendingFoodGroup();

        Observable<Badge> didEarnBadge();

        Observable<Badge> delayedEarnBadge();

        Observable<Boolean> myPlateClicked();

        Observable<Boolean> goalsChanged();

        Observable<Boolean> showFavoriteConfirmation();

        Observable<OptionalString> deepLinkQuizCode();

        Observable<Boolean> progressVisited();
    }
}
