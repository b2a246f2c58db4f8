/*
 * Inflates a layout holding a date label and previous and next buttons into this LinearLayout.
 * setDate labels a day relative to the current day. Three methods expose taps on the label and the
 * buttons as RxBinding click streams. The view never changes the date itself: a subscriber has to
 * react to the taps and call setDate with the new day.
 */
package gov.weltevel.startsimple.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;

import io.reactivex.Observable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The day shown, with buttons for the day before and after; tapping the day asks for a picker.
 */
public class DateNavigationView extends LinearLayout {
    private final TextView textDate;

    public DateNavigationView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_date_navigation, this, true);
        textDate = findViewById(R.id.text_date);
    }

    /** Today, Yesterday or Tomorrow; else the weekday and date. */
    public void setDate(DateTime date) {
        // Both sides are cut to the start of their day, so a date carrying a time of day still
        // matches today, yesterday or tomorrow.
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        DateTime day = date.withTimeAtStartOfDay();
        if (day.equals(today)) {
            textDate.setText(R.string.date_today);
        } else if (day.equals(today.minusDays(1))) {
            textDate.setText(R.string.date_yesterday);
        } else if (day.equals(today.plusDays(1))) {
            textDate.setText(R.string.date_tomorrow);
        } else {
            // Days further away than one day get an abbreviated weekday, abbreviated month and day
            // of month, in the default locale.
            textDate.setText(day.toString(DateTimeFormat.forPattern("EEE, MMM d")));
        }
    }

    /**
     * Emits on each tap of the label; opening a picker is left to the subscriber.
     */
    public Observable<Object> date() {
        return RxView.clicks(textDate);
    }

    public Observable<Object> previous() {
        // The button is looked up on each call, and each call returns a new click stream for it.
        return RxView.clicks(findViewById(R.id.btn_previous));
    }

    public Observable<Object> next() {
        return RxView.clicks(findViewById(R.id.btn_next));
    }
}
