/*
 * Backs a settings screen with three toggles: notifications, daily reminders and challenge
 * reminders. Each resume or toggle pushes into a refresh stream that rebuilds the list from the
 * current preferences and replays it through a behavior subject. Selecting a row flips the
 * matching preference, reschedules notifications and triggers a refresh.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.ui.adapters.ManageNotificationsAdapter;
import gov.weltevel.startsimple.ui.adapters.data.SettingData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public interface ManageNotificationsViewModel {

  interface Input {
    void onResume();
  }

  interface Output {
    Observable<List<SettingData>> settingData();
  }

  final class ViewModel extends SSViewModel implements Input, Output, ManageNotificationsAdapter.Delegate {
    /**
     * BehaviorSubject keeps the last built list, so a view that subscribes after a refresh still
     * receives it.
     */
    private final BehaviorSubject<List<SettingData>> settingDataSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> refreshSubject = PublishSubject.create();

    public final Input input = this;
    public final Output output = this;

    public ViewModel(SSApplication application) {
      super(application);

      refreshSubject
          .map(data -> {
            List<SettingData> newData = new ArrayList<>();
            // The first constructor argument is the row index that selectSetting matches on; 0, 1
            // and 2 map to the three preferences read here.
            newData.add(new SettingData(0, "Notifications", application().preferences().areNotificationsEnabled()));
            newData.add(new SettingData(1, "Daily Reminders", application().preferences().areDailyRemindersEnabled()));
            newData.add(new SettingData(2, "Challenge Reminders", application().preferences().areChallengeRemindersEnabled()));
            return newData;
          })
          .subscribe(settingDataSubject);

      // Resume only feeds the refresh stream, while selectSetting feeds it directly, so both paths
      // rebuild the list the same way.
      onResumeSubject.subscribe(refreshSubject);
    }

    @Override
    public void onResume() {
      onResumeSubject.onNext(true);
    }

    @Override
    public Observable<List<SettingData>> settingData() {
      return settingDataSubject;
    }

    @Override
    public void selectSetting(SettingData data) {
      if (data.index == 0) {
        // Toggles by negating the stored preference, so two taps return to the original value; for
        // example, true becomes false, which then runs the branch below.
        boolean enabled = !application().preferences().areNotificationsEnabled();
        application().preferences().setNotificationsEnabled(enabled);
        application().notifications().scheduleNotifications();

        // Turning the master switch off also schedules the idle notification and clears the
        // yesterday notification and each goal's three-day notification.
        if (!enabled) {
          application().notifications().scheduleIdleNotification();
          application().notifications().clearYesterdayNotification();

          for (Goal goal : store().goalsSync()) {
            application().notifications().clearThreeDaysNotification(goal);
          }
        }

        refreshSubject.onNext(true);
      }
      // An index outside 0 to 2 matches no branch and leaves both the preferences and the list
      // unchanged.
      if (data.index == 1) {
        boolean enabled = !application().preferences().areDailyRemindersEnabled();
        application().preferences().setDailyRemindersEnabled(enabled);
        application().notifications().scheduleNotifications();

        refreshSubject.onNext(true);
      }
      if (data.index == 2) {
        boolean enabled = !application().preferences().areChallengeRemindersEnabled();
        application().preferences().setChallengeRemindersEnabled(enabled);
        application().notifications().scheduleNotifications();

        refreshSubject.onNext(true);
      }
    }
  }
}
