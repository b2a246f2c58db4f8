/*
 * Progress screen that lets the user choose a time period and shows either a weekly or a monthly
 * child fragment for it. Tapping the dropdown label or its end icon asks the view model to show
 * the period menu, and the view model replies with an anchor and the current range. A menu choice
 * updates the label, swaps the child fragment, tells that child its range type and reports the
 * range back to the view model. A custom choice goes through the view model again to open a
 * date-picker dialog, and the length of the chosen span picks the weekly or monthly view.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.dialogs.CustomDatePickerDialog;
import gov.weltevel.startsimple.viewmodels.MyProgressViewModel;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MyProgressFragment extends SSFragment {

    public static MyProgressFragment newInstance() {
        return new MyProgressFragment();
    }

    public MyProgressViewModel.ViewModel viewModel;
    private AutoCompleteTextView timePeriodTextView;
    /**
     * Both child fragments are created once with this fragment, so setDateRangeType and setCustom
     * always target the same instances that replace swaps into the container.
     */
    private final ProgressWeeklyFragment weeklyFragment = ProgressWeeklyFragment.newInstance();
    private final ProgressMonthlyFragment monthlyFragment = ProgressMonthlyFragment.newInstance();

    public MyProgressFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new MyProgressViewModel.ViewModel(application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_progress, container, false);

        TextInputLayout textInputLayout = view.findViewById(R.id.menu);
        textInputLayout.setEndIconOnClickListener(v -> viewModel.input.showMenu(v));

        timePeriodTextView = view.findViewById(R.id.text_time_period);
        // The false argument to AutoCompleteTextView.setText skips filtering, so setting the label
        // does not open its suggestion list.
        timePeriodTextView.setText(getString(R.string.my_progress_this_week), false);
        timePeriodTextView.setOnClickListener(v -> viewModel.input.showMenu(v));


        // The screen starts on the weekly view to match the this-week label set above.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.progress_container, weeklyFragment);
        transaction.commit();

        // Both outputs emit pairs: the menu gets an anchor view and the current range, and the
        // picker gets the current range and the earliest selectable date.
        addDisposable(viewModel.output.showMenu()
                .subscribe(pairs -> showMenu(pairs.first, pairs.second)));
        addDisposable(viewModel.output.showCustomDatePicker()
                .subscribe(pairs -> showCustomDatePicker(pairs.first, pairs.second)));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.input.onResume();
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    // private helpers

    private void showWeekly() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.progress_container, weeklyFragment);
        transaction.commit();
    }

    private void showMonthly() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.progress_container, monthlyFragment);
        transaction.commit();
    }

    private void showMenu(View anchor, DateRangeData dateRange) {
        LayoutInflater layoutInflater = getLayoutInflater();
        // The content is inflated with a null parent because the PopupWindow hosts it. Passing
        // true as the last argument makes the window focusable.
        View contentView = layoutInflater.inflate(R.layout.view_popup_window, null);
        PopupWindow popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAsDropDown(anchor);

        // touching the popup content dismisses the window
        contentView.setOnTouchListener((v, event) -> {
            // performClick is called so accessibility services still see the touch as a click, and
            // returning true consumes the event.
            v.performClick();
            popupWindow.dismiss();
            return true;
        });

        View viewThisWeek = contentView.findViewById(R.id.view_this_week);
        View viewLastWeek = contentView.findViewById(R.id.view_last_week);
        View viewLastMonth = contentView.findViewById(R.id.view_last_month);
        View viewYearToDate = contentView.findViewById(R.id.view_year_to_date);
        View viewAllTime = contentView.findViewById(R.id.view_all_time);
        View viewCustom = contentView.findViewById(R.id.view_custom);
        TextView txtCustom = contentView.findViewById(R.id.text_custom);
        Button btnEdit = contentView.findViewById(R.id.btn_edit);

        // range type 2 is a custom week, 6 a custom month
        if (dateRange.dateRangeType == 2) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
            // A custom week shows both ends as MM/dd/yyyy joined by a dash; a custom month shows
            // only its start date as month name and year.
            txtCustom.setText(String.format("%s - %s", dateRange.startDate.toString(formatter), dateRange.endDate.toString(formatter)));
            txtCustom.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue));
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setText("Edit Week Selection");
        } else if (dateRange.dateRangeType == 6) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("MMMM yyyy");
            txtCustom.setText(dateRange.startDate.toString(formatter));
            txtCustom.setTextColor(ContextCompat.getColor(requireContext(), R.color.blue));
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setText("Edit Month Selection");
        } else {
            // A preset range leaves the custom row black with no edit button, since there is no
            // custom selection to edit.
            txtCustom.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
            btnEdit.setVisibility(View.GONE);
        }

        // Each preset follows the same order: label, child swap, the child's range type, the view
        // model's range, then dismiss. Codes 0 and 1 use the weekly child, and 3, 4 and 5 use the
        // monthly one.
        viewThisWeek.setOnClickListener(v -> {
            timePeriodTextView.setText(getString(R.string.my_progress_this_week), false);
            showWeekly();
            weeklyFragment.setDateRangeType(0);
            viewModel.input.dateRange(0);
            popupWindow.dismiss();
        });

        viewLastWeek.setOnClickListener(v -> {
            timePeriodTextView.setText(getString(R.string.my_progress_last_week), false);
            showWeekly();
            weeklyFragment.setDateRangeType(1);
            viewModel.input.dateRange(1);
            popupWindow.dismiss();
        });

        viewLastMonth.setOnClickListener(v -> {
            timePeriodTextView.setText(getString(R.string.my_progress_last_month), false);
            showMonthly();
            monthlyFragment.setDateRangeType(3);
            viewModel.input.dateRange(3);
            popupWindow.dismiss();
        });

        viewYearToDate.setOnClickListener(v -> {
            timePeriodTextView.setText(getString(R.string.my_progress_year_to_date), false);
            showMonthly();
            monthlyFragment.setDateRangeType(4);
            viewModel.input.dateRange(4);
            popupWindow.dismiss();
        });

        viewAllTime.setOnClickListener(v -> {
            timePeriodTextView.setText(getString(R.string.my_progress_all_time), false);
            showMonthly();
            monthlyFragment.setDateRangeType(5);
            viewModel.input.dateRange(5);
            popupWindow.dismiss();
        });

        // Custom and Edit both pass the current range, so the picker can start from the existing
        // selection.
        viewCustom.setOnClickListener(v -> {
            viewModel.input.showCustomDatePicker(dateRange);
            popupWindow.dismiss();
        });

        btnEdit.setOnClickListener(v -> {
            viewModel.input.showCustomDatePicker(dateRange);
            popupWindow.dismiss();
        });
    }

    private void showCustomDatePicker(DateRangeData dateRange, DateTime startDate) {
        CustomDatePickerDialog customDatePickerDialog = new CustomDatePickerDialog();
        // Only a current custom range pre-fills the dialog, a week by its two ends and a month by
        // its month number and year; a preset range sets neither.
        if (dateRange.dateRangeType == 2) {
            customDatePickerDialog.setWeek(dateRange.startDate, dateRange.endDate);
        } else if (dateRange.dateRangeType == 6) {
            customDatePickerDialog.setMonth(dateRange.startDate.getMonthOfYear(), dateRange.startDate.getYear());
        }
        customDatePickerDialog.setMinDate(startDate);
        // Each opening of the picker adds a new subscription, tied to that dialog's dates stream.
        addDisposable(customDatePickerDialog.dates()
                .subscribe(dates -> {
                    // The span picks the view. A Monday-to-Sunday pick gives 6 days and goes
                    // weekly, while a pick from the 1st to the 30th gives 29 days and goes
                    // monthly.
                    int days = Days.daysBetween(dates.first, dates.second).getDays();
                    if (days > 6) {
                        // For a month, only the first date is shown, formatted as month name and
                        // year.
                        String formatted = dates.first.toString(DateTimeFormat.forPattern("MMMM yyyy"));
                        timePeriodTextView.setText(formatted);
                        showMonthly();
                        monthlyFragment.setCustom(dates.first, dates.second);
                        viewModel.input.customMonth(dates.first, dates.second);
                    } else {
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
                        String start = dates.first.toString(formatter);
                        String end = dates.second.toString(formatter);
                        timePeriodTextView.setText(String.format("%s - %s", start, end));
                        showWeekly();
                        weeklyFragment.setCustom(dates.first, dates.second);
                        viewModel.input.customWeek(dates.first, dates.second);
                    }
                }));

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The dialog is added as a tagged fragment with no container. commitAllowingStateLoss lets
        // the commit run even after state has been saved, but that transaction is then not
        // restored.
        ft.add(customDatePickerDialog, "CustomDatePickerDialog");
        ft.commitAllowingStateLoss();
    }
}
