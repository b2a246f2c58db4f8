/*
 * Routes the launch screen to the welcome flow or the dashboard on each resume, and registers a
 * push token with the server. Each resume is paired with the latest user id from the repository,
 * and the id is split into two boolean outputs by whether it is null. Token registration runs on
 * its own: each token becomes an Android device record posted to the API, and a failed request is
 * logged and replaced by the local record.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Device;
import gov.weltevel.startsimple.viewmodels.data.UserId;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public interface MainViewModel {

  interface Input {
    void onResume();
    void sendRegistrationToServer(String token);
  }

  interface Output {
    Observable<Boolean> startWelcomeActivity();
    Observable<Boolean> startDashboardActivity();
  }

  final class ViewModel extends SSViewModel implements Input, Output {
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> startWelcomeActivitySubject = PublishSubject.create();
    private final PublishSubject<Boolean> startDashboardActivitySubject = PublishSubject.create();
    private final PublishSubject<String> sendRegistrationToServerSubject = PublishSubject.create();

    public final Input input = this;
    public final Output output = this;

    public ViewModel(SSApplication application) {
      super(application);

      // combineLatest emits only after both a resume and a user id have arrived, then again on
      // every later resume or id change; the resume value is discarded and only the id is kept.
      Observable<UserId> userId = Observable.combineLatest(
          onResumeSubject,
          application().repository().output.userId(),
          (a, b) -> b
      );

      // Exactly one of the two filters passes for each emitted id, so each emission triggers
      // either the welcome output or the dashboard output, never both.
      userId
          .filter(data -> data.userId == null)
          .map(data -> true)
          .subscribe(startWelcomeActivitySubject);

      userId
          .filter(data -> data.userId != null)
          .map(data -> true)
          .subscribe(startDashboardActivitySubject);

      final SSApplication app = application;
      addDisposable(sendRegistrationToServerSubject
        .flatMapSingle(token -> {
          Device device = new Device();
          device.platform = "android";
          device.token = token;

          return app.apiClient().createDevice(device)
            .onErrorReturn(error -> {
                Timber.e("could not register device token: %s", device.token);
                return device;
            });
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(device -> {
          Timber.d("created device with token: %s", device.token);
        }));
    }

    @Override
    public void onResume() {
      Timber.d("on resume called");
      onResumeSubject.onNext(true);
    }

    @Override
    public Observable<Boolean> startWelcomeActivity() {
      return startWelcomeActivitySubject;
    }

    @Override
    public Observable<Boolean> startDashboardActivity() {
      return startDashboardActivitySubject;
    }

    @Override
    public void sendRegistrationToServer(String token) {
      sendRegistrationToServerSubject.onNext(token);
    }
  }
}
