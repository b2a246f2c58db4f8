/*
 * Builds a weekly progress screen: a ring with the share of selected goals that were completed, a
 * seven-day bar chart, average and streak figures compared with the previous week, and two grids
 * of earned badges. The date range (0 when none is given, 1, or 2 for a custom start and end) is
 * kept in the fragment arguments and read in onCreate to build the view model. onCreateView sets
 * up the views and subscribes them to the view model outputs. The setters can run before or after
 * onCreate, and after it they also push the new range into the existing view model.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.CustomBarChartRenderer;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.ui.activities.BadgeActivity;
import gov.weltevel.startsimple.ui.activities.DashboardActivity;
import gov.weltevel.startsimple.ui.adapters.BadgesAdapter;
import gov.weltevel.startsimple.viewmodels.ProgressWeeklyViewModel;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Arguments hold only the range type and, for a custom range, its bounds, so a recreated fragment
 * rebuilds the same range in onCreate.
 */
public class ProgressWeeklyFragment extends SSFragment {
    /**
     * Argument keys: the range type is stored as an int and the custom bounds as epoch
     * milliseconds.
     */
    private static final String ART_DATE_RANGE_TYPE = "date_range_type";
    private static final String ART_DATE_RANGE_START = "date_range_start";
    private static final String ART_DATE_RANGE_END = "date_range_end";

    /**
     * Stores type 2 with both bounds as milliseconds, replacing any earlier arguments, and
     * forwards the range to the view model if onCreate has already created it.
     */
    public void setCustom(DateTime startDate, DateTime endDate) {
        final Bundle args = new Bundle();
        args.putInt(ART_DATE_RANGE_TYPE, 2);
        args.putLong(ART_DATE_RANGE_START, startDate.getMillis());
        args.putLong(ART_DATE_RANGE_END, endDate.getMillis());
        setArguments(args);
        if (viewModel != null) {
            viewModel.input.custom(startDate, endDate);
        }
    }

    /**
     * Stores only the type, so any custom bounds saved earlier are dropped from the arguments, and
     * forwards the type once the view model exists.
     */
    public void setDateRangeType(int type) {
        final Bundle args = new Bundle();
        args.putInt(ART_DATE_RANGE_TYPE, type);
        setArguments(args);
        if (viewModel != null) {
            viewModel.input.dateRangeType(type);
        }
    }

    public static ProgressWeeklyFragment newInstance() {
        return new ProgressWeeklyFragment();
    }

    /**
     * Stays null until onCreate, which is why both setters check it before use.
     */
    public ProgressWeeklyViewModel.ViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the range type is 0 and there are no bounds; the subscription on the
        // type output labels that case as this week.
        int dateRangeType = 0;
        DateTime startDate = null;
        DateTime endDate = null;
        if (getArguments() != null) {
            dateRangeType = getArguments().getInt(ART_DATE_RANGE_TYPE, 0);
            long startMillis = getArguments().getLong(ART_DATE_RANGE_START, 0);
            long endMillis = getArguments().getLong(ART_DATE_RANGE_END, 0);
            // Bounds are used only when both are positive, so a missing key (read as 0) leaves
            // both dates null rather than building one of them alone.
            if (startMillis > 0 && endMillis > 0) {
                startDate = new DateTime(startMillis);
                endDate = new DateTime(endMillis);
            }
        }
        // The view model receives the range once, at creation; later changes reach it only through
        // its input methods.
        viewModel = new ProgressWeeklyViewModel.ViewModel(application(), new DateRangeData(dateRangeType, startDate, endDate));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_progress_weekly, container, false);

        TextView titleText = rootView.findViewById(R.id.text_progress_title);
        ArcProgress progressBar = rootView.findViewById(R.id.arc_progress);
        TextView textProgress = rootView.findViewById(R.id.text_progress);
        TextView textGoalsCompleted = rootView.findViewById(R.id.text_goals_completed);
        TextView chartTitle = rootView.findViewById(R.id.text_chart_title);
        TextView avgGoals = rootView.findViewById(R.id.text_avg_goals);
        TextView streak = rootView.findViewById(R.id.text_streak);
        ImageView avgGoalsArrow = rootView.findViewById(R.id.image_avg_goals_arrow);
        TextView prevAvgGoals = rootView.findViewById(R.id.text_prev_avg_goals);
        TextView streakTitle = rootView.findViewById(R.id.text_streak_title);
        ImageView streakArrow = rootView.findViewById(R.id.image_streak_arrow);
        TextView prevStreak = rootView.findViewById(R.id.text_prev_streak);

        Resources resources = getResources();

        // The chart is display only: touch, zoom, legend, description and the right axis are off,
        // and bars are fitted to the x range.
        BarChart chart = rootView.findViewById(R.id.chart);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDrawBarShadow(true);
        chart.setDrawValueAboveBar(false);
        chart.setFitBars(true);
        Description description = chart.getDescription();
        description.setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);
        chart.setHighlightFullBarEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 keeps x labels on whole values, so each label maps to one day index.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(ContextCompat.getColor(requireContext(), R.color.progress_x_axis_text));
        final List<String> daysOfTheWeek = new ArrayList<>();
        daysOfTheWeek.add("Mon");
        daysOfTheWeek.add("Tue");
        daysOfTheWeek.add("Wed");
        daysOfTheWeek.add("Thu");
        daysOfTheWeek.add("Fri");
        daysOfTheWeek.add("Sat");
        daysOfTheWeek.add("Sun");
        // Casts the x value to an index into the list, so 0 is Mon and 6 is Sun; bar entries must
        // sit at x positions 0 through 6, or get throws.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return daysOfTheWeek.get((int) value);
            }
        });
        YAxis axisLeft = chart.getAxisLeft();
        // Fifteen left-axis steps with a granularity of 1 draw the grid lines; the formatter set
        // later hides every label except the bottom and the top.
        axisLeft.setLabelCount(15, false);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axisLeft.setAxisMinimum(0f);
        axisLeft.setGranularity(1f);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setGridColor(ContextCompat.getColor(requireContext(), R.color.progress_grid_lines));
        axisLeft.setZeroLineColor(ContextCompat.getColor(requireContext(), R.color.progress_axis_lines));
        axisLeft.setTextSize(10);
        axisLeft.enableGridDashedLine(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics()),
                0f);
        chart.getAxisRight().setEnabled(false);

        // A custom renderer draws the bars, with its radius set to 7dp in pixels.
        CustomBarChartRenderer barChartRenderer = new CustomBarChartRenderer(chart,
                chart.getAnimator(), chart.getViewPortHandler(), getContext());
        barChartRenderer.setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, resources.getDisplayMetrics()));
        chart.setRenderer(barChartRenderer);

        TextView badgesTitle = rootView.findViewById(R.id.text_badges);

        addDisposable(viewModel.output.dateRangeType()
                .subscribe((type) -> {
                    // Type 1 uses last-week titles and type 2 selected-week titles; every other
                    // value, including the default 0, falls to the this-week wording.
                    if (type == 1) {
                        titleText.setText("Goal Progress Last Week");
                        chartTitle.setText("Detailed Goal Progress Last Week");
                        streakTitle.setText("Best Goal Streak\nLast Week");
                        badgesTitle.setText("Badges you’ve earned last week:");
                    } else if (type == 2) {
                        titleText.setText("Goal Progress Selected Week");
                        chartTitle.setText("Detailed Goal Progress Selected Week");
                        streakTitle.setText("Best Goal Streak\nSelected Week");
                        badgesTitle.setText("Badges you’ve earned selected week:");
                    } else {
                        titleText.setText("Goal Progress This Week");
                        chartTitle.setText("Detailed Goal Progress This Week");
                        streakTitle.setText("Best Goal Streak\nThis Week");
                        badgesTitle.setText("Badges you’ve earned this week:");
                    }
                }));

        // Each progress emission redraws the ring, the chart scale and data, and the comparison
        // texts on the main thread.
        addDisposable(viewModel.output.progressData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((data) -> {
                    // The float division keeps fractions before scaling, and the cast then
                    // truncates: 3 of 7 gives 0.4286 * 100, shown as 42%.
                    int percentage = (int) (((float) data.weeklyCompletions / (float) data.weeklySelections) * 100);
                    progressBar.setProgress(percentage);
                    textProgress.setText(percentage + "%");
                    textGoalsCompleted.setText(getString(R.string.my_progress_n_out_of_n, String.valueOf(data.weeklyCompletions), String.valueOf(data.weeklySelections)));
                    // The y axis tops out at the daily selection count, and the limit line below
                    // marks that same value.
                    axisLeft.setAxisMaximum(data.dailySelections);
                    axisLeft.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // Labels only 0 and the daily maximum; with a maximum of 5, the values
                            // 1 to 4 print as empty strings.
                            if (value == 0f || value == data.dailySelections) {
                                return String.valueOf((int) value);
                            }
                            return "";
                        }
                    });
                    // Old limit lines are removed first so that repeated emissions do not stack
                    // one line per update.
                    axisLeft.removeAllLimitLines();
                    LimitLine limitLine = new LimitLine(data.dailySelections);
                    limitLine.setLineColor(ContextCompat.getColor(getContext(), R.color.blue));
                    axisLeft.addLimitLine(limitLine);
                    chart.setData(data.barData);
                    chart.invalidate();
                    // Locale.US fixes the decimal point as a dot and one decimal place, so 2.25
                    // shows as 2.3 or 2.2 depending on float rounding, never with a comma.
                    avgGoals.setText(String.format(Locale.US,"%.1f", data.avgGoals));
                    streak.setText(String.valueOf(data.streak));
                    float avgGoalsDiff = data.avgGoals - data.prevAvgGoals;
                    // A zero difference counts as up; the text then shows the size of the change
                    // without its sign, so 2.5 against 3.0 gives a down arrow and "0.5 vs. prev
                    // week".
                    if (avgGoalsDiff >= 0) {
                        avgGoalsArrow.setImageResource(R.drawable.ic_progress_up);
                    } else {
                        avgGoalsArrow.setImageResource(R.drawable.ic_progress_down);
                    }
                    prevAvgGoals.setText(String.format(Locale.US,"%.1f", Math.abs(avgGoalsDiff)) + " vs. prev week");
                    // The int streak difference is held as a float and cast back to int for
                    // display, so 4 against 6 shows a down arrow and "2 vs. prev week".
                    float streakDiff = data.streak - data.prevStreak;
                    if (streakDiff >= 0) {
                        streakArrow.setImageResource(R.drawable.ic_progress_up);
                    } else {
                        streakArrow.setImageResource(R.drawable.ic_progress_down);
                    }
                    prevStreak.setText((int) Math.abs(streakDiff) + " vs. prev week");
                }));

        RecyclerView badgesRecycler = rootView.findViewById(R.id.recycler_badges);
        badgesRecycler.setNestedScrollingEnabled(false);

        BadgesAdapter badgesAdapter = new BadgesAdapter(viewModel);
        badgesRecycler.setAdapter(badgesAdapter);

        TextView noBadgesText = rootView.findViewById(R.id.text_no_badges);
        TextView challengeBadgesTitle = rootView.findViewById(R.id.text_challenge_badges);

        RecyclerView challengeBadgesRecycler = rootView.findViewById(R.id.recycler_challenge_badges);
        challengeBadgesRecycler.setNestedScrollingEnabled(false);

        BadgesAdapter challengeBadgesAdapter = new BadgesAdapter(viewModel);
        challengeBadgesRecycler.setAdapter(challengeBadgesAdapter);

        Button badgesButton = rootView.findViewById(R.id.btn_badges);

        addDisposable(viewModel.output.badgeData()
                .subscribe((data) -> {
                    // Each grid is hidden when its list is empty, and the adapter still receives
                    // the empty list so old items are cleared.
                    if (data.badgeData.size() > 0) {
                        badgesRecycler.setVisibility(View.VISIBLE);
                    } else {
                        badgesRecycler.setVisibility(View.GONE);
                    }
                    badgesAdapter.takeData(data.badgeData);

                    if (data.challengeBadgeData.size() > 0) {
                        challengeBadgesTitle.setVisibility(View.VISIBLE);
                        challengeBadgesRecycler.setVisibility(View.VISIBLE);
                    } else {
                        challengeBadgesTitle.setVisibility(View.GONE);
                        challengeBadgesRecycler.setVisibility(View.GONE);
                    }
                    challengeBadgesAdapter.takeData(data.challengeBadgeData);

                    // The no-badges text appears only when both lists are empty.
                    if (data.badgeData.size() == 0 && data.challengeBadgeData.size() == 0) {
                        noBadgesText.setVisibility(View.VISIBLE);
                    } else {
                        noBadgesText.setVisibility(View.GONE);
                    }

                    // Four badges per row; a partial last row is stretched over the full width.
                    int badgeCount = data.badgeData.size();
                    // Example with 6 badges: 2 remain after 1 full row of 4.
                    int remainingBadges = badgeCount % 4;
                    int fullRows = badgeCount / 4;

                    // The grid gets remainder * 4 columns, so full-row items take 4 / 4 of a row
                    // each and last-row items split the row evenly; 6 badges give 8 columns, span
                    // 2 in row 0 and span 4 for the last 2 badges.
                    int useSpanCount = Math.max(remainingBadges * 4, 1);
                    int fullRowItemSpan = useSpanCount / 4;
                    // With no remainder the first value is max(0, 1) = 1, so the grid is reset to
                    // 4 plain columns and each item takes span 1; that case never uses the value
                    // set for full-row items.
                    int lastRowItemSpan = remainingBadges == 0? 1 : useSpanCount/remainingBadges;
                    useSpanCount = remainingBadges == 0? 4 : useSpanCount;

                    GridLayoutManager badgesLayoutManager = new GridLayoutManager(getContext(), useSpanCount);
                    badgesLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (remainingBadges == 0) {
                                return 1;
                            }
                            // Items are counted in groups of four, so a position below fullRows *
                            // 4 lies in a full row and takes the smaller span.
                            int currentRow = position / 4;
                            return currentRow < fullRows? fullRowItemSpan : lastRowItemSpan;
                        }
                    });
                    badgesRecycler.setLayoutManager(badgesLayoutManager);

                    // The challenge grid uses the same layout: 7 badges give 12 columns, span 3 in
                    // the first row and span 4 for the last 3 badges.
                    int challengeBadgeCount = data.challengeBadgeData.size();
                    int remainingChallengeBadges = challengeBadgeCount % 4;
                    int fullChallengeRows = challengeBadgeCount / 4;

                    int useChallengeSpanCount = Math.max(remainingChallengeBadges * 4, 1);
                    int fullChallengeRowItemSpan = useChallengeSpanCount / 4;
                    int lastChallengeRowItemSpan = remainingChallengeBadges == 0? 1 :
                            useChallengeSpanCount/remainingChallengeBadges;
                    useChallengeSpanCount =
                            remainingChallengeBadges == 0? 4 : useChallengeSpanCount;

                    // A new layout manager is set on every emission, so the column count follows
                    // the current badge count.
                    GridLayoutManager challengeBadgesLayoutManager =
                            new GridLayoutManager(getContext(), useChallengeSpanCount);
                    challengeBadgesLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (remainingChallengeBadges == 0) {
                                return 1;
                            }
                            int currentRow = position / 4;
                            return currentRow < fullChallengeRows?
                                    fullChallengeRowItemSpan : lastChallengeRowItemSpan;
                        }
                    });
                    challengeBadgesRecycler.setLayoutManager(challengeBadgesLayoutManager);
                }));
        addDisposable(viewModel.output.startBadgeActivity()
                .subscribe(this::startBadgeActivity));

        // The badges button asks the host to switch to tab 2; the host must be a
        // DashboardActivity, and nothing happens while the fragment is detached.
        addDisposable(RxView.clicks(badgesButton).subscribe((view) -> {
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
            if (dashboardActivity != null) {
                dashboardActivity.goToTab(2);
            }
        }));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume is forwarded to the view model, after the base class has resumed.
        viewModel.input.onResume();
    }

    @Override
    public void onDestroy() {
        // The view model is torn down before the base class finishes destroying the fragment.
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Opens the badge screen with the badge id as an extra and request code 5; it is started
     * through the host activity, so the result goes to the activity's onActivityResult, not this
     * fragment's.
     */
    private void startBadgeActivity(Badge badge) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, BadgeActivity.class)
                    .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id()), 5);
        }
    }
}
