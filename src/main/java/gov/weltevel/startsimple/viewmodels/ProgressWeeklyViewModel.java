/*
 * Builds weekly progress for a screen: bar-chart data of daily completions with goal, average and
 * streak figures compared with the previous week, and the badges earned in the chosen range split
 * into group badges and challenge badges. A DateRangeData, made of a range type and optional
 * dates, enters dateRangeDataSubject. It is mapped to a start/end pair in dateRangeSubject and to
 * its type in dateRangeTypeSubject. The progress and badge outputs combine that pair with the
 * onResume signal and the current user. The constructor wires every stream before it pushes the
 * initial range, but the outputs still wait for the first onResume call and a valid user.
 */
package gov.weltevel.startsimple.viewmodels;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.model.GradientColor;
import com.github.mikephil.charting.utils.MPPointF;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.DateHelper;
import gov.weltevel.startsimple.libs.IntegerValueFormatter;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.BadgesAdapter;
import gov.weltevel.startsimple.ui.adapters.data.BadgeData;
import gov.weltevel.startsimple.ui.adapters.data.ProgressBadgeData;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;
import gov.weltevel.startsimple.viewmodels.data.WeeklyProgressData;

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

public interface ProgressWeeklyViewModel {
    interface Input {
        void onResume();

        void dateRangeType(int selectedDateRangeTypePosition);

        void custom(@NonNull DateTime dateStart, @NonNull DateTime dateEnd);
    }

    interface Output {
        Observable<WeeklyProgressData> progressData();

        Observable<Integer> dateRangeType();

        Observable<ProgressBadgeData> badgeData();

        Observable<Badge> startBadgeActivity();
    }

    final class ViewModel extends SSViewModel implements Input, Output, BadgesAdapter.Delegate {
        /**
         * Range types arrive as selection positions. Any value other than last week or custom
         * falls to the default case and is treated as this week.
         */
        public static final int DATE_RANGE_THIS_WEEK = 0;
        public static final int DATE_RANGE_LAST_WEEK = 1;
        public static final int DATE_RANGE_CUSTOM_WEEKLY = 2;

        public final Input input = this;
        public final Output output = this;

        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final BehaviorSubject<WeeklyProgressData> progressDataSubject = BehaviorSubject.create();
        /**
         * Holds the latest range request. Both the dates pair and the type output are derived from
         * it.
         */
        private final BehaviorSubject<DateRangeData> dateRangeDataSubject = BehaviorSubject.create();
        private final BehaviorSubject<Pair<DateTime, DateTime>> dateRangeSubject = BehaviorSubject.create();
        private final BehaviorSubject<Integer> dateRangeTypeSubject = BehaviorSubject.create();
        private final BehaviorSubject<ProgressBadgeData> badgeDataSubject = BehaviorSubject.create();
        private final PublishSubject<Badge> startBadgeActivitySubject = PublishSubject.create();


        /**
         * The dateRangeData argument is the initial range. It is pushed only after all streams are
         * subscribed.
         */
        public ViewModel(final @NonNull SSApplication application, @NonNull DateRangeData dateRangeData) {
            super(application);

            final Observable<User> userObservable = application().repository().output
                    .userId()
                    .filter(uid -> uid.userId != null)
                    .flatMap(uid -> store().user(uid.userId).filter(model -> model.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // For this week and last week the pair is elements 0 and 6 of DateHelper.week,
            // computed from the clock at the moment of emission. For custom the request's dates
            // pass through unchanged.
            dateRangeDataSubject.map(rangeData -> {
                List<DateTime> week;
                switch (rangeData.dateRangeType) {
                    case ViewModel.DATE_RANGE_LAST_WEEK:
                        week = DateHelper.week(new DateTime().minusWeeks(1).withTimeAtStartOfDay());
                        return new Pair<>(week.get(0), week.get(6));
                    case ViewModel.DATE_RANGE_CUSTOM_WEEKLY:
                        return new Pair<>(rangeData.startDate, rangeData.endDate);
                    default:
                        week = DateHelper.week(new DateTime().withTimeAtStartOfDay());
                        return new Pair<>(week.get(0), week.get(6));
                }
            }).subscribe(dateRangeSubject);

            Observable.combineLatest(
                    onResumeSubject,
                    userObservable,
                    dateRangeSubject,
                    (__, user, dateRange) -> {
                        WeeklyProgressData weeklyProgressData = new WeeklyProgressData();

                        DateTime startDate = dateRange.first;
                        DateTime endDate = dateRange.second;
                        // A span of more than 6 days switches to the monthly layout, which gets no
                        // chart data. Example: the 1st to the 7th is 6 days and stays weekly; the
                        // 1st to the 8th is 7 days and goes monthly, leaving an empty BarData and
                        // the other fields at their defaults.
                        boolean monthlyLayout = Days.daysBetween(startDate, endDate).getDays() > 6;

                        List<IBarDataSet> dataSets = new ArrayList<>();

                        // Only ranges of up to one week get chart data
                        if (!monthlyLayout) {
                            /** Get weekly progress data */
                            DateTime currentDate = new DateTime().withTimeAtStartOfDay();
                            ArrayList<BarEntry> values = new ArrayList<>();

                            List<GradientColor> colors = new ArrayList<>();

                            List<Integer> valueTextColors = new ArrayList<>();

                            // The daily goal is the number of active selections at the range
                            // start. The weekly goal assumes that same goal on each of seven days.
                            int dailyGoal = store().activeSelections(user.realmGet$id(), startDate).size();
                            weeklyProgressData.dailySelections = dailyGoal;
                            weeklyProgressData.weeklySelections = dailyGoal * 7;

                            // The chart walks the days DateHelper.week returns for startDate, not
                            // endDate. Index i pairs each day with the same weekday of the week
                            // before.
                            List<DateTime> dateTimeList = DateHelper.week(startDate);
                            List<DateTime> prevDateTimeList = DateHelper.week(startDate.minusWeeks(1));

                            int weeklyCompletions = 0;
                            int maxStreak = 0, streakCount = 0;

                            int prevWeekCompletions = 0;
                            int prevMaxStreak = 0, prevStreakCount = 0;

                            for (int i = 0; i < dateTimeList.size(); i++) {
                                DateTime date = dateTimeList.get(i);

                                int completionCount = store().finishedCompletions(user.realmGet$id(), date).size();

                                // Populate weekly completions
                                weeklyCompletions += completionCount;

                                //  met the daily goal
                                boolean metDailyGoal = completionCount > 0 && completionCount >= dailyGoal;

                                // calculate the streak
                                if (completionCount > 0) {
                                    // A streak counts consecutive days with at least one
                                    // completion, whatever the goal. Example: daily counts
                                    // 2,0,1,3,1,0,1 give a maxStreak of 3.
                                    streakCount += 1;
                                    if (streakCount > maxStreak) {
                                        maxStreak = streakCount;
                                    }
                                } else {
                                    streakCount = 0;
                                }

                                // populate data point configuration
                                if (metDailyGoal) {
                                    // Days that meet the goal get a check icon on their bar.
                                    // Because metDailyGoal needs at least one completion, a goal
                                    // of 0 with no completions does not count as met.
                                    Drawable icon = ContextCompat.getDrawable(application.getApplicationContext(), R.drawable.ic_progress_check);
                                    values.add(new BarEntry(i, completionCount, icon));
                                } else {
                                    values.add(new BarEntry(i, completionCount));
                                }

                                /* Get previous weekly progress count */
                                DateTime previousWeekDate = prevDateTimeList.get(i);

                                // Repeats the streak and total logic for the matching day of the
                                // previous week. These values feed only the comparison fields, not
                                // the chart.
                                int prevCompletionCount = store().finishedCompletions(user.realmGet$id(), previousWeekDate).size();

                                // calculate the streak
                                if (prevCompletionCount > 0) {
                                    prevStreakCount += 1;
                                    if (prevStreakCount > prevMaxStreak) {
                                        prevMaxStreak = prevStreakCount;
                                    }
                                } else {
                                    prevStreakCount = 0;
                                }

                                // accumulate previous week's completions
                                prevWeekCompletions += prevCompletionCount;

                                /***** Populate color gradient on data ***/
                                boolean isCurrentDate = completionCount > 0 && currentDate.isEqual(date);

                                // For metDailyGoalColors, use progress_green_top and progress_green_bottom
                                if (metDailyGoal) {
                                    // The colors list gets exactly one entry for each bar entry,
                                    // in the same order. Goal met gives a green gradient with
                                    // white text. Otherwise today, if it has any completions,
                                    // gives white with blue text. Every other day gives blue with
                                    // white text.
                                    int metColorTop = ContextCompat.getColor(application.getApplicationContext(), R.color.progress_green_top);
                                    int metColorBottom = ContextCompat.getColor(application.getApplicationContext(), R.color.progress_green_bottom);
                                    colors.add(new GradientColor(metColorBottom, metColorTop));

                                    int textColor = ContextCompat.getColor(application.getApplicationContext(), R.color.white);
                                    valueTextColors.add(textColor);
                                } else if (isCurrentDate) {
                                    // For currentDateColor, use white and white
                                    int currentColorTop = ContextCompat.getColor(application.getApplicationContext(), R.color.white);
                                    int currentColorBottom = ContextCompat.getColor(application.getApplicationContext(), R.color.white);
                                    colors.add(new GradientColor(currentColorTop, currentColorBottom));

                                    int textColor = ContextCompat.getColor(application.getApplicationContext(), R.color.blue);
                                    valueTextColors.add(textColor);
                                } else {
                                    // For defaultColor, use blue and blue
                                    int defaultColorTop = ContextCompat.getColor(application.getApplicationContext(), R.color.blue);
                                    int defaultColorBottom = ContextCompat.getColor(application.getApplicationContext(), R.color.blue);
                                    colors.add(new GradientColor(defaultColorTop, defaultColorBottom));

                                    int textColor = ContextCompat.getColor(application.getApplicationContext(), R.color.white);
                                    valueTextColors.add(textColor);
                                }
                            }


                            // Populate model
                            weeklyProgressData.weeklyCompletions = weeklyCompletions;

                            // Calculate avg selections completed
                            float daysCount = 7.0f;

                            // When the range runs past today, the average divides only by the days
                            // elapsed. Example: a range starting Monday viewed on Wednesday gives
                            // 2 + 1 = 3 days, so 9 completions average 3.0. A range that is
                            // already over divides by 7.
                            if (endDate.isAfter(currentDate)) {
                                daysCount = Days.daysBetween(startDate, currentDate).getDays() + 1;
                            }

                            // Float division, because daysCount is a float.
                            weeklyProgressData.avgGoals = weeklyCompletions / daysCount;

                            // Calculate the streak
                            weeklyProgressData.streak = maxStreak;

                            // previous week's avg goals and streak
                            weeklyProgressData.prevAvgGoals = prevWeekCompletions / 7f;
                            // The previous week always divides by 7, since that week is entirely
                            // in the past.
                            weeklyProgressData.prevStreak = prevMaxStreak;

                            // create a dataset and give it a label
                            BarDataSet set1 = new BarDataSet(values, "# of Goals Completed");
                            // Draws the check icons 25 units above their bars and applies the
                            // color and text-color lists, which are index-aligned with the
                            // entries.
                            set1.setDrawIcons(true);
                            set1.setIconsOffset(new MPPointF(0, -25));
                            set1.setGradientColors(colors);
                            set1.setValueTextColors(valueTextColors);
                            set1.setDrawValues(true);
                            set1.setBarBorderColor(ContextCompat.getColor(application.getApplicationContext(), R.color.blue));
                            set1.setBarBorderWidth(2f);
                            set1.setBarShadowColor(ContextCompat.getColor(application.getApplicationContext(), R.color.progress_bar_shadow));

                            dataSets.add(set1);
                        }

                        // Built in both layouts. In the monthly case dataSets is empty, so the
                        // chart receives no bars. Values are shown as integers.
                        BarData data = new BarData(dataSets);
                        data.setValueTextSize(13f);
                        data.setBarWidth(0.5f);
                        data.setValueFormatter(new IntegerValueFormatter());
                        weeklyProgressData.barData = data;

                        return weeklyProgressData;
                    }
            ).subscribe(progressDataSubject);

            // Populate Group Earned Badges and Challenge Earned Badges
            Observable.combineLatest(
                    onResumeSubject,
                    userObservable,
                    dateRangeSubject,
                    (__, user, dateRangeData1) -> {
                        // Gathers the badges earned between the start of the first day and the
                        // start of the day after the last day, so the whole final day is included.
                        // Example: a Monday–Sunday range queries from Monday 00:00 to the next
                        // Monday 00:00.
                        final List<BadgeData> badgeGroupList = new ArrayList<>();
                        final List<BadgeData> challengeList = new ArrayList<>();

                        // find unique earnings
                        final List<Earning> earnings = store().earnings(
                                user.realmGet$id(),
                                dateRangeData1.first.withTimeAtStartOfDay(),
                                dateRangeData1.second.plusDays(1).withTimeAtStartOfDay()
                        );

                        // Keys on badge type, so a badge earned several times in the range appears
                        // only once in the output. The value counts how many times it was earned.
                        Map<String, Integer> uniqueEarningsMap = new HashMap<>();
                        for (Earning earning : earnings) {
                            if (uniqueEarningsMap.containsKey(earning.realmGet$badgeType())) {
                                Integer count = uniqueEarningsMap.getOrDefault(earning.realmGet$badgeType(), 0);
                                if (count != null) {
                                    uniqueEarningsMap.put(earning.realmGet$badgeType(), count + 1);
                                } else {
                                    uniqueEarningsMap.put(earning.realmGet$badgeType(), 1);
                                }
                            } else {
                                uniqueEarningsMap.put(earning.realmGet$badgeType(), 1);
                            }
                        }

                        //Populate badges
                        for (Map.Entry<String, Integer> entry : uniqueEarningsMap.entrySet()) {
                            // The map key is used as the badge id. The badge's challenge flag
                            // decides which list it goes into, and each entry is marked earned
                            // with a count of 1.
                            String badgeId = entry.getKey();
                            Badge badge = store().badge(badgeId);
                            if (badge.realmGet$isChallenge()) {
                                challengeList.add(new BadgeData(badge, true, 1));
                            } else {
                                badgeGroupList.add(new BadgeData(badge, true, 1));
                            }
                        }

                        // sort group badges by order attribute in ascending order
                        Collections.sort(badgeGroupList, (o1, o2) -> Integer.compare(o1.badge.realmGet$order(), o2.badge.realmGet$order()));

                        // Sort in the challenge Badges by challenge end at date, in descending order
                        Collections.sort(challengeList, (o1, o2) -> {
                            // For each badge, the loop keeps the latest endsAt among its linked
                            // challenges. Example: challenges ending on the 3rd and the 10th give
                            // the 10th.
                            LocalDateTime earliestEndDate1 = null;

                            List<Challenge> challengeByEndDate1 = store().challengesFromBadge(o1.badge.realmGet$id());
                            for (Challenge challenge : challengeByEndDate1) {
                                if (earliestEndDate1 == null) {
                                    earliestEndDate1 = challenge.endsAt();
                                    continue;
                                }

                                if (challenge.endsAt().isAfter(earliestEndDate1)) {
                                    earliestEndDate1 = challenge.endsAt();
                                }
                            }

                            LocalDateTime earliestEndDate2 = null;

                            List<Challenge> challengeByEndDate2 = store().challengesFromBadge(o2.badge.realmGet$id());
                            for (Challenge challenge : challengeByEndDate2) {
                                if (earliestEndDate2 == null) {
                                    earliestEndDate2 = challenge.endsAt();
                                    continue;
                                }

                                if (challenge.endsAt().isAfter(earliestEndDate2)) {
                                    earliestEndDate2 = challenge.endsAt();
                                }
                            }

                            if (earliestEndDate1 != null && earliestEndDate2 != null) {
                                // Compares the second badge's date to the first's, so later end
                                // dates sort first. If either badge has no linked challenges, the
                                // comparator returns 0.
                                return earliestEndDate2.compareTo(earliestEndDate1);
                            }
                            return 0;
                        });

                        return new ProgressBadgeData(badgeGroupList, challengeList);
                    }
            ).subscribe(badgeDataSubject);

            // Mirrors each request's type, so the view can show the selected range option.
            dateRangeDataSubject
                    .map(dateRangeData1 -> {
                        return dateRangeData1.dateRangeType;
                    })
                    .subscribe(dateRangeTypeSubject);

            // Emitted last, once every derived subject is subscribed, so each one receives the
            // initial range.
            dateRangeDataSubject.onNext(dateRangeData);
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public void dateRangeType(int selectedDateRangeTypePosition) {
            // Carries no dates. This suits this week and last week, which compute their own dates
            // from the clock.
            DateRangeData dateRangeData = new DateRangeData(selectedDateRangeTypePosition, null, null);
            dateRangeDataSubject.onNext(dateRangeData);
        }

        @Override
        public Observable<WeeklyProgressData> progressData() {
            return progressDataSubject;
        }

        @Override
        public Observable<Integer> dateRangeType() {
            return dateRangeTypeSubject;
        }

        @Override
        public void custom(@NonNull DateTime startDate, @NonNull DateTime endDate) {
            // Explicit dates for the custom type. A span of more than 6 days gives the monthly
            // layout with no chart bars.
            DateRangeData dateRangeData = new DateRangeData(DATE_RANGE_CUSTOM_WEEKLY, startDate, endDate);
            dateRangeDataSubject.onNext(dateRangeData);
        }

        @Override
        public Observable<ProgressBadgeData> badgeData() {
            return badgeDataSubject;
        }

        @Override
        public void clickBadge(@NonNull Badge badge) {
            // Called by the BadgesAdapter delegate. Because the subject is a PublishSubject, a
            // click made before anything subscribes is dropped.
            startBadgeActivitySubject.onNext(badge);
        }

        @Override
        public Observable<Badge> startBadgeActivity() {
            return startBadgeActivitySubject;
        }
    }
}
