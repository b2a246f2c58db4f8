package gov.weltevel.startsimple.viewmodels.data;

import com.github.mikephil.charting.data.BarData;

/**
 * A week of progress, with the week before it for comparison, filled in by the view model.
 */
public class WeeklyProgressData {
    public int dailySelections;
    public int weeklySelections;
    public int weeklyCompletions;
    public int streak;
    public int prevStreak;
    public float avgGoals;
    public float prevAvgGoals;
    public BarData barData;
}
