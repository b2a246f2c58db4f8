/*
 * Shows the platform date picker opened on a preset day and emits the chosen day, at midnight,
 * through date(). withDate must be called before the dialog is created; without it the picker
 * opens on today. Only subscribers present when the user confirms get the value.
 */
package gov.weltevel.startsimple.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import org.joda.time.DateTime;

/**
 * Picks the day to show.
 */
public class DatePickerDialogFragment extends DialogFragment {
    private final PublishSubject<DateTime> dateSubject = PublishSubject.create();
    private DateTime date = DateTime.now();

    public DatePickerDialogFragment withDate(DateTime date) {
        // Returns this so the call can be chained after construction.
        this.date = date;
        return this;
    }

    public Observable<DateTime> date() {
        return dateSubject;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The platform picker uses 0-based months, so one is subtracted going in and added coming
        // out; a chosen January, 0, becomes Joda month 1.
        return new DatePickerDialog(requireContext(),
                (view, year, month, day) -> dateSubject.onNext(new DateTime(year, month + 1, day, 0, 0)),
                date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }
}
