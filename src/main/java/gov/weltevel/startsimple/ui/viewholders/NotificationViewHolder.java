/*
 * Shows one reminder: its body, a short "time ago" label built with Joda-Time, and an unread
 * marker. It implements the swipe helper's Delegate by exposing the main and actions views, which
 * are found once in the constructor. Swiping and tapping the delete view both archive the current
 * reminder through the Delegate, and a row tap passes it to clickReminder.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.SwipeItemTouchHelperCallback;
import gov.weltevel.startsimple.models.Reminder;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import timber.log.Timber;

public class NotificationViewHolder extends SSViewHolder implements SwipeItemTouchHelperCallback.Delegate {

    public interface Delegate {
        /**
         * Called when a reminder is to be archived by swiping or deleting it
         * @param reminder Reminder
         */
        void archiveReminder(Reminder reminder);

        /**
         * Called when a reminder is clicked
         * @param reminder Reminder
         */
        void clickReminder(Reminder reminder);
    }

    private final Delegate delegate;
    /**
     * Set by bindData and read by the click, delete and swipe callbacks.
     */
    private Reminder reminder;
    /**
     * Looked up once, because the swipe helper asks for these views through mainView() and
     * actionsView().
     */
    private final View mainView;
    private final View actionsView;

    public NotificationViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
        mainView = view.findViewById(R.id.view_main);
        actionsView = view.findViewById(R.id.view_actions);
    }

    /**
     * Bind the reminder data
     * @param modelData Reminder
     */
    public void bindData(Object modelData) {
        reminder = (Reminder) modelData;

        final TextView messageTextView = itemView.findViewById(R.id.text_message);
        final TextView timeTextView = itemView.findViewById(R.id.text_time);
        final View readView = itemView.findViewById(R.id.view_read);

        messageTextView.setText(reminder.realmGet$body());

        DateTime before = new DateTime();
        DateTime after = new DateTime(reminder.realmGet$triggeredAt());

        // Period from the trigger time to now, split into years down to seconds.
        Period elapsedPeriod = new Period(after, before);

        // Each unit is printed with a one-letter suffix and a trailing space. For example, 1 day 3
        // hours 5 minutes 20 seconds prints "1d 3h 5m 20s ".
        PeriodFormatter formatter = new PeriodFormatterBuilder()
            .appendYears()
            .appendSuffix("y ")
            .appendMonths()
            .appendSuffix("M ")
            .appendWeeks()
            .appendSuffix("w ")
            .appendDays()
            .appendSuffix("d ")
            .appendHours()
            .appendSuffix("h ")
            .appendMinutes()
            .appendSuffix("m ")
            .appendSeconds()
            .appendSuffix("s ")
            .printZeroNever()
            .toFormatter();

        String elapsed = formatter.print(elapsedPeriod);
        // Only the first piece, the largest unit printed, is kept, so the example above shows "1d
        // ago".
        String[] pieces = TextUtils.split(elapsed, " ");

        // An empty split result falls back to the "just now" string.
        if (pieces.length > 0) {
            timeTextView.setText(pieces[0] + " ago");
        } else {
            timeTextView.setText(R.string.notifications_just_now);
        }

        // A null readAt means unread, so the marker shows. INVISIBLE rather than GONE keeps the
        // row layout the same either way.
        if (reminder.realmGet$readAt() != null) {
            readView.setVisibility(View.INVISIBLE);
        } else {
            readView.setVisibility(View.VISIBLE);
        }

        View deleteButton = itemView.findViewById(R.id.view_delete);
        // Reassigned on every bind; the lambda reads the reminder field at click time.
        deleteButton.setOnClickListener(v -> {
            Timber.d("reminder was deleted");
            delegate.archiveReminder(reminder);
        });
    }

    /**
     * A single item has been clicked
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        delegate.clickReminder(reminder);
    }

    @Override
    public View mainView() {
        return mainView;
    }

    @Override
    public View actionsView() {
        return actionsView;
    }

    @Override
    public void swiped() {
        // Called by the swipe helper once the row is swiped away; it archives the same way the
        // delete view does.
        Timber.d("reminder was swiped: %s", reminder);
        delegate.archiveReminder(reminder);
    }
}
