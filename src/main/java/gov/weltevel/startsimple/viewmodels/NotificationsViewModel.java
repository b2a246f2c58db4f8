/*
 * Lists a user's reminders and routes taps on them. The list lives in dataSubject and is rewritten
 * from three sources: a refresh on resume combined with the loaded user, a clear-all that archives
 * everything and publishes an empty list, and a single archive that reloads the reminders for that
 * reminder's user. hasReminders follows whether the latest list is non-empty. Clicks either show a
 * tip for a goal or open the dashboard.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.NotificationsAdapter;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public interface NotificationsViewModel {

  interface Input {
    void onResume();
    void clearAll();
  }

  interface Output {
    Observable<List<Reminder>> data();
    Observable<Boolean> startDashboardActivity();
    Observable<Boolean> hasReminders();
    Observable<Goal> showTip();
    Observable<Integer> resetPosition();
  }

  final class ViewModel extends SSViewModel implements Input, Output, NotificationsAdapter.Delegate {
    public final Input input = this;
    public final Output output = this;

    private final BehaviorSubject<List<Reminder>> dataSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> refreshSubject = PublishSubject.create();
    private final PublishSubject<Boolean> clearAllSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> hasRemindersSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> startDashboardActivitySubject = PublishSubject.create();
    private final PublishSubject<Goal> showTipSubject = PublishSubject.create();
    private final PublishSubject<Reminder> archiveReminderSubject = PublishSubject.create();
    private final PublishSubject<Integer> resetPositionSubject = PublishSubject.create();

    public ViewModel(SSApplication application) {
      super(application);

      Observable<User> user = application().repository().output.userId()
          .filter(data -> data.userId != null)
          .flatMap(data -> store().user(data.userId).filter(loaded -> loaded.isLoaded()).toObservable())
          .filter(ManageableObject::isValid);

      // Emits only once both a resume and a valid loaded user exist; later user changes reload the
      // list as well, reusing the last refresh.
      Observable.combineLatest(refreshSubject, user, (a,b) -> {
        return store().reminders(b.realmGet$id());
      }).subscribe(dataSubject);

      onResumeSubject.subscribe(refreshSubject);

      // Archiving happens inside the combiner, and an empty list is published directly instead of
      // reading back from the store.
      clearAllSubject.withLatestFrom(user, (a, b) -> {
        store().archiveReminders(b.realmGet$id());
        return new ArrayList<Reminder>();
      }).subscribe(dataSubject);

      // Derived from every list pushed into dataSubject, so all three sources keep this flag in
      // step; for example, clearing all yields an empty list and false.
      dataSubject.map(reminders -> reminders.size() > 0).subscribe(hasRemindersSubject);

      // The current list is not read, but withLatestFrom drops any archive requested before a
      // first list has been published.
      archiveReminderSubject.withLatestFrom(dataSubject, (a, b) -> {
        Timber.d("archive reminder: %s", a);
        store().archiveReminder(a);
        // Reloads by the archived reminder's own user id rather than by the current user stream.
        return store().reminders(a.realmGet$userId());
      }).subscribe(dataSubject);
    }

    @Override
    public void onResume() {
      onResumeSubject.onNext(true);
    }

    @Override
    public void clearAll() {
      clearAllSubject.onNext(true);
    }

    @Override
    public Observable<List<Reminder>> data() {
      return dataSubject;
    }

    @Override
    public Observable<Boolean> startDashboardActivity() {
      return startDashboardActivitySubject;
    }

    @Override
    public Observable<Boolean> hasReminders() {
      return hasRemindersSubject;
    }

    @Override
    public void clickReminder(Reminder reminder) {
      // Reminder types not listed here do nothing when clicked.
      // three-day reminders are stored as "three_days-" plus the food group
      switch (reminder.realmGet$reminderType().split("-")[0]) {
        case "three_days":
          Goal goal = reminder.realmGet$goal();
          // A three-day reminder without a goal falls back to opening the dashboard.
          if (goal != null) {
            showTipSubject.onNext(goal);
          } else {
            startDashboardActivitySubject.onNext(true);
          }
          break;
        case "yesterday":
        case "idle":
        case "tuesday":
        case "wednesday_morning":
        case "thursday_morning":
        case "friday_morning":
        case "saturday_morning":
        case "sunday_morning":
        case "monday":
        case "two_weeks":
          startDashboardActivitySubject.onNext(true);
          break;
      }
    }

    @Override
    public Observable<Goal> showTip() {
      return showTipSubject;
    }

    @Override
    public void archiveReminder(Reminder reminder) {
      archiveReminderSubject.onNext(reminder);
    }

    @Override
    public Observable<Integer> resetPosition() {
      return resetPositionSubject;
    }
  }
}
