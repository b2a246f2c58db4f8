/*
 * Holds the chosen date range for a progress screen and supplies data for its menu and custom date
 * picker. The range lives in a behavior subject that starts at type 0 and is replaced by preset or
 * custom selections. Menu clicks are paired with the current range, and picker requests are paired
 * with a lower date bound taken from the user's earliest active selection. A resume also reports a
 * visit time while none is stored.
 */
package gov.weltevel.startsimple.viewmodels;

import android.util.Pair;
import android.view.View;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.DateHelper;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.data.DateRangeData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import org.joda.time.DateTime;

public interface MyProgressViewModel {
  interface Input {
    void onResume();
    void dateRange(int type);
    void customWeek(DateTime start, DateTime end);
    void customMonth(DateTime start, DateTime end);
    void showMenu(View view);
    void showCustomDatePicker(DateRangeData boundData);
  }

  interface Output {
    Observable<DateRangeData> dateRange();
    Observable<Pair<View, DateRangeData>> showMenu();
    Observable<Pair<DateRangeData, DateTime>> showCustomDatePicker();
  }

  final class ViewModel extends SSViewModel implements Input, Output {
    public final Input input = this;
    public final Output output = this;

    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    /**
     * Starts as type 0 with null bounds, so dateRange() and menu clicks always have a range to
     * read or pair with.
     */
    private final BehaviorSubject<DateRangeData> dateRangeDataSubject =
        BehaviorSubject.createDefault(new DateRangeData(0, null, null));
    private final PublishSubject<View> clickShowMenuSubject = PublishSubject.create();
    private final PublishSubject<Pair<View, DateRangeData>> showMenuSubject = PublishSubject.create();
    private final PublishSubject<DateRangeData> clickCustomDatePickerSubject = PublishSubject.create();
    private final PublishSubject<Pair<DateRangeData, DateTime>> showCustomDatePickerSubject =  PublishSubject.create();

    public ViewModel(SSApplication application) {
      super(application);

      addDisposable(onResumeSubject
          .subscribe(data -> {
            // A visit time is sent only while the preference reads null; once it is set, later
            // resumes send nothing.
            DateTime progressVisitedAt = application.preferences().progressVisitedAt();
            if (progressVisitedAt == null) {
               application.repository().input.progressVisitedAt(new DateTime());
            }
          }));

      Observable<User> user = application().repository().output.userId()
          .filter(data -> data.userId != null)
          .flatMap(data -> store().user(data.userId).filter(loaded -> loaded.isLoaded()).toObservable())
          .filter(ManageableObject::isValid);

      // Each menu click carries the anchor view together with the range that is current at the
      // moment of the click.
      clickShowMenuSubject.withLatestFrom(dateRangeDataSubject, Pair::new)
          .subscribe(showMenuSubject);

      Observable
          .combineLatest(clickCustomDatePickerSubject, user, (a, b) -> {
            store().activeSelections(b.realmGet$id());
            Selection earliestSelection = store().earliestActiveSelection(b.realmGet$id());
            // No selections? Use the current date as a lower bound
            DateTime minDate = new DateTime();
            int minYear = minDate.getYear();
            if (earliestSelection != null) {
              minDate = DateHelper.stringDate(earliestSelection.realmGet$selectedOn());
              minYear = minDate.getYear();
            }
            return new Pair<>(a, minDate);
          })
          .subscribe(showCustomDatePickerSubject);
    }

    @Override
    public void onResume() {
      onResumeSubject.onNext(true);
    }

    @Override
    public void dateRange(int type) {
      // Preset types carry null bounds; only the custom methods below supply start and end.
      dateRangeDataSubject.onNext(new DateRangeData(type, null, null));
    }

    @Override
    public void customWeek(DateTime start, DateTime end) {
      // Custom weeks use type 2 and custom months type 6, each with the explicit start and end the
      // picker returned.
      dateRangeDataSubject.onNext(new DateRangeData(2, start, end));
    }

    @Override
    public void customMonth(DateTime start, DateTime end) {
      dateRangeDataSubject.onNext(new DateRangeData(6, start, end));
    }

    @Override
    public Observable<DateRangeData> dateRange() {
      return dateRangeDataSubject;
    }

    @Override
    public void showMenu(View view) {
      clickShowMenuSubject.onNext(view);
    }

    @Override
    public Observable<Pair<View, DateRangeData>> showMenu() {
      return showMenuSubject;
    }

    @Override
    public void showCustomDatePicker(DateRangeData boundData) {
      clickCustomDatePickerSubject.onNext(boundData);
    }

    @Override
    public Observable<Pair<DateRangeData, DateTime>> showCustomDatePicker() {
      return showCustomDatePickerSubject;
    }
  }
}
