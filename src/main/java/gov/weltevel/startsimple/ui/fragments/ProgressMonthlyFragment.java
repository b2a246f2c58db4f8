/*
 * Shows one period's food-group progress, goal averages, best streak and earned badges, using a
 * view model built from a date-range type and optional start and end times. setCustom and
 * setDateRangeType store the range in the fragment arguments, which onCreate reads to build the
 * view model. If the view model already exists, they also pass the range to it directly.
 * onCreateView binds the views and subscribes to the view model's outputs: the range type changes
 * the titles, progress data fills ten paired bars and the stats, badge data fills two grids, and a
 * badge event opens the badge screen. Layout listeners on the five completed bars pick a label
 * color, and onDestroy releases the view model and removes those listeners.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.ui.activities.BadgeActivity;
import gov.weltevel.startsimple.ui.activities.DashboardActivity;
import gov.weltevel.startsimple.ui.adapters.BadgesAdapter;
import gov.weltevel.startsimple.viewmodels.ProgressMonthlyViewModel;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Each food group has a selected bar and a completed bar that share one maximum, so the two bars
 * of a group can be compared by length.
 */
public class ProgressMonthlyFragment extends SSFragment {
    /**
     * Created in onCreate from the fragment arguments, and read without a null check in
     * onCreateView, onResume and onDestroy, so onCreate must run before any of them.
     */
    public ProgressMonthlyViewModel.ViewModel viewModel;

    /**
     * Bundle keys shared by the two setters, which write them, and onCreate, which reads them back
     * to build the initial DateRangeData.
     */
    private static final String ART_DATE_RANGE_TYPE = "date_range_type";
    private static final String ART_DATE_RANGE_START = "date_range_start";
    private static final String ART_DATE_RANGE_END = "date_range_end";

    /**
     * Bound in onCreateView; the five completed bars also drive the label-color layout listeners
     * below.
     */
    private TextRoundCornerProgressBar fruitSelectedProgressBar;
    private TextRoundCornerProgressBar fruitCompletedProgressBar;
    private TextRoundCornerProgressBar vegetableSelectedProgressBar;

    private TextRoundCornerProgressBar vegetableCompletedProgressBar;
    private TextRoundCornerProgressBar grainSelectedProgressBar;
    private TextRoundCornerProgressBar grainCompletedProgressBar;
    private TextRoundCornerProgressBar proteinFoodSelectedProgressBar;
    private TextRoundCornerProgressBar proteinFoodCompletedProgressBar;
    private TextRoundCornerProgressBar dairySelectedProgressBar;
    private TextRoundCornerProgressBar dairyCompletedProgressBar;

    /**
     * Type 6 is the range that onCreateView labels "Selected Month". Both times are stored as
     * epoch millis, and onCreate only uses them when both are greater than zero.
     */
    public void setCustom(DateTime startDate, DateTime endDate) {
        Bundle args = new Bundle();
        args.putInt(ART_DATE_RANGE_TYPE, 6);
        args.putLong(ART_DATE_RANGE_START, startDate.getMillis());
        args.putLong(ART_DATE_RANGE_END, endDate.getMillis());
        // setArguments replaces the whole bundle, so a range set here survives recreation only as
        // these three values.
        setArguments(args);

        // Before onCreate the arguments alone carry the range into the new view model; after it,
        // the view model has to be told directly, because the arguments are not read again.
        if (viewModel != null) {
            viewModel.input.custom(startDate, endDate);
        }
    }

    /**
     * The new bundle holds only the type, so any start and end times from an earlier setCustom are
     * dropped and onCreate will pass null dates.
     */
    public void setDateRangeType(int dateRangeType) {
        Bundle args = new Bundle();
        args.putInt(ART_DATE_RANGE_TYPE, dateRangeType);
        setArguments(args);

        if (viewModel != null) {
            viewModel.input.dateRangeType(dateRangeType);
        }
    }

    public static ProgressMonthlyFragment newInstance() {
        return new ProgressMonthlyFragment();
    }

    // switches the label color depending on whether it still fits inside the filled part of the bar
    private final View.OnLayoutChangeListener fruitListener = new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // The 4dp gap is converted to pixels with the screen density, so a density of 2 gives
          // 8px of extra room around the label.
          float paddingDpAsPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
          // The label is the first TextView found inside the progress bar's own view tree, not a
          // view from this fragment's layout.
          TextView progressText = findChildTextView(fruitCompletedProgressBar);
          if (progressText != null) {
              // Bold is applied before the width check, but the width used comes from the last
              // measurement pass.
              progressText.setTypeface(null, Typeface.BOLD);
              // The label's full width is its measured width plus the text margin on both sides; a
              // 40px label with a 6px margin counts as 52px.
              int textWidth = progressText.getMeasuredWidth() + 2 * (int) fruitCompletedProgressBar.getTextProgressMargin();
              // The ratio of max to progress gives how many times the filled part fits into the
              // track; max 50 with progress 25 gives 2.
              float progressPercent = fruitCompletedProgressBar.getMax() / fruitCompletedProgressBar.getProgress();
              // The inner track is the bar width minus padding on both sides, divided by that
              // ratio; a 300px bar with 10px padding and ratio 2 gives a 140px fill.
              int progressWidth = (int) ((fruitCompletedProgressBar.getLayoutWidth() - 2 * fruitCompletedProgressBar.getPadding()) / progressPercent);

              // With the 52px label and 8px gap, 60 is below 140, so the label fits inside the
              // fill and is drawn white. A fill narrower than 60px would switch it to the group
              // color.
              if ((textWidth + paddingDpAsPx) > progressWidth) {
                  fruitCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.fruits));
              } else {
                  fruitCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white));
              }
          }
      }
    };

    /**
     * Same label-color rule as the fruit listener, applied to the vegetable completed bar with the
     * vegetables color.
     */
    private final View.OnLayoutChangeListener vegetableListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            float paddingDpAsPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            TextView progressText = findChildTextView(vegetableCompletedProgressBar);
            if (progressText != null) {
                progressText.setTypeface(null, Typeface.BOLD);
                int textWidth = progressText.getMeasuredWidth() + 2 * (int) vegetableCompletedProgressBar.getTextProgressMargin();
                float progressPercent = vegetableCompletedProgressBar.getMax() / vegetableCompletedProgressBar.getProgress();
                int progressWidth = (int) ((vegetableCompletedProgressBar.getLayoutWidth() - 2 * vegetableCompletedProgressBar.getPadding()) / progressPercent);

                if ((textWidth + paddingDpAsPx) > progressWidth) {
                    vegetableCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.vegetables));
                } else {
                    vegetableCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white));
                }
            }
        }
    };

    /**
     * Same label-color rule, applied to the grain completed bar with the grains color.
     */
    private final View.OnLayoutChangeListener grainListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            float paddingDpAsPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            TextView progressText = findChildTextView(grainCompletedProgressBar);
            if (progressText != null) {
                progressText.setTypeface(null, Typeface.BOLD);
                int textWidth = progressText.getMeasuredWidth() + 2 * (int) grainCompletedProgressBar.getTextProgressMargin();
                float progressPercent = grainCompletedProgressBar.getMax() / grainCompletedProgressBar.getProgress();
                int progressWidth = (int) ((grainCompletedProgressBar.getLayoutWidth() - 2 * grainCompletedProgressBar.getPadding()) / progressPercent);

                if ((textWidth + paddingDpAsPx) > progressWidth) {
                    grainCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.grains));
                } else {
                    grainCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white));
                }
            }
        }
    };

    /**
     * Same label-color rule, applied to the protein completed bar with the protein_foods color.
     */
    private final View.OnLayoutChangeListener proteinFoodListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            float paddingDpAsPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            TextView progressText = findChildTextView(proteinFoodCompletedProgressBar);
            if (progressText != null) {
                progressText.setTypeface(null, Typeface.BOLD);
                int textWidth = progressText.getMeasuredWidth() + 2 * (int) proteinFoodCompletedProgressBar.getTextProgressMargin();
                float progressPercent = proteinFoodCompletedProgressBar.getMax() / proteinFoodCompletedProgressBar.getProgress();
                int progressWidth = (int) ((proteinFoodCompletedProgressBar.getLayoutWidth() - 2 * proteinFoodCompletedProgressBar.getPadding()) / progressPercent);

                if ((textWidth + paddingDpAsPx) > progressWidth) {
                    proteinFoodCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.protein_foods));
                } else {
                    proteinFoodCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white));
                }
            }
        }
    };

    /**
     * Same label-color rule, applied to the dairy completed bar with the dairy color.
     */
    private final View.OnLayoutChangeListener dairyListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            float paddingDpAsPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            TextView progressText = findChildTextView(dairyCompletedProgressBar);
            if (progressText != null) {
                progressText.setTypeface(null, Typeface.BOLD);
                int textWidth = progressText.getMeasuredWidth() + 2 * (int) dairyCompletedProgressBar.getTextProgressMargin();
                float progressPercent = dairyCompletedProgressBar.getMax() / dairyCompletedProgressBar.getProgress();
                int progressWidth = (int) ((dairyCompletedProgressBar.getLayoutWidth() - 2 * dairyCompletedProgressBar.getPadding()) / progressPercent);

                if ((textWidth + paddingDpAsPx) > progressWidth) {
                    dairyCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.dairy));
                } else {
                    dairyCompletedProgressBar.setTextProgressColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.white));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress_monthly, container, false);
        // The views are looked up once here and captured by the subscription lambdas below, which
        // update them on every emission.
        TextView goalsCompletedText = v.findViewById(R.id.text_goals_completed);

        fruitSelectedProgressBar = v.findViewById(R.id.progress_fruits_selected);
        fruitCompletedProgressBar = v.findViewById(R.id.progress_fruits_completed);
        vegetableSelectedProgressBar = v.findViewById(R.id.progress_vegetables_selected);
        vegetableCompletedProgressBar = v.findViewById(R.id.progress_vegetables_completed);
        grainSelectedProgressBar = v.findViewById(R.id.progress_grains_selected);
        grainCompletedProgressBar = v.findViewById(R.id.progress_grains_completed);
        proteinFoodSelectedProgressBar = v.findViewById(R.id.progress_protein_foods_selected);
        proteinFoodCompletedProgressBar = v.findViewById(R.id.progress_protein_foods_completed);
        dairySelectedProgressBar = v.findViewById(R.id.progress_dairy_selected);
        dairyCompletedProgressBar = v.findViewById(R.id.progress_dairy_completed);

        TextView avgDailyText = v.findViewById(R.id.text_avg_goals_daily);
        TextView avgWeeklyText = v.findViewById(R.id.text_avg_goals_weekly);
        TextView highestGoalsText = v.findViewById(R.id.text_highest_goals);
        TextView streakTitle = v.findViewById(R.id.text_streak_title);
        TextView streakText = v.findViewById(R.id.text_streak);
        TextView badgesText = v.findViewById(R.id.text_badges);

        // Types 4, 5 and 6 have their own titles. Every other value, including the default 3 from
        // onCreate, gets the "Last Month" wording.
        addDisposable(viewModel.output.dateRangeType()
                .subscribe(dateRangeType -> {
                    if (dateRangeType == 4) {
                        streakTitle.setText("Best Goal Streak\nYear to Date");
                        badgesText.setText("Badges you\u2019ve earned year to date:");
                    } else if (dateRangeType == 5) {
                        streakTitle.setText("Best Goal Streak\nAll Time");
                        badgesText.setText("Badges you\u2019ve earned all time:");
                    } else if (dateRangeType == 6) {
                        streakTitle.setText("Best Goal Streak\nSelected Month");
                        badgesText.setText("Badges you\u2019ve earned selected month:");
                    } else {
                        streakTitle.setText("Best Goal Streak\nLast Month");
                        badgesText.setText("Badges you\u2019ve earned last month:");
                    }
                })
        );

        // Progress updates are moved to the main thread before any view is touched.
        addDisposable(viewModel.output.progressData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            goalsCompletedText.setText(String.valueOf(data.totalCompletions));
                            int max;

                            // The shared scale uses only the five selection counts; completions
                            // are drawn against the same maximum.
                            max = Math.max(Math.max(data.fruitSelections, data.vegetableSelections), data.grainSelections);
                            max = Math.max(max, data.proteinFoodSelections);
                            max = Math.max(max, data.dairySelections);

                            // When nothing has been selected, 300 is used so the bars still have a
                            // non-zero maximum.
                            max = max == 0 ? 300 : max;
                            // Compound assignment on an int multiplies, then truncates: 40 becomes
                            // 50, and 7 becomes 8 (8.75 truncated). This leaves headroom so the
                            // longest bar does not fill its track.
                            max *= 1.25f;

                            fruitSelectedProgressBar.setMax(max);
                            fruitSelectedProgressBar.setProgress(data.fruitSelections);
                            // The label always shows the real selection count, even when the bar
                            // length is raised below.
                            fruitSelectedProgressBar.setProgressText(String.valueOf(data.fruitSelections));

                            fruitCompletedProgressBar.setMax(max);
                            fruitCompletedProgressBar.setProgress(data.fruitCompletions);
                            // A zero completion count shows no label, leaving an empty bar
                            // unlabeled.
                            if (data.fruitCompletions > 0) {
                                fruitCompletedProgressBar.setProgressText(String.valueOf(data.fruitCompletions));
                            } else {
                                fruitCompletedProgressBar.setProgressText("");
                            }
                            // This replaces the progress set above with a minimum visible length.
                            // With max 50, a count of 0 draws (int) 1.5 = 1, and a count of 2
                            // draws max(3, 2) = 3. Only the length changes; the label keeps the
                            // real number.
                            if (data.fruitSelections == 0) {
                                fruitSelectedProgressBar.setProgress((int) (max * 0.03));
                            } else {
                                fruitSelectedProgressBar.setProgress(Math.max((int) (max * 0.06), data.fruitSelections));
                            }

                            // Vegetables follow the same pattern as fruit: shared max, real-count
                            // label, label hidden at zero, minimum selected length.
                            vegetableSelectedProgressBar.setMax(max);
                            vegetableSelectedProgressBar.setProgress(data.vegetableSelections);
                            vegetableSelectedProgressBar.setProgressText(String.valueOf(data.vegetableSelections));

                            vegetableCompletedProgressBar.setMax(max);
                            vegetableCompletedProgressBar.setProgress(data.vegetableCompletions);
                            if (data.vegetableCompletions > 0) {
                                vegetableCompletedProgressBar.setProgressText(String.valueOf(data.vegetableCompletions));
                            } else {
                                vegetableCompletedProgressBar.setProgressText("");
                            }
                            if (data.vegetableSelections == 0) {
                                vegetableSelectedProgressBar.setProgress((int) (max * 0.03));
                            } else {
                                vegetableSelectedProgressBar.setProgress(Math.max((int) (max * 0.06), data.vegetableSelections));
                            }

                            // Grains follow the same pattern as fruit.
                            grainSelectedProgressBar.setMax(max);
                            grainSelectedProgressBar.setProgress(data.grainSelections);
                            grainSelectedProgressBar.setProgressText(String.valueOf(data.grainSelections));

                            grainCompletedProgressBar.setMax(max);
                            grainCompletedProgressBar.setProgress(data.grainCompletions);
                            if (data.grainCompletions > 0) {
                                grainCompletedProgressBar.setProgressText(String.valueOf(data.grainCompletions));
                            } else {
                                grainCompletedProgressBar.setProgressText("");
                            }
                            if (data.grainSelections == 0) {
                                grainSelectedProgressBar.setProgress((int) (max * 0.03));
                            } else {
                                grainSelectedProgressBar.setProgress(Math.max((int) (max * 0.06), data.grainSelections));
                            }

                            // Protein foods follow the same pattern. The label is set, then set
                            // again or cleared by the zero check.
                            proteinFoodSelectedProgressBar.setMax(max);
                            proteinFoodSelectedProgressBar.setProgress(data.proteinFoodSelections);
                            proteinFoodSelectedProgressBar.setProgressText(String.valueOf(data.proteinFoodSelections));

                            proteinFoodCompletedProgressBar.setMax(max);
                            proteinFoodCompletedProgressBar.setProgress(data.proteinFoodCompletions);
                            proteinFoodCompletedProgressBar.setProgressText(String.valueOf(data.proteinFoodCompletions));
                            if (data.proteinFoodCompletions > 0) {
                                proteinFoodCompletedProgressBar.setProgressText(String.valueOf(data.proteinFoodCompletions));
                            } else {
                                proteinFoodCompletedProgressBar.setProgressText("");
                            }
                            if (data.proteinFoodSelections == 0) {
                                proteinFoodSelectedProgressBar.setProgress((int) (max * 0.03));
                            } else {
                                proteinFoodSelectedProgressBar.setProgress(Math.max((int) (max * 0.06), data.proteinFoodSelections));
                            }

                            // Dairy follows the same pattern as protein foods.
                            dairySelectedProgressBar.setMax(max);
                            dairySelectedProgressBar.setProgress(data.dairySelections);
                            dairySelectedProgressBar.setProgressText(String.valueOf(data.dairySelections));

                            dairyCompletedProgressBar.setMax(max);
                            dairyCompletedProgressBar.setProgress(data.dairyCompletions);
                            dairyCompletedProgressBar.setProgressText(String.valueOf(data.dairyCompletions));
                            if (data.dairyCompletions > 0) {
                                dairyCompletedProgressBar.setProgressText(String.valueOf(data.dairyCompletions));
                            } else {
                                dairyCompletedProgressBar.setProgressText("");
                            }
                            if (data.dairySelections == 0) {
                                dairySelectedProgressBar.setProgress((int) (max * 0.03));
                            } else {
                                dairySelectedProgressBar.setProgress(Math.max((int) (max * 0.06), data.dairySelections));
                            }

                            // Locale.US keeps a dot as the decimal separator on every device, and
                            // one decimal place turns 2.36 into "2.4".
                            avgDailyText.setText(String.format(Locale.US, "%.1f", data.avgDailyGoals));
                            avgWeeklyText.setText(String.format(Locale.US, "%.1f", data.avgWeeklyGoals));
                            highestGoalsText.setText(String.valueOf(data.maxWeeklyGoals));
                            streakText.setText(String.valueOf(data.streak));
                        }
                ));

        RecyclerView badgesRecycler = v.findViewById(R.id.recycler_badges);
        badgesRecycler.setNestedScrollingEnabled(false);
        // Both badge lists get their own adapter instance built from the same view model.
        BadgesAdapter badgesAdapter = new BadgesAdapter(viewModel);
        badgesRecycler.setAdapter(badgesAdapter);

        TextView noBadgesText = v.findViewById(R.id.text_no_badges);

        TextView challengeBadgesText = v.findViewById(R.id.text_challenge_badges);
        RecyclerView challengeBadgesRecycler = v.findViewById(R.id.recycler_challenge_badges);
        challengeBadgesRecycler.setNestedScrollingEnabled(false);
        BadgesAdapter challengeBadgesAdapter = new BadgesAdapter(viewModel);
        challengeBadgesRecycler.setAdapter(challengeBadgesAdapter);

        Button badgesButton = v.findViewById(R.id.btn_badges);

        addDisposable(viewModel.output.badgeData().subscribe(data -> {
            // Each emission shows or hides the badge grid by its own list size, then still hands
            // the list to the adapter, so an empty list also replaces the adapter's data.
            if (data.badgeData.size() > 0) {
                badgesRecycler.setVisibility(View.VISIBLE);
            } else {
                badgesRecycler.setVisibility(View.GONE);
            }
            badgesAdapter.takeData(data.badgeData);

            // The challenge heading and its grid are shown or hidden together.
            if (data.challengeBadgeData.size() > 0) {
                challengeBadgesText.setVisibility(View.VISIBLE);
                challengeBadgesRecycler.setVisibility(View.VISIBLE);
            } else {
                challengeBadgesText.setVisibility(View.GONE);
                challengeBadgesRecycler.setVisibility(View.GONE);
            }
            challengeBadgesAdapter.takeData(data.challengeBadgeData);

            // The no-badges message appears only when both lists are empty.
            if (data.badgeData.size() == 0 && data.challengeBadgeData.size() == 0) {
                noBadgesText.setVisibility(View.VISIBLE);
            } else {
                noBadgesText.setVisibility(View.GONE);
            }

            // special logic for centering items in the grid
            int gridSpans = 4;
            // The grid's span count is rebuilt on each emission. With 6 badges, mod is 2 and
            // spanCount is 8. Items in the one full row span 2 each, and the 2 leftover items span
            // 4 each. Every row then adds up to 8, and the partial row's items share its full
            // width.
            int s = data.badgeData.size();
            int mod = s % gridSpans;
            int wholeRows = s / gridSpans;
            // With 3 badges, wholeRows is 0 and spanCount is 12, so each item spans 12 / 3 = 4.
            // When mod is 0, this yields 1 and is replaced by 4 just below.
            int spanCount = Math.max(mod * gridSpans, 1);
            int baseRowItemSpan = spanCount / gridSpans;
            int lastRowItemSpan = mod == 0 ? 1 : spanCount / mod;
            if (mod == 0) {
                spanCount = gridSpans;
            }
            // A new manager is needed because the span count changes with the list size; the
            // lookup captures this emission's values.
            GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A multiple of four, including an empty list, uses four spans with one span
                    // per item, which gives plain four-column rows.
                    if (mod == 0) {
                        return 1;
                    }
                    // position / 4 is the row index, since every full row holds four items.
                    int c = position / gridSpans;
                    return c < wholeRows ? baseRowItemSpan : lastRowItemSpan;
                }
            });
            badgesRecycler.setLayoutManager(manager);

            // same thing special logic for centering items in the grid
            s = data.challengeBadgeData.size();
            int challengeMod = s % gridSpans;
            int challengeWholeRows = s / gridSpans;
            spanCount = Math.max(challengeMod * gridSpans, 1);
            int challengeBaseRowItemSpan = spanCount / gridSpans;
            int challengeLastRowItemSpan = challengeMod == 0 ? 1 : spanCount / challengeMod;
            if (challengeMod == 0) {
                spanCount = gridSpans;
            }
            manager = new GridLayoutManager(getContext(), spanCount);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (challengeMod == 0) {
                        return 1;
                    }
                    int c = position / gridSpans;
                    return c < challengeWholeRows ? challengeBaseRowItemSpan : challengeLastRowItemSpan;
                }
            });
            challengeBadgesRecycler.setLayoutManager(manager);
        }));

        // Badge events from the view model open the badge detail screen through
        // startBadgeActivity.
        addDisposable(viewModel.output.startBadgeActivity().subscribe(this::startBadgeActivity));

        // The host activity has to be a DashboardActivity, or this cast throws. A null activity
        // (fragment detached) skips the tab switch.
        addDisposable(RxView.clicks(badgesButton)
                .subscribe(o -> {
                    DashboardActivity activity = (DashboardActivity) getActivity();
                    if (activity != null) {
                        activity.goToTab(2);
                    }
                }));

        // The listeners are attached after every bar is bound, because each listener reads its bar
        // field directly.
        fruitCompletedProgressBar.addOnLayoutChangeListener(fruitListener);
        vegetableCompletedProgressBar.addOnLayoutChangeListener(vegetableListener);
        grainCompletedProgressBar.addOnLayoutChangeListener(grainListener);
        proteinFoodCompletedProgressBar.addOnLayoutChangeListener(proteinFoodListener);
        dairyCompletedProgressBar.addOnLayoutChangeListener(dairyListener);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default type when the fragment has no arguments or the key is absent; it falls into the
        // "Last Month" wording.
        int dateRangeType = 3;
        DateTime startDate = null;
        DateTime endDate = null;

        if (getArguments() != null) {
            dateRangeType = getArguments().getInt(ART_DATE_RANGE_TYPE, 3);
            long monthStart = getArguments().getLong(ART_DATE_RANGE_START, 0);
            long monthEnd = getArguments().getLong(ART_DATE_RANGE_END, 0);
            // Custom dates are used only when both stored times are positive. A missing key reads
            // as 0, which leaves both dates null.
            if (monthStart > 0 && monthEnd > 0) {
                startDate = new DateTime(monthStart);
                endDate = new DateTime(monthEnd);
            }
        }

        // The view model is created here once per fragment instance, so later range changes must
        // go through viewModel.input.
        viewModel = new ProgressMonthlyViewModel.ViewModel(application(),
                new DateRangeData(dateRangeType, startDate, endDate));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model is notified on every resume, not only the first.
        viewModel.input.onResume();
    }

    @Override
    public void onDestroy() {
        // The view model is released first, then the five layout listeners are taken off the bars
        // they were added to in onCreateView.
        viewModel.onDestroy();
        fruitCompletedProgressBar.removeOnLayoutChangeListener(fruitListener);
        vegetableCompletedProgressBar.removeOnLayoutChangeListener(vegetableListener);
        grainCompletedProgressBar.removeOnLayoutChangeListener(grainListener);
        proteinFoodCompletedProgressBar.removeOnLayoutChangeListener(proteinFoodListener);
        dairyCompletedProgressBar.removeOnLayoutChangeListener(dairyListener);
        super.onDestroy();
    }

    /**
     * Depth-first search in child order. A nested group is searched fully before its later
     * siblings, so the first TextView in layout order wins. Returns null if the tree has none, and
     * the listeners skip their work in that case.
     */
    private TextView findChildTextView(ViewGroup group) {
        TextView progressText = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                progressText = (TextView) child;
                break;
            } else if (child instanceof ViewGroup) {
                progressText = findChildTextView((ViewGroup) child);
                if (progressText != null) {
                    break;
                }
            }
        }
        return progressText;
    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it opens the badge screen with the
     * badge id under the named extra and request code 5, so the result comes back to the host
     * activity.
     */
    private void startBadgeActivity(Badge badge) {
        Activity activity = getActivity();

        if (activity != null) {
            Intent intent = new Intent(activity, BadgeActivity.class);
            intent.putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id());
            activity.startActivityForResult(intent, 5);
        }
    }
}
