package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Completion;

/**
 * A saved completion with the streaks as they were before it was saved.
 */
public class CompletionStreak {
    public final Completion completion;
    public final int streak;
    public final int groupStreak;
    public final boolean myPlateStreak;

    public CompletionStreak(Completion completion, int streak, int groupStreak, boolean myPlateStreak) {
        this.completion = completion;
        this.streak = streak;
        this.groupStreak = groupStreak;
        this.myPlateStreak = myPlateStreak;
    }
}
