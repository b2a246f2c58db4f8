/*
 * Bundles a user, a goal and a day into one immutable value so the three can be passed together;
 * the constructor stores the references as given.
 */
package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.User;

import org.joda.time.DateTime;

/**
 * A goal of a user on a day.
 */
public class UserGoalDate {
    public final User user;
    public final Goal goal;
    public final DateTime date;

    public UserGoalDate(User user, Goal goal, DateTime date) {
        this.user = user;
        this.goal = goal;
        this.date = date;
    }
}
