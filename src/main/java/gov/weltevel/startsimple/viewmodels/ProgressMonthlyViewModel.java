/*
 * Computes progress statistics and earned badges for a chosen reporting period. A DateRangeData,
 * seeded by the constructor and replaced through the input methods, is resolved together with the
 * current user into a concrete start–end day pair. Resume events, the user and that pair drive two
 * computations. The first produces per-food-group selection and completion counts, daily and
 * weekly averages, the longest streak and the best week. The second groups the user's badge
 * earnings into overall and challenge badges. Results are held in BehaviorSubjects, so late
 * subscribers get the latest values, and badge clicks are forwarded as a request to open that
 * badge.
 */
package gov.weltevel.startsimple.viewmodels;

import android.util.Pair;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.DateHelper;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.BadgesAdapter;
import gov.weltevel.startsimple.ui.adapters.data.BadgeData;
import gov.weltevel.startsimple.ui.adapters.data.ProgressBadgeData;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;
import gov.weltevel.startsimple.viewmodels.data.MonthlyProgressData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public interface ProgressMonthlyViewModel {
    interface Input {
        void onResume();
        void dateRangeType(int type);
        void custom(DateTime start, DateTime end);
    }

    interface Output {
        Observable<MonthlyProgressData> progressData();
        Observable<Integer> dateRangeType();
        Observable<ProgressBadgeData> badgeData();
        Observable<Badge> startBadgeActivity();
    }

    final class ViewModel extends SSViewModel implements Input, Output, BadgesAdapter.Delegate {
        /**
         * Range type codes; any value other than 4, 5 or 6 falls through to the last-month case in
         * the resolver.
         */
        public static final int DATE_RANGE_LAST_MONTH = 3;
        public static final int DATE_RANGE_YEAR_TO_DATE = 4;
        public static final int DATE_RANGE_ALL_TIME = 5;
        public static final int DATE_RANGE_CUSTOM_MONTHLY = 6;

        public final Input input = this;
        public final Output output = this;

        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

        private final BehaviorSubject<MonthlyProgressData> progressDataSubject = BehaviorSubject.create();
        private final BehaviorSubject<DateRangeData> dateRangeDataSubject = BehaviorSubject.create();
        /**
         * Holds the resolved start and end dates of the current range; both are consumed by the
         * progress and badge computations.
         */
        private final BehaviorSubject<Pair<DateTime, DateTime>> dateRangeSubject = BehaviorSubject.create();
        private final BehaviorSubject<Integer> dateRangeTypeSubject = BehaviorSubject.create();
        private final BehaviorSubject<ProgressBadgeData> badgeDataSubject = BehaviorSubject.create();
        private final PublishSubject<Badge> startBadgeActivitySubject = PublishSubject.create();

        public ViewModel(final SSApplication application, final DateRangeData data) {
            super(application);

            final Observable<User> user$ = application().repository().output.userId()
                    .filter(userId -> userId.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(user -> user.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // Turns the requested range type into concrete dates; it reruns whenever the user or
            // the requested range changes.
            Observable.combineLatest(user$, dateRangeDataSubject, (user, dateRangeData) -> {
               final DateTime start, end;
               switch (dateRangeData.dateRangeType) {
                   // Covers the whole current calendar year, from its first day through its last
                   // day at midnight, not just up to today.
                   case DATE_RANGE_YEAR_TO_DATE:
                       final DateTime today = new DateTime().withTimeAtStartOfDay();
                       start = today.dayOfYear().withMinimumValue().withTimeAtStartOfDay();
                       end = today.dayOfYear().withMaximumValue().withTimeAtStartOfDay();
                       break;
                   // Starts at the date of the user's earliest active selection; with no
                   // selection, start equals end (today), giving a zero-length range that the
                   // progress step treats as too short.
                   case DATE_RANGE_ALL_TIME:
                       end = new DateTime().withTimeAtStartOfDay();
                       final Selection selection = store().earliestActiveSelection(user.realmGet$id());
                       if (selection != null) {
                           start = DateHelper.stringDate(selection.realmGet$selectedOn());
                       } else {
                           start = end;
                       }
                       break;
                   // Uses the caller's dates exactly as given, without trimming them to midnight.
                   case DATE_RANGE_CUSTOM_MONTHLY:
                       start = dateRangeData.startDate;
                       end = dateRangeData.endDate;
                       break;
                   // The default label sits above the last-month case, so unknown codes resolve to
                   // the previous calendar month, from its first day to its last.
                   default:
                   case DATE_RANGE_LAST_MONTH:
                       final DateTime lastMonth = new DateTime().minusMonths(1).withTimeAtStartOfDay();
                       start = lastMonth.dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
                       end = lastMonth.dayOfMonth().withMaximumValue().withTimeAtStartOfDay();
                       break;
               }

               return new Pair<>(start, end);
            }).subscribe(dateRangeSubject);

            // Recomputes progress on each resume, user change or range change; ranges of six days
            // or fewer yield a MonthlyProgressData with all fields left at their defaults.
            Observable.combineLatest(onResumeSubject, user$, dateRangeSubject, (current, user, dateRange) -> {
                final MonthlyProgressData progress = new MonthlyProgressData();
                final DateTime start = dateRange.first, end = dateRange.second;
                // daysBetween counts whole days, so a range spanning exactly seven days (gap of 7)
                // is computed while a six-day gap is not.
                if (Days.daysBetween(start, end).getDays() > 6) {
                    final DateTime startOfFirstWeek;
                    // The effective start is the later of the range start and the user's earliest
                    // selection date, or today when there is none, so days before the user began
                    // are not averaged in.
                    DateTime startTemp = new DateTime().withTimeAtStartOfDay();
                    final Selection selection = store().earliestActiveSelection(user.realmGet$id());
                    if (selection != null) {
                        startTemp = DateHelper.stringDate(selection.realmGet$selectedOn());
                    }
                    if (start.isAfter(startTemp)) {
                        startOfFirstWeek = start;
                    } else {
                        startOfFirstWeek = startTemp;
                    }
                    // daily counts, weekly counts within the range, weekly counts including days outside the range
                    final HashMap<String, Integer> hashMap = new HashMap<>();
                    final HashMap<String, Integer> hashMap2 = new HashMap<>();
                    final HashMap<String, Integer> hashMap3 = new HashMap<>();

                    DateTime dateTime = startOfFirstWeek;
                    final ArrayList<String> arrayList = new ArrayList<>();
                    // Collects every day from the effective start up to but excluding end, seeding
                    // its daily count with 0 and its week key in both weekly maps. End is appended
                    // afterwards so it is always included. For example, a Monday start and
                    // Wednesday end give Monday and Tuesday from the loop, then Wednesday. If the
                    // effective start is after end, only end is listed.
                    while (dateTime.isBefore(end)) {
                        final String string = DateHelper.dateString(dateTime);
                        arrayList.add(string);
                        hashMap.put(string, 0);

                        // Element 0 of DateHelper.week serves as the week key, so all days of one
                        // week share a single weekly entry.
                        final String string2 = DateHelper.dateString(DateHelper.week(dateTime).get(0));
                        hashMap2.put(string2, 0);
                        hashMap3.put(string2, 0);

                        dateTime = dateTime.plusDays(1);
                    }
                    arrayList.add(DateHelper.dateString(end));

                    final String[] dateStrings = arrayList.toArray(new String[arrayList.size()]);

                    // Seeding the end day and its week guarantees that the daily map and the total
                    // weekly map are never empty, which keeps the averages below from dividing by
                    // zero.
                    hashMap.put(DateHelper.dateString(end), 0);
                    hashMap2.put(DateHelper.dateString(DateHelper.week(end).get(0)), 0);
                    hashMap3.put(DateHelper.dateString(DateHelper.week(end).get(0)), 0);

                    // Selection counts for each of the five food groups are taken over exactly the
                    // listed days.
                    final List<Selection> fruitSelections = store().activeSelectionsBetween(user.realmGet$id(), new FoodGroup("fruits"), dateStrings);
                    final List<Selection> vegetableSelections = store().activeSelectionsBetween(user.realmGet$id(), new FoodGroup("vegetables"), dateStrings);
                    final List<Selection> grainSelections = store().activeSelectionsBetween(user.realmGet$id(), new FoodGroup("grains"), dateStrings);
                    final List<Selection> proteinFoodSelections = store().activeSelectionsBetween(user.realmGet$id(), new FoodGroup("protein_foods"), dateStrings);
                    final List<Selection> dairySelections = store().activeSelectionsBetween(user.realmGet$id(), new FoodGroup("dairy"), dateStrings);

                    final List<Completion> fruitCompletions = store().finishedCompletionsBetween(user.realmGet$id(), new FoodGroup("fruits"), dateStrings);
                    final List<Completion> vegetableCompletions = store().finishedCompletionsBetween(user.realmGet$id(), new FoodGroup("vegetables"), dateStrings);
                    final List<Completion> grainCompletions = store().finishedCompletionsBetween(user.realmGet$id(), new FoodGroup("grains"), dateStrings);
                    final List<Completion> proteinFoodCompletions = store().finishedCompletionsBetween(user.realmGet$id(), new FoodGroup("protein_foods"), dateStrings);
                    final List<Completion> dairyCompletions = store().finishedCompletionsBetween(user.realmGet$id(), new FoodGroup("dairy"), dateStrings);

                    // The size of this all-groups query becomes the reported total; the same rows
                    // feed the daily and weekly tallies below.
                    final List<Completion> completions = store().finishedCompletionsBetween(user.realmGet$id(), dateStrings);
                    progress.totalCompletions = completions.size();

                    for (final Completion completion : completions) {
                        // Adds one to the completion day's daily count, starting at 1 if that day
                        // had no entry.
                        final Integer daily = hashMap.get(completion.realmGet$completedOn());
                        if (daily != null) {
                            hashMap.put(completion.realmGet$completedOn(), daily + 1);
                        } else {
                            hashMap.put(completion.realmGet$completedOn(), 1);
                        }

                        // Each completion counts toward its week in both weekly maps: the in-range
                        // map used for the best week, and the total map that later also absorbs
                        // days outside the range.
                        final String weekString1 = DateHelper.dateString(DateHelper.week(DateHelper.stringDate(completion.realmGet$completedOn())).get(0));
                        final Integer weekly = hashMap2.get(weekString1);
                        if (weekly != null) {
                            hashMap2.put(weekString1, weekly + 1);
                        } else {
                            hashMap2.put(weekString1, 1);
                        }

                        final Integer total = hashMap3.get(weekString1);
                        if (total != null) {
                            hashMap3.put(weekString1, total + 1);
                        } else {
                            hashMap3.put(weekString1, 1);
                        }
                    }

                    // When the first week begins before the effective start, completions on those
                    // earlier days of that week are added to the total weekly map only. For
                    // example, if the week key falls two days earlier, those two days are queried
                    // so the first week's average covers the full week.
                    final DateTime weekStart = DateHelper.week(startOfFirstWeek).get(0);
                    if (weekStart.isBefore(startOfFirstWeek)) {
                        final List<String> tempStrings = new ArrayList<>();
                        DateTime temp = weekStart;
                        while (temp.isBefore(startOfFirstWeek)) {
                            tempStrings.add(DateHelper.dateString(temp));
                            temp = temp.plusDays(1);
                        }
                        final String[] tempDateStrings = tempStrings.toArray(new String[tempStrings.size()]);
                        for (final Completion completion : store().finishedCompletionsBetween(user.realmGet$id(), tempDateStrings)) {
                            final String weekString1 = DateHelper.dateString(DateHelper.week(DateHelper.stringDate(completion.realmGet$completedOn())).get(0));
                            final Integer total = hashMap3.get(weekString1);
                            if (total != null) {
                                hashMap3.put(weekString1, total + 1);
                            } else {
                                hashMap3.put(weekString1, 1);
                            }
                        }
                    }

                    // Element 6 of DateHelper.week is taken as the week's last day; the days after
                    // end through that day are added to the total weekly map. The loop stops
                    // before weekEnd, so weekEnd is appended separately.
                    final DateTime weekEnd = DateHelper.week(end).get(6);
                    if (weekEnd.isAfter(end)) {
                        final List<String> tempStrings = new ArrayList<>();
                        DateTime temp = end.plusDays(1);
                        while (temp.isBefore(weekEnd)) {
                            tempStrings.add(DateHelper.dateString(temp));
                            temp = temp.plusDays(1);
                        }
                        tempStrings.add(DateHelper.dateString(weekEnd));

                        final String[] tempDateStrings = tempStrings.toArray(new String[tempStrings.size()]);
                        for (final Completion completion : store().finishedCompletionsBetween(user.realmGet$id(), tempDateStrings)) {
                            final String weekString1 = DateHelper.dateString(DateHelper.week(DateHelper.stringDate(completion.realmGet$completedOn())).get(0));
                            final Integer total = hashMap3.get(weekString1);
                            if (total != null) {
                                hashMap3.put(weekString1, total + 1);
                            } else {
                                hashMap3.put(weekString1, 1);
                            }
                        }
                    }

                    final int numFruitSelections = fruitSelections.size();
                    final int numVegetableSelections = vegetableSelections.size();
                    final int numGrainSelections = grainSelections.size();
                    final int numProteinFoodSelections = proteinFoodSelections.size();
                    final int numDairySelections = dairySelections.size();

                    final int numFruitCompletions = fruitCompletions.size();
                    final int numVegetableCompletions = vegetableCompletions.size();
                    final int numGrainCompletions = grainCompletions.size();
                    final int numProteinFoodCompletions = proteinFoodCompletions.size();
                    final int numDairyCompletions = dairyCompletions.size();

                    // Copies the ten per-group counts into the result unchanged.
                    progress.fruitSelections = numFruitSelections;
                    progress.vegetableSelections = numVegetableSelections;
                    progress.grainSelections = numGrainSelections;
                    progress.proteinFoodSelections = numProteinFoodSelections;
                    progress.dairySelections = numDairySelections;

                    progress.fruitCompletions = numFruitCompletions;
                    progress.vegetableCompletions = numVegetableCompletions;
                    progress.grainCompletions = numGrainCompletions;
                    progress.proteinFoodCompletions = numProteinFoodCompletions;
                    progress.dairyCompletions = numDairyCompletions;

                    int totalCompletions = 0;
                    int currentStreak = 0;
                    int longestStreak = 0;

                    // Walks the listed days in date order and queries each day's completions
                    // separately. A day with at least one completion extends the current run, and
                    // a day with none resets it. For example, per-day counts of 1, 2, 0, 3 give a
                    // longest streak of 2.
                    for (final String dateString : arrayList) {
                        final DateTime dateTime2 = DateHelper.stringDate(dateString);
                        final int numCompletions = store().finishedCompletions(user.realmGet$id(), dateTime2).size();
                        totalCompletions += numCompletions;
                        if (numCompletions > 0) {
                            currentStreak += 1;
                            if (currentStreak > longestStreak) {
                                longestStreak = currentStreak;
                            }
                        } else {
                            currentStreak = 0;
                        }
                    }

                    // Averages the per-day query totals over the number of daily keys. For
                    // example, 14 completions across 7 listed days gives 2.0.
                    progress.avgDailyGoals = (float) totalCompletions / hashMap.size();
                    progress.streak = longestStreak;

                    int totalWeeks = 0;
                    for (int weeks : hashMap3.values()) {
                        totalWeeks += weeks;
                    }
                    // Divides completions in the full weeks touched by the range by the number of
                    // those weeks. For example, three weeks totaling 30 give 10.0.
                    progress.avgWeeklyGoals = (float) totalWeeks / hashMap3.size();

                    // The best week uses only in-range counts, so completions from padding days
                    // outside the range never raise it.
                    int tempMax = 0;
                    for (int count : hashMap2.values()) {
                        if (count > tempMax) {
                            tempMax = count;
                        }
                    }
                    // Stays 0 when no in-range completion exists, because every seeded week count
                    // starts at 0.
                    progress.maxWeeklyGoals = tempMax;
                }
                return progress;
            }).subscribe(progressDataSubject);

            // Also waits on the range type, because the type decides whether repeat earnings are
            // shown as a count.
            Observable.combineLatest(onResumeSubject, user$, dateRangeTypeSubject, dateRangeSubject, (current, user, type, dateRange) -> {
                final List<BadgeData> overallData = new ArrayList<>(), challengeData = new ArrayList<>();
                // The upper bound is the start of the day after end, so earnings made at any time
                // on the end day are before it.
                final List<Earning> earnings = store().earnings(user.realmGet$id(), dateRange.first.withTimeAtStartOfDay(),
                        dateRange.second.plusDays(1).withTimeAtStartOfDay());
                // Tallies earnings per badge type; a type's first earning sets its count to 1 and
                // each repeat adds one.
                final Map<String, Integer> multiMap = new HashMap<>();
                for (Earning earning : earnings) {
                    if (multiMap.containsKey(earning.realmGet$badgeType())) {
                        Integer integer = multiMap.getOrDefault(earning.realmGet$badgeType(), 0);
                        if (integer != null) {
                            multiMap.put(earning.realmGet$badgeType(), integer + 1);
                        } else {
                            multiMap.put(earning.realmGet$badgeType(), 1);
                        }
                    } else {
                        multiMap.put(earning.realmGet$badgeType(), 1);
                    }
                }

                for (Map.Entry<String, Integer> entry : multiMap.entrySet()) {
                    int count;
                    // Only the all-time view shows how often a badge was earned; other ranges list
                    // each earned badge once. A badge earned three times shows 3 under all time
                    // and 1 otherwise.
                    if (type == DATE_RANGE_ALL_TIME) {
                        count = entry.getValue();
                    } else {
                        count = 1;
                    }
                    final Badge badge = store().badge(entry.getKey());
                    if (badge.realmGet$isChallenge()) {
                        challengeData.add(new BadgeData(badge, true, count));
                    } else {
                        overallData.add(new BadgeData(badge, true, count));
                    }
                }
                // Overall badges are listed in ascending order of their order field.
                Collections.sort(overallData, (data1, data2) -> Integer.compare(data1.badge.realmGet$order(), data2.badge.realmGet$order()));
                // Challenge badges are ordered newest first by the latest end time among the
                // challenges linked to each badge. This comparator queries the store on every
                // comparison. If either badge has no linked challenge, it returns 0, and because
                // Collections.sort is stable, that pair keeps its earlier relative order.
                Collections.sort(challengeData, (data1, data2) -> {
                    LocalDateTime endTime1 = null;
                    LocalDateTime endTime2 = null;
                    for (Challenge challenge : store().challengesFromBadge(data1.badge.realmGet$id())) {
                        if (endTime1 == null) {
                            endTime1 = challenge.endsAt();
                        } else if (challenge.endsAt().isAfter(endTime1)) {
                            endTime1 = challenge.endsAt();
                        }
                    }
                    for (Challenge challenge : store().challengesFromBadge(data2.badge.realmGet$id())) {
                        if (endTime2 == null) {
                            endTime2 = challenge.endsAt();
                        } else if (challenge.endsAt().isAfter(endTime2)) {
                            endTime2 = challenge.endsAt();
                        }
                    }
                    if (endTime1 != null && endTime2 != null) {
                        return endTime2.compareTo(endTime1);
                    } else {
                        return 0;
                    }
                });
                return new ProgressBadgeData(overallData, challengeData);
            }).subscribe(badgeDataSubject);

            // The published range type is derived from the same DateRangeData, so it always
            // matches the range being resolved.
            dateRangeDataSubject.map(data2 -> data2.dateRangeType).subscribe(dateRangeTypeSubject);

            // Emitted last, after every chain is wired, so the initial range starts the date
            // resolution and the type output.
            dateRangeDataSubject.onNext(data);
        }

        /* Inputs */
        @Override public void onResume() { onResumeSubject.onNext(true); }

        /* Inputs */
        @Override
        public void dateRangeType(int type) {
            // Preset types carry no dates; their dates are computed in the resolver's switch.
            DateRangeData data = new DateRangeData(type, null, null);
            dateRangeDataSubject.onNext(data);
        }

        /* Outputs */
        @Override public Observable<MonthlyProgressData> progressData() { return progressDataSubject; }
        @Override public Observable<Integer> dateRangeType() { return dateRangeTypeSubject; }

        /* Inputs */
        @Override
        public void custom(DateTime start, DateTime end) {
            // Sends the caller's start and end with the custom type, which the resolver uses
            // without change.
            final DateRangeData data = new DateRangeData(DATE_RANGE_CUSTOM_MONTHLY, start, end);
            dateRangeDataSubject.onNext(data);
        }

        /* Outputs */
        @Override public Observable<ProgressBadgeData> badgeData() { return badgeDataSubject; }
        @Override public Observable<Badge> startBadgeActivity() { return startBadgeActivitySubject; }

        /* BadgesAdapter.Delegate */
        @Override public void clickBadge(final Badge badge) { startBadgeActivitySubject.onNext(badge); }
    }
}
