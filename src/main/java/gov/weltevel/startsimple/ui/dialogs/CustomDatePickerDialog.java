/*
 * Shows a date picker that runs from an optional earliest day up to today, and turns the picked
 * day into a range: its week from the positive button, or its month from the negative one.
 * setWeek, setMonth and setMinDate must run before the dialog is created, because onCreateDialog
 * reads them once. Ranges go out through dates(), which delivers only to subscribers present at
 * the moment of the tap.
 */
package gov.weltevel.startsimple.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.libs.DateHelper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Picks a custom progress range: the week or the month of a chosen day, not before the first
 * day with goals.
 */
public class CustomDatePickerDialog extends DialogFragment {
    private final PublishSubject<Pair<DateTime, DateTime>> datesSubject = PublishSubject.create();
    /**
     * The day the picker opens on; today unless setWeek or setMonth changed it.
     */
    private DateTime preset = DateTime.now();
    private DateTime minDate;

    public void setWeek(DateTime start, DateTime end) {
        // Only the start day is used to position the picker.
        preset = start;
    }

    public void setMonth(int month, int year) {
        // month is 1-based, as Joda-Time expects, and a value outside 1 to 12 makes the
        // constructor throw.
        preset = new DateTime(year, month, 1, 0, 0);
    }

    public void setMinDate(DateTime minDate) {
        this.minDate = minDate;
    }

    public Observable<Pair<DateTime, DateTime>> dates() {
        return datesSubject;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePicker picker = new DatePicker(requireContext());
        // DatePicker months are 0-based, so Joda's month is lowered by one.
        picker.updateDate(preset.getYear(), preset.getMonthOfYear() - 1, preset.getDayOfMonth());
        if (minDate != null) {
            picker.setMinDate(minDate.getMillis());
        }
        // Future days cannot be picked.
        picker.setMaxDate(DateTime.now().getMillis());
        return new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setPositiveButton(R.string.custom_range_week, (dialog, which) -> {
                    List<DateTime> week = DateHelper.week(picked(picker));
                    // Sends the first and seventh entries of the week list that DateHelper builds
                    // around the picked day.
                    datesSubject.onNext(new Pair<>(week.get(0), week.get(6)));
                })
                .setNegativeButton(R.string.custom_range_month, (dialog, which) -> {
                    DateTime first = picked(picker).withDayOfMonth(1);
                    // Picking the 14th of a 30-day month gives the 1st, and then one month later
                    // less one day, the 30th.
                    datesSubject.onNext(new Pair<>(first, first.plusMonths(1).minusDays(1)));
                })
                .create();
    }

    private static DateTime picked(DatePicker picker) {
        // Adds one back to the picker's 0-based month, with the time set to midnight.
        return new DateTime(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth(), 0, 0);
    }
}
