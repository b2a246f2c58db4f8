package gov.weltevel.startsimple.viewmodels.data;

/**
 * Totals of a month-scale progress range, filled in by the view model.
 */
public class MonthlyProgressData {
    public int totalCompletions;
    public int fruitSelections;
    public int fruitCompletions;
    public int vegetableSelections;
    public int vegetableCompletions;
    public int grainSelections;
    public int grainCompletions;
    public int proteinFoodSelections;
    public int proteinFoodCompletions;
    public int dairySelections;
    public int dairyCompletions;
    public float avgDailyGoals;
    public float avgWeeklyGoals;
    public int maxWeeklyGoals;
    public int streak;
}
