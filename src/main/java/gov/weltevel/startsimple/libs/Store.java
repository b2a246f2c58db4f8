/*
 * Wraps one Realm instance with typed queries and writes for users, content, selections,
 * completions, badges, challenges, favorites, reminders, settings and sync. Reads return live
 * Realm objects and results tied to the opening thread and usable only until close(). Every write
 * goes through write(), one transaction per call, and a write that hands back rows fills a
 * one-element array or list inside its lambda. Days are compared as yyyy-MM-dd strings, whose text
 * order is also date order. Sync methods collect rows with a null updatedAt for a push, and store
 * pulled or accepted rows with their links rebuilt from ids.
 */
package gov.weltevel.startsimple.libs;

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.BadgeGroup;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.ChallengeReminder;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.Setting;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.services.responses.SyncPullResponse;
import gov.weltevel.startsimple.services.responses.SyncPushResponse;
import gov.weltevel.startsimple.services.responses.SyncStaticResponse;

import io.reactivex.Flowable;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * The app's data access on the default Realm. Each instance opens the Realm on the thread that
 * makes it and must be closed.
 * <p>
 * Rows the user changes here (selections, completions, earnings, challenge progress, reminders
 * and favorites) get a null updatedAt: that marks them for the next push. Rows the server sends
 * back carry its updated_at.
 */
public class Store {
    /**
     * Package-visible, so other classes in libs can query through the same instance.
     */
    final Realm realm;

    public Store() {
        // Realm instances are confined to their thread and counted per open, so each Store must be
        // closed on this same thread.
        realm = Realm.getDefaultInstance();
    }

    public void close() {
        realm.close();
    }

    private void write(Runnable change) {
        // executeTransaction commits when the change returns and cancels all of it when it throws;
        // Realm does not nest transactions, so write() must not be called from inside another
        // write().
        realm.executeTransaction(r -> change.run());
    }

    private static String day(DateTime date) {
        // Every day key uses this one format, so equalTo, in() and compareTo match by day.
        return DateHelper.dateString(date);
    }

    /** The days from the given one to the end (Sunday) of its week. */
    private static List<String> restOfWeek(DateTime date) {
        List<String> days = new ArrayList<>();
        for (String day : DateHelper.stringWeek(date)) {
            // The fixed-width format makes string order date order; for a Wednesday the list is
            // Wednesday to Sunday, for a Sunday only that day.
            if (day.compareTo(day(date)) >= 0) days.add(day);
        }
        return days;
    }

    /** Removes soft-deleted content. */
    public void cleanup() {
        // Only goals, tips and challenges with deletedAt set are removed, all in one transaction.
        write(() -> {
            realm.where(Goal.class).isNotNull("deletedAt").findAll().deleteAllFromRealm();
            realm.where(Tip.class).isNotNull("deletedAt").findAll().deleteAllFromRealm();
            realm.where(Challenge.class).isNotNull("deletedAt").findAll().deleteAllFromRealm();
        });
    }

    /* USER */

    public Flowable<User> user(String userId) {
        // The query runs off the calling thread and the Flowable emits as the object loads and
        // changes; Realm async queries need a thread with a Looper.
        return realm.where(User.class).equalTo("id", userId).findFirstAsync().asFlowable();
    }

    public User userSync(String userId) {
        // A null id returns null at once instead of querying.
        if (userId == null) return null;
        return realm.where(User.class).equalTo("id", userId).findFirst();
    }

    public void addUser(User user) {
        // Inserts the user, or overwrites the one with the same primary key.
        write(() -> realm.copyToRealmOrUpdate(user));
    }

    /**
     * The signed-in user takes the guest's place: local-only fields the server lacks are kept,
     * and the guest's rows move to the new user and are pushed with the next sync.
     */
    public void migrateUser(User oldUser, User newUser) {
        String oldId = oldUser.id;
        write(() -> {
            // The three quiz fields move together, and only when the new user has no quiz code of
            // its own.
            if (newUser.quizCode == null) {
                newUser.quizCode = oldUser.quizCode;
                newUser.quizScore = oldUser.quizScore;
                newUser.hasAppliedQuizCode = oldUser.hasAppliedQuizCode;
            }
            // Keeps the earlier creation time: a guest made before the account passes on its own
            // time.
            if (oldUser.createdAt != null && (newUser.createdAt == null || oldUser.createdAt.before(newUser.createdAt))) {
                newUser.createdAt = oldUser.createdAt;
            }
            // The interaction count takes the larger of the two, not their sum.
            newUser.myPlateInteractions = Math.max(newUser.myPlateInteractions, oldUser.myPlateInteractions);
            if (newUser.lastInteractedAt == null) newUser.lastInteractedAt = oldUser.lastInteractedAt;
            // From here user is the managed copy; rows are linked to it, not to newUser.
            User user = realm.copyToRealmOrUpdate(newUser);
            // Same id means the guest and the account are one user: nothing to move, and deleting
            // oldId would remove the user just saved.
            if (user.id.equals(oldId)) return;

            for (Selection row : realm.where(Selection.class).equalTo("user.id", oldId).findAll()) {
                row.user = user;
                // A null updatedAt puts each moved row into the next push under its new owner.
                row.updatedAt = null;
            }
            for (Completion row : realm.where(Completion.class).equalTo("user.id", oldId).findAll()) {
                row.user = user;
                row.updatedAt = null;
            }
            for (Earning row : realm.where(Earning.class).equalTo("user.id", oldId).findAll()) {
                row.user = user;
                row.updatedAt = null;
            }
            for (ChallengeProgress row : realm.where(ChallengeProgress.class).equalTo("user.id", oldId).findAll()) {
                row.user = user;
                row.updatedAt = null;
            }
            // Favorites and reminders match on a userId string, so that field is rewritten as well
            // as any link.
            for (Favorite row : realm.where(Favorite.class).equalTo("userId", oldId).findAll()) {
                row.user = user;
                row.userId = user.id;
                row.updatedAt = null;
            }
            for (Reminder row : realm.where(Reminder.class).equalTo("userId", oldId).findAll()) {
                row.userId = user.id;
                row.updatedAt = null;
            }
            // The guest is deleted only after every row has been moved off it.
            realm.where(User.class).equalTo("id", oldId).findAll().deleteAllFromRealm();
        });
    }

    public void setUserCreatedAt(User user, Date createdAt) {
        // user must be a managed object of this Realm, since its fields can only change inside a
        // transaction.
        write(() -> user.createdAt = createdAt);
    }

    public void userInteracted(User user) {
        write(() -> {
            // Counts every call and stamps the device's current time.
            user.myPlateInteractions++;
            user.lastInteractedAt = new Date();
        });
    }

    /** Keeps the quiz result and earns the quiz challenge's badge once; null when none is earned. */
    public Earning completeQuiz(User user, String code, Integer score) {
        // Saved in its own transaction before the badge check, so the quiz result stays even when
        // no badge is earned.
        write(() -> {
            user.quizCode = code;
            user.quizScore = score;
        });
        Challenge challenge = quizChallenge();
        Badge badge = challenge == null ? null : badge(challenge.badgeId);
        // No quiz challenge, no badge, or a badge already earned returns null, so this method
        // earns the badge at most once.
        if (badge == null || hasEarned(user.id, badge)) return null;
        return earn(user, badge, day(DateTime.now()));
    }

    public void setQuizGoals(User user, List<Goal> goals) {
        // Selects from today's midnight to Sunday in one transaction; the applied flag is set in a
        // second one.
        select(user, goals, DateTime.now().withTimeAtStartOfDay());
        write(() -> user.hasAppliedQuizCode = true);
    }

    /** Removes the user and every row that belongs to them; content stays. */
    public void deleteUserData(String userId) {
        // All seven deletes share one transaction, so the user's rows are never left half removed.
        write(() -> {
            realm.where(Selection.class).equalTo("user.id", userId).findAll().deleteAllFromRealm();
            realm.where(Completion.class).equalTo("user.id", userId).findAll().deleteAllFromRealm();
            realm.where(Earning.class).equalTo("user.id", userId).findAll().deleteAllFromRealm();
            realm.where(ChallengeProgress.class).equalTo("user.id", userId).findAll().deleteAllFromRealm();
            realm.where(Favorite.class).equalTo("userId", userId).findAll().deleteAllFromRealm();
            realm.where(Reminder.class).equalTo("userId", userId).findAll().deleteAllFromRealm();
            realm.where(User.class).equalTo("id", userId).findAll().deleteAllFromRealm();
        });
    }

    /* GOALS AND TIPS */

    public Goal goal(String goalId) {
        return realm.where(Goal.class).equalTo("id", goalId).findFirst();
    }

    public Flowable<RealmResults<Goal>> goals() {
        // Soft-deleted goals are left out here, while goal(id) finds any goal.
        return realm.where(Goal.class).isNull("deletedAt").sort("id").findAllAsync().asFlowable();
    }

    public Flowable<RealmResults<Goal>> goals(FoodGroup foodGroup) {
        return realm.where(Goal.class).equalTo("foodGroupType", foodGroup.foodGroupType).isNull("deletedAt")
                .sort("id").findAllAsync().asFlowable();
    }

    public List<Goal> goalsSync() {
        // Runs on the calling thread and returns live results.
        return realm.where(Goal.class).isNull("deletedAt").sort("id").findAll();
    }

    public List<Goal> goalsSync(FoodGroup foodGroup) {
        return realm.where(Goal.class).equalTo("foodGroupType", foodGroup.foodGroupType).isNull("deletedAt")
                .sort("id").findAll();
    }

    public void addGoals(List<Goal> goals) {
        write(() -> realm.copyToRealmOrUpdate(goals));
    }

    public Tip tip(String tipId) {
        return realm.where(Tip.class).equalTo("id", tipId).findFirst();
    }

    /* SELECTIONS: one row per goal and day */

    public RealmResults<Selection> selections(String userId) {
        // Unselected rows too, in day order.
        return realm.where(Selection.class).equalTo("user.id", userId).sort("selectedOn").findAll();
    }

    public RealmResults<Selection> activeSelections(String userId) {
        // Every selected row on every day.
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("isSelected", true).findAll();
    }

    public RealmResults<Selection> activeSelections(String userId, DateTime date) {
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("isSelected", true)
                .equalTo("selectedOn", day(date)).findAll();
    }

    public RealmResults<Selection> activeSelections(String userId, FoodGroup foodGroup, DateTime date) {
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("isSelected", true)
                .equalTo("selectedOn", day(date)).equalTo("goal.foodGroupType", foodGroup.foodGroupType).findAll();
    }

    /**
     * Matches exactly the day strings given, not a range: passing a week's first and last day
     * finds only those two days.
     */
    public List<Selection> activeSelectionsBetween(String userId, String[] dates) {
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("isSelected", true)
                .in("selectedOn", dates).findAll();
    }

    public List<Selection> activeSelectionsBetween(String userId, FoodGroup foodGroup, String[] dates) {
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("isSelected", true)
                .in("selectedOn", dates).equalTo("goal.foodGroupType", foodGroup.foodGroupType).findAll();
    }

    public Selection earliestActiveSelection(String userId) {
        // Ascending day strings are date order, so this is the earliest selected row, or null.
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("isSelected", true)
                .sort("selectedOn").findFirst();
    }

    public Selection selection(String userId, String goalId, DateTime date) {
        return realm.where(Selection.class).equalTo("user.id", userId).equalTo("goalId", goalId)
                .equalTo("selectedOn", day(date)).findFirst();
    }

    /**
     * Toggles a goal from the given day to the end of its week: selected if it was not selected
     * on that day, else unselected. Returns the changed rows, the given day's first.
     */
    public List<Selection> select(User user, Goal goal, DateTime date) {
        Selection current = selection(user.id, goal.id, date);
        // No row, or an unselected row, means select; a selected row means unselect.
        boolean selected = current == null || !current.isSelected;
        List<Selection> changed = new ArrayList<>();
        // Filled inside the transaction, so the caller gets the managed rows.
        write(() -> changed.addAll(setSelected(user, goal, date, selected)));
        return changed;
    }

    /** Selects each goal from the given day to the end of its week; returns the changed rows. */
    public List<Selection> select(User user, List<Goal> goals, DateTime date) {
        List<Selection> changed = new ArrayList<>();
        write(() -> {
            for (Goal goal : goals) {
                changed.addAll(setSelected(user, goal, date, true));
            }
        });
        return changed;
    }

    private List<Selection> setSelected(User user, Goal goal, DateTime date, boolean selected) {
        List<Selection> changed = new ArrayList<>();
        // Walks the day to Sunday: a missing row while unselecting is skipped, a row already in
        // the wanted state is skipped, and every other row is set, marked for push and returned.
        for (String day : restOfWeek(date)) {
            Selection row = realm.where(Selection.class).equalTo("user.id", user.id).equalTo("goalId", goal.id)
                    .equalTo("selectedOn", day).findFirst();
            if (row == null) {
                if (!selected) continue;
                // Missing days get a new row: selecting on a Friday with a row only for Friday
                // creates Saturday and Sunday.
                row = realm.copyToRealmOrUpdate(new Selection(user, goal, day));
            } else if (row.isSelected == selected) {
                continue;
            }
            row.isSelected = selected;
            row.updatedAt = null;
            changed.add(row);
        }
        return changed;
    }

    /* COMPLETIONS AND STREAKS */

    public Completion completion(String userId, String goalId, DateTime date) {
        return realm.where(Completion.class).equalTo("user.id", userId).equalTo("goalId", goalId)
                .equalTo("completedOn", day(date)).findFirst();
    }

    /** Toggles the goal done on that day; returns the row. */
    public Completion complete(User user, Goal goal, DateTime date) {
        // Looked up before the transaction; the row found is changed inside it.
        Completion current = completion(user.id, goal.id, date);
        Completion[] result = new Completion[1];
        write(() -> {
            Completion row = current;
            if (row == null) {
                row = realm.copyToRealmOrUpdate(new Completion(user, goal, day(date)));
            } else {
                // Only an existing row is flipped; a new row keeps the flag its constructor gives
                // it.
                row.isCompleted = !row.isCompleted;
            }
            // Marked for push whether created or flipped.
            row.updatedAt = null;
            result[0] = row;
        });
        return result[0];
    }

    private io.realm.RealmQuery<Completion> finished(String userId) {
        return realm.where(Completion.class).equalTo("user.id", userId).equalTo("isCompleted", true);
    }

    public List<Completion> finishedCompletions(String userId) {
        return finished(userId).findAll();
    }

    public RealmResults<Completion> finishedCompletions(String userId, DateTime date) {
        // Finished rows of one day only.
        return finished(userId).equalTo("completedOn", day(date)).findAll();
    }

    public RealmResults<Completion> finishedCompletions(String userId, String goalId, DateTime date) {
        return finished(userId).equalTo("goalId", goalId).equalTo("completedOn", day(date)).findAll();
    }

    public RealmResults<Completion> finishedCompletions(String userId, FoodGroup foodGroup, DateTime date) {
        return finished(userId).equalTo("goal.foodGroupType", foodGroup.foodGroupType)
                .equalTo("completedOn", day(date)).findAll();
    }

    public List<Completion> finishedCompletionsBetween(String userId, String[] dates) {
        return finished(userId).in("completedOn", dates).findAll();
    }

    public List<Completion> finishedCompletionsBetween(String userId, FoodGroup foodGroup, String[] dates) {
        return finished(userId).equalTo("goal.foodGroupType", foodGroup.foodGroupType).in("completedOn", dates).findAll();
    }

    public RealmResults<Completion> finishedCompletionsBetween(String userId, String goalId, String[] dates) {
        return finished(userId).equalTo("goalId", goalId).in("completedOn", dates).findAll();
    }

    /**
     * The TreeSet keeps days sorted and merges repeats: two goals finished on one day count once.
     */
    private Set<String> finishedDays(String userId, FoodGroup foodGroup) {
        Set<String> days = new TreeSet<>();
        for (Completion completion : finishedCompletions(userId)) {
            // With a group given, completions without a goal are skipped.
            if (foodGroup == null || (completion.goal != null
                    && foodGroup.foodGroupType.equals(completion.goal.foodGroupType))) {
                days.add(completion.completedOn);
            }
        }
        return days;
    }

    /** Consecutive days with a finished goal, ending on the given day, not before the first. */
    private static int run(Set<String> days, LocalDate first, LocalDate last) {
        int streak = 0;
        // Counts back from last while each day has a finished goal and is not before first;
        // LocalDate.toString() is yyyy-MM-dd like completedOn. Days Mon, Tue, Wed with last Wed
        // give 3; with last Thu give 0.
        for (LocalDate day = last; (first == null || !day.isBefore(first)) && days.contains(day.toString()); day = day.minusDays(1)) {
            streak++;
        }
        return streak;
    }

    public int streak(String userId, DateTime date) {
        // The run must end on the given day itself; a day without a finished goal gives 0.
        return run(finishedDays(userId, null), null, date.toLocalDate());
    }

    public int streak(String userId, DateTime date, FoodGroup foodGroup) {
        return run(finishedDays(userId, foodGroup), null, date.toLocalDate());
    }

    public int streak(String userId, LocalDateTime start, LocalDateTime end) {
        // A null start means no lower bound.
        return run(finishedDays(userId, null), start == null ? null : start.toLocalDate(), end.toLocalDate());
    }

    /** The longest run of days with a finished goal inside the challenge, up to today. */
    public int streak(String userId, Challenge challenge) {
        LocalDateTime startsAt = challenge.startsAt();
        LocalDateTime endsAt = challenge.endsAt();
        LocalDate first = startsAt == null ? null : startsAt.toLocalDate();
        // The window ends today or on the challenge's end day, whichever comes first.
        LocalDate last = LocalDate.now();
        if (endsAt != null && endsAt.toLocalDate().isBefore(last)) last = endsAt.toLocalDate();
        Set<String> days = finishedDays(userId, null);
        int longest = 0;
        // Each finished day inside the window is tried as the end of a run: days Mon, Tue, Thu,
        // Fri, Sat give 3.
        for (String day : days) {
            LocalDate date = LocalDate.parse(day);
            if ((first == null || !date.isBefore(first)) && !date.isAfter(last)) {
                longest = Math.max(longest, run(days, first, date));
            }
        }
        return longest;
    }

    /** Whether the day's finished goals fill the plate: every food group has one. */
    public boolean myPlateStreak(String userId, DateTime date) {
        Set<String> groups = new HashSet<>();
        // Collects the food-group types finished that day; completions without a goal add nothing.
        for (Completion completion : finishedCompletions(userId, date)) {
            if (completion.goal != null) groups.add(completion.goal.foodGroupType);
        }
        for (FoodGroup foodGroup : FoodGroup.foodGroups()) {
            // Any food group missing from that day returns false.
            if (!groups.contains(foodGroup.foodGroupType)) return false;
        }
        return true;
    }

    /** The number of days with at least one finished goal. */
    public int activeDays(String userId) {
        // Distinct days across all food groups.
        return finishedDays(userId, null).size();
    }

    /* BADGES AND EARNINGS */

    public Badge badge(String badgeId) {
        // A null id returns null, so a challenge's badgeId can be passed unchecked.
        if (badgeId == null) return null;
        return realm.where(Badge.class).equalTo("id", badgeId).findFirst();
    }

    public Flowable<RealmResults<Badge>> badgesAsync() {
        return realm.where(Badge.class).sort("order").findAllAsync().asFlowable();
    }

    public RealmResults<BadgeGroup> badgeGroups() {
        return realm.where(BadgeGroup.class).sort("order").findAll();
    }

    public Flowable<RealmResults<BadgeGroup>> badgeGroupsAsync() {
        return realm.where(BadgeGroup.class).sort("order").findAllAsync().asFlowable();
    }

    public List<Badge> badgeGroupBadges(String badgeGroupId) {
        return realm.where(Badge.class).equalTo("badgeGroupId", badgeGroupId).sort("order").findAll();
    }

    public void addBadges(List<Badge> badges) {
        write(() -> realm.copyToRealmOrUpdate(badges));
    }

    public void addBadgeGroups(List<BadgeGroup> badgeGroups) {
        write(() -> realm.copyToRealmOrUpdate(badgeGroups));
    }

    public Earning earn(User user, Badge badge, String earnedOn) {
        Earning[] earning = new Earning[1];
        write(() -> {
            // The row starts marked for push; copyToRealmOrUpdate overwrites a row with the same
            // primary key and returns the managed copy handed back here.
            Earning row = new Earning(user, badge, earnedOn);
            row.updatedAt = null;
            earning[0] = realm.copyToRealmOrUpdate(row);
        });
        return earning[0];
    }

    public List<Earning> earnings(String userId) {
        return realm.where(Earning.class).equalTo("user.id", userId).findAll();
    }

    public List<Earning> earnings(String userId, Badge badge) {
        // Earnings hold the badge id in badgeType.
        return realm.where(Earning.class).equalTo("user.id", userId).equalTo("badgeType", badge.id).findAll();
    }

    /** Earnings dated from the start's day up to, not including, the end's day. */
    public List<Earning> earnings(String userId, DateTime start, DateTime end) {
        List<Earning> earnings = new ArrayList<>();
        for (Earning earning : earnings(userId)) {
            // Start day included, end day excluded, by string compare; earnings without a day are
            // skipped. Start on a Monday and end on the next Monday gives those seven days.
            if (earning.earnedOn != null && earning.earnedOn.compareTo(day(start)) >= 0
                    && earning.earnedOn.compareTo(day(end)) < 0) {
                earnings.add(earning);
            }
        }
        return earnings;
    }

    public boolean hasEarned(String userId, Badge badge) {
        // A null badge counts as never earned.
        return badge != null && !earnings(userId, badge).isEmpty();
    }

    public boolean hasEarnedBetween(String userId, Badge badge, String[] dates) {
        // One earning on any listed day is enough.
        return badge != null && realm.where(Earning.class).equalTo("user.id", userId)
                .equalTo("badgeType", badge.id).in("earnedOn", dates).findFirst() != null;
    }

    /* CHALLENGES */

    public Challenge challenge(String challengeId) {
        // Finds soft-deleted challenges too.
        return realm.where(Challenge.class).equalTo("id", challengeId).findFirst();
    }

    public List<Challenge> challenges() {
        return realm.where(Challenge.class).isNull("deletedAt").sort("id").findAll();
    }

    /** Running now: active and not ended. */
    public List<Challenge> activeChallenges() {
        List<Challenge> challenges = new ArrayList<>();
        for (Challenge challenge : challenges()) {
            // Both checks are made by Challenge itself and both must pass.
            if (challenge.isActive() && !challenge.hasEnded()) challenges.add(challenge);
        }
        return challenges;
    }

    /** Not ended yet, those still to come included. */
    public List<Challenge> currentChallenges() {
        List<Challenge> challenges = new ArrayList<>();
        for (Challenge challenge : challenges()) {
            if (!challenge.hasEnded()) challenges.add(challenge);
        }
        return challenges;
    }

    public List<Challenge> pastChallenges() {
        List<Challenge> challenges = new ArrayList<>();
        for (Challenge challenge : challenges()) {
            if (challenge.hasEnded()) challenges.add(challenge);
        }
        return challenges;
    }

    public Challenge quizChallenge() {
        // The first non-deleted challenge of the quiz type, or null.
        return realm.where(Challenge.class).equalTo("challengeType", Challenge.QUIZ).isNull("deletedAt").findFirst();
    }

    public Challenge challengeFromBadge(String badgeId) {
        // Unlike challenges(), soft-deleted challenges are included.
        return realm.where(Challenge.class).equalTo("badgeId", badgeId).findFirst();
    }

    public List<Challenge> challengesFromBadge(String badgeId) {
        return realm.where(Challenge.class).equalTo("badgeId", badgeId).findAll();
    }

    public void addChallenges(List<Challenge> challenges) {
        write(() -> realm.copyToRealmOrUpdate(challenges));
    }

    /* CHALLENGE PROGRESS */

    public ChallengeProgress challengeProgress(String userId, String challengeId) {
        return realm.where(ChallengeProgress.class).equalTo("user.id", userId).equalTo("challengeId", challengeId)
                .findFirst();
    }

    public boolean isEnrolled(String userId, String challengeId) {
        ChallengeProgress progress = challengeProgress(userId, challengeId);
        return progress != null && progress.isEnrolled;
    }

    /** Completed once the user has earned the challenge's badge, whatever its type. */
    public boolean hasCompletedChallenge(String userId, String challengeId) {
        Challenge challenge = challenge(challengeId);
        // A missing challenge gives false, and so does one with no badge, through badge(null).
        return challenge != null && hasEarned(userId, badge(challenge.badgeId));
    }

    public ChallengeProgress progress(User user, Challenge challenge, Completion completion) {
        return changeProgress(user, challenge, progress -> {
            // Each completion id is added once, so a repeat call changes only updatedAt.
            if (!progress.completionIds.contains(completion.id)) progress.completionIds.add(completion.id);
        });
    }

    public ChallengeProgress progress(User user, Challenge challenge, Earning earning) {
        return changeProgress(user, challenge, progress -> {
            if (!progress.earningIds.contains(earning.id)) progress.earningIds.add(earning.id);
        });
    }

    public ChallengeProgress startChallenge(User user, Challenge challenge) {
        // Creates the row if needed, then sets the flag.
        return changeProgress(user, challenge, progress -> progress.isEnrolled = true);
    }

    public ChallengeProgress leaveChallenge(User user, Challenge challenge) {
        return changeProgress(user, challenge, progress -> progress.isEnrolled = false);
    }

    /** A new challenge was announced: non-popup challenges enrol the user at once. */
    public ChallengeProgress alertChallengeStart(User user, Challenge challenge) {
        ChallengeProgress[] result = new ChallengeProgress[1];
        write(() -> {
            // Builds a fresh row, enrolled only when the challenge is not a popup;
            // copyToRealmOrUpdate replaces a row with the same primary key instead of merging into
            // it.
            ChallengeProgress progress = new ChallengeProgress(user, challenge, !challenge.isPopup);
            progress.updatedAt = null;
            result[0] = realm.copyToRealmOrUpdate(progress);
        });
        return result[0];
    }

    public ChallengeProgress alertChallengeEnd(User user, Challenge challenge) {
        return changeProgress(user, challenge, progress -> progress.didAlertEnd = true);
    }

    private interface ProgressChange {
        void apply(ChallengeProgress progress);
    }

    /** Finds or starts the user's progress in the challenge and changes it. */
    private ChallengeProgress changeProgress(User user, Challenge challenge, ProgressChange change) {
        ChallengeProgress[] result = new ChallengeProgress[1];
        write(() -> {
            // Looked up inside the transaction, so it sees the Realm's current state.
            ChallengeProgress progress = challengeProgress(user.id, challenge.id);
            if (progress == null) {
                // A new row starts enrolled, even for leaveChallenge, whose change then sets it
                // false.
                progress = realm.copyToRealmOrUpdate(new ChallengeProgress(user, challenge, true));
            }
            change.apply(progress);
            // Every change marks the row for push.
            progress.updatedAt = null;
            result[0] = progress;
        });
        return result[0];
    }

    /* FAVORITES */

    public List<Favorite> favorites(String userId) {
        return realm.where(Favorite.class).equalTo("userId", userId).equalTo("isFavorite", true).findAll();
    }

    public List<Favorite> favorites(String userId, FoodGroup foodGroup) {
        List<Favorite> favorites = new ArrayList<>();
        for (Favorite favorite : favorites(userId)) {
            // Goes through the tip to its goal; favorites without a tip or a goal are left out.
            Goal goal = favorite.tip == null ? null : goal(favorite.tip.goalId);
            if (goal != null && foodGroup.foodGroupType.equals(goal.foodGroupType)) favorites.add(favorite);
        }
        return favorites;
    }

    public boolean isFavorite(String userId, String tipId) {
        return realm.where(Favorite.class).equalTo("userId", userId).equalTo("tipId", tipId)
                .equalTo("isFavorite", true).findFirst() != null;
    }

    public Favorite toggleFavorite(User user, Tip tip) {
        // Found whatever its flag, so an unfavorited tip reuses its row.
        Favorite current = realm.where(Favorite.class).equalTo("userId", user.id).equalTo("tipId", tip.id).findFirst();
        Favorite[] result = new Favorite[1];
        write(() -> {
            Favorite favorite = current;
            if (favorite == null) {
                favorite = realm.copyToRealmOrUpdate(new Favorite(user, tip));
            } else {
                favorite.isFavorite = !favorite.isFavorite;
            }
            // deletedAt follows the flag: cleared when favorited, stamped now when not.
            favorite.deletedAt = favorite.isFavorite ? null : new Date();
            favorite.updatedAt = null;
            result[0] = favorite;
        });
        return result[0];
    }

    /* REMINDERS */

    public RealmResults<Reminder> pendingReminders(String userId, String reminderType) {
        return realm.where(Reminder.class).equalTo("userId", userId).equalTo("reminderType", reminderType)
                .greaterThan("triggeredAt", new Date()).findAll();
    }

    /** Reminders of a food group are stored under the type with the group's name after a dash. */
    public RealmResults<Reminder> pendingReminders(String userId, String reminderType, FoodGroup foodGroup) {
        // A type X with food-group type Y is looked up as X-Y.
        return pendingReminders(userId, reminderType + "-" + foodGroup.foodGroupType);
    }

    public RealmResults<Reminder> getReminders(String userId, String reminderType) {
        // Fired and pending, archived or not.
        return realm.where(Reminder.class).equalTo("userId", userId).equalTo("reminderType", reminderType).findAll();
    }

    public void deletePendingReminders(RealmResults<Reminder> reminders) {
        // Deletes the given results in one transaction; they must belong to this Realm.
        write(reminders::deleteAllFromRealm);
    }

    public void addReminder(Reminder reminder) {
        write(() -> {
            // Set before the copy, so the stored row is marked for push.
            reminder.updatedAt = null;
            realm.copyToRealmOrUpdate(reminder);
        });
    }

    /** The inbox: reminders that have fired and are not archived, newest first. */
    public List<Reminder> reminders(String userId) {
        // Fired means triggeredAt at or before now.
        return realm.where(Reminder.class).equalTo("userId", userId).lessThanOrEqualTo("triggeredAt", new Date())
                .isNull("archivedAt").sort("triggeredAt", Sort.DESCENDING).findAll();
    }

    public void archiveReminder(Reminder reminder) {
        write(() -> {
            reminder.archivedAt = new Date();
            reminder.updatedAt = null;
        });
    }

    public void archiveReminders(String userId) {
        // Copied into a plain list before the transaction, so the loop works on a fixed set of
        // rows even as archiving takes them out of the query.
        List<Reminder> inbox = new ArrayList<>(reminders(userId));
        write(() -> {
            for (Reminder reminder : inbox) {
                reminder.archivedAt = new Date();
                reminder.updatedAt = null;
            }
        });
    }

    /* SETTINGS */

    public Setting setting(String key) {
        return realm.where(Setting.class).equalTo("key", key).findFirst();
    }

    public void addSettings(List<Setting> settings) {
        write(() -> realm.copyToRealmOrUpdate(settings));
    }

    /* SYNC */

    private <E extends RealmObject> RealmResults<E> toSync(Class<E> type, String userField, String userId) {
        // A null updatedAt marks the user's local changes the server has not yet accepted.
        return realm.where(type).equalTo(userField, userId).isNull("updatedAt").findAll();
    }

    public RealmResults<Selection> selectionsToSync(String userId) {
        return toSync(Selection.class, "user.id", userId);
    }

    public RealmResults<Completion> completionsToSync(String userId) {
        return toSync(Completion.class, "user.id", userId);
    }

    public RealmResults<Earning> earningsToSync(String userId) {
        return toSync(Earning.class, "user.id", userId);
    }

    public RealmResults<ChallengeProgress> progressionsToSync(String userId) {
        return toSync(ChallengeProgress.class, "user.id", userId);
    }

    public RealmResults<Reminder> remindersToSync(String userId) {
        // Reminders and favorites match on a userId string, the others on a user link.
        return toSync(Reminder.class, "userId", userId);
    }

    public RealmResults<Favorite> favoritesToSync(String userId) {
        return toSync(Favorite.class, "userId", userId);
    }

    /** Stores a page of content, linking tips and challenge reminders to their goals and challenges. */
    public void syncStatic(SyncStaticResponse response) {
        write(() -> {
            // groups name their badges by id only, so the badges come after them
            realm.copyToRealmOrUpdate(response.badgeGroups);
            realm.copyToRealmOrUpdate(response.badges);
            // Challenges and goals are stored before tips and challenge reminders, so the lookups
            // below find those of this same page.
            realm.copyToRealmOrUpdate(response.challenges);
            realm.copyToRealmOrUpdate(response.goals);
            // Uses the managed tips returned by the copy, since only they can go into a RealmList;
            // a tip whose goal is not stored is kept but left unlinked.
            for (Tip tip : realm.copyToRealmOrUpdate(response.tips)) {
                Goal goal = goal(tip.goalId);
                if (goal == null) continue;
                if (goal.tips == null) goal.tips = new RealmList<>();
                // The check keeps a tip from being listed twice when the same page is stored
                // again.
                if (!goal.tips.contains(tip)) goal.tips.add(tip);
            }
            for (ChallengeReminder reminder : realm.copyToRealmOrUpdate(response.challengeReminders)) {
                Challenge challenge = challenge(reminder.challengeId);
                if (challenge == null) continue;
                if (challenge.reminders == null) challenge.reminders = new RealmList<>();
                // Same rule as for tips: a reminder is linked once, and one without a stored
                // challenge stays unlinked.
                if (!challenge.reminders.contains(reminder)) challenge.reminders.add(reminder);
            }
            if (response.settings != null) {
                for (java.util.Map.Entry<String, String> entry : response.settings.entrySet()) {
                    // One row per key and value, overwriting a row with the same primary key.
                    realm.copyToRealmOrUpdate(new Setting(entry.getKey(), entry.getValue()));
                }
            }
        });
    }

    /** Stores a page of the user's rows from the server, linked to the objects they name. */
    public void syncPull(SyncPullResponse response) {
        write(() -> {
            // The user is stored first, so each row below links to the managed user.
            User user = mergeUser(response.user);
            storeRows(user, response.selections, response.completions, response.earnings,
                    response.progressions, response.activities, response.favorites);
        });
    }

    /** Stores the rows the server accepted, with its updated_at, so they are no longer pushed. */
    public void syncPush(SyncPushResponse response) {
        write(() -> {
            User user = mergeUser(response.user);
            // Only each group's success list is stored; a missing group is passed as null and
            // skipped.
            storeRows(user,
                    response.selections == null ? null : response.selections.success,
                    response.completions == null ? null : response.completions.success,
                    response.earnings == null ? null : response.earnings.success,
                    response.progressions == null ? null : response.progressions.success,
                    response.activities == null ? null : response.activities.success,
                    response.favorites == null ? null : response.favorites.success);
        });
    }

    public void finishSync(String userId, Date timestamp) {
        User user = userSync(userId);
        // Without a local user, nothing is stamped.
        if (user != null) write(() -> user.lastSyncedAt = timestamp);
    }

    /** The server's user, keeping what only this device knows. */
    private User mergeUser(User remote) {
        if (remote == null) return null;
        User local = userSync(remote.id);
        if (local != null) {
            if (remote.quizScore == null) remote.quizScore = local.quizScore;
            // The fields only this device keeps always win over the server; quizScore only when
            // the server sends none.
            remote.createdAt = local.createdAt;
            remote.myPlateInteractions = local.myPlateInteractions;
            remote.lastInteractedAt = local.lastInteractedAt;
            remote.lastSyncedAt = local.lastSyncedAt;
        }
        // Returns the managed user, or null when the response has none, in which case rows get a
        // null user.
        return realm.copyToRealmOrUpdate(remote);
    }

    private void storeRows(User user, List<Selection> selections, List<Completion> completions,
                           List<Earning> earnings, List<ChallengeProgress> progressions,
                           List<Reminder> reminders, List<Favorite> favorites) {
        if (selections != null) {
            for (Selection row : selections) {
                row.user = user;
                // Links are rebuilt from ids against local content, and an unknown id leaves the
                // link null; rows keep the server's updatedAt, so they are not pushed again.
                row.goal = goal(row.goalId);
                realm.copyToRealmOrUpdate(row);
            }
        }
        if (completions != null) {
            for (Completion row : completions) {
                row.user = user;
                row.goal = goal(row.goalId);
                realm.copyToRealmOrUpdate(row);
            }
        }
        if (earnings != null) {
            for (Earning row : earnings) {
                row.user = user;
                realm.copyToRealmOrUpdate(row);
            }
        }
        if (progressions != null) {
            for (ChallengeProgress row : progressions) {
                row.user = user;
                row.challenge = challenge(row.challengeId);
                realm.copyToRealmOrUpdate(row);
            }
        }
        if (reminders != null) {
            for (Reminder row : reminders) {
                // Reminders link to a goal and, when given, a challenge, but not to a user.
                row.goal = goal(row.goalId);
                if (row.challengeId != null) row.challenge = challenge(row.challengeId);
                realm.copyToRealmOrUpdate(row);
            }
        }
        if (favorites != null) {
            for (Favorite row : favorites) {
                row.user = user;
                // An unknown tip id leaves the favorite without a tip, so favorites(userId,
                // foodGroup) leaves it out.
                row.tip = tip(row.tipId);
                realm.copyToRealmOrUpdate(row);
            }
        }
    }
}
