/*
 * Backs the list of current challenges and decides what happens when one is tapped. The list is
 * rebuilt each time onResume or the user emits, pairing every current challenge with its enrolled
 * state, completion state and badge. Taps come in through the adapter delegate methods. They go to
 * the app store prompt, the not-available dialog, a join confirmation for unjoined popup
 * challenges, or straight to starting the challenge and opening its detail screen. A pending
 * challenge from the repository opens its detail screen once the list has loaded, and is then
 * cleared.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.CurrentChallengesAdapter;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;
import gov.weltevel.startsimple.viewmodels.data.PendingChallenge;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public interface CurrentChallengesViewModel {

  interface Input {
    void onResume();
    void confirmChallenge(Challenge challenge);
  }

  interface Output {
    Observable<List<ChallengeData>> data();
    Observable<Boolean> hasChallenges();
    Observable<ViewModel.JoinedChallenge> startChallengeDetailActivity();
    Observable<Challenge> showNotAvailableDialog();
    Observable<Challenge> showJoinConfirmationDialog();
    Observable<Boolean> launchAppStore();
  }

  /**
   * Acts as its own adapter delegate, so list taps enter through clickChallenge and
   * clickPopupChallenge.
   */
  final class ViewModel extends SSViewModel implements Input, Output, CurrentChallengesAdapter.Delegate {

    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

    private final BehaviorSubject<List<ChallengeData>> dataSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> hasChallengesSubject = BehaviorSubject.create();

    private final PublishSubject<Challenge> clickChallengeSubject = PublishSubject.create();
    private final PublishSubject<JoinedChallenge> startChallengeDetailActivitySubject = PublishSubject.create();

    private final PublishSubject<Challenge> showNotAvailableDialogSubject = PublishSubject.create();
    private final PublishSubject<Challenge> showJoinConfirmationDialogSubject = PublishSubject.create();
    private final PublishSubject<Challenge> confirmChallengeSubject = PublishSubject.create();

    private final PublishSubject<Boolean> launchAppStoreSubject = PublishSubject.create();

    public final Input input = this;
    public final Output output = this;

    public ViewModel(final SSApplication app) {
      super(app);

      // As in the detail view model, the user is emitted only once it is non-null, loaded and
      // valid.
      Observable<User> user$ = application().repository().output.userId()
        .filter(d -> (d.userId != null))
        .flatMap(d -> store().user(d.userId).filter(User::isLoaded).toObservable())
        .filter(ManageableObject::isValid);

      // data
      Observable.combineLatest(
        onResumeSubject,
        user$,
        (b, user) -> {
          // Rebuilt from the store on every resume or user change. Each ChallengeData carries the
          // challenge, the enrolled flag, the completed flag and the challenge's badge.
          List<Challenge> challenges = store().currentChallenges();
          List<ChallengeData> dataSource = new ArrayList<>();
          for (Challenge challenge : challenges) {
            boolean enrolled = store().isEnrolled(user.id, challenge.id);
            boolean hasCompletedChallenge = store().hasCompletedChallenge(user.id, challenge.id);
            Badge badge = store().badge(challenge.badgeId);
            dataSource.add(new ChallengeData(challenge, enrolled, hasCompletedChallenge, badge));
          }
          return dataSource;
        })
        .subscribe(dataSubject);

      // An empty list gives false.
      dataSubject.map(d -> d.size() > 0).subscribe(hasChallengesSubject);

      // pending challenge
      Observable<PendingChallengeData> pending$ = Observable
        .combineLatest(
          dataSubject,
          app.repository().output.pendingChallenge(),
          (dataSource, pendingChallenge) -> new PendingChallengeData(dataSource, pendingChallenge));


      // pending$ fires only after the list has data, and again whenever either source changes.
      // Clearing the pending challenge to (null, false) therefore emits once more, and the null
      // check drops that emission.
      addDisposable(
        // launched from link or notification
        pending$.observeOn(AndroidSchedulers.mainThread())
        .filter(p -> p.pendingChallenge.challengeId != null)
        .map(p -> {
          Timber.d("pending challenge id: %s", p.pendingChallenge.challengeId);
          // The challenge is read from the store by the pending id.
          Challenge challenge = store().challenge(p.pendingChallenge.challengeId);

          return new JoinedChallenge(challenge, p.pendingChallenge.didJoin);
        })
        .subscribe(challenge -> {
          // reset pending
          app.repository().input.pendingChallenge(new PendingChallenge(null, false));

          // trigger ui update
          startChallengeDetailActivitySubject.onNext(challenge);
        }));

      // click
      addDisposable(clickChallengeSubject
        .withLatestFrom(user$, (challenge, user) -> new UserChallenge(user, challenge))
        .subscribe(uc -> {
          // A popup challenge the user has not joined asks for confirmation first. Otherwise the
          // challenge is started even if already enrolled, and didJoin is true only for a first
          // join. Example: an already enrolled user tapping again gets didJoin false, so the
          // detail screen shows no joined popup.
          User user = uc.user;
          Challenge challenge = uc.challenge;

          Timber.d("click challenge id: %s", challenge.id);
          boolean enrolled = store().isEnrolled(user.id, challenge.id);

          if (challenge.isPopup && !enrolled) {
            showJoinConfirmationDialogSubject.onNext(challenge);
          } else {

            store().startChallenge(user, challenge);
            app.notifications().scheduleChallengeNotifications();

            JoinedChallenge detailArgs = new JoinedChallenge(challenge, !enrolled);
            startChallengeDetailActivitySubject.onNext(detailArgs);
          }
        }));

      // confirm join challenge
      confirmChallengeSubject
        .withLatestFrom(user$, (challenge, user) -> {
          // The join event is logged only for a first join, but startChallenge and the
          // notification reschedule run every time.
          boolean enrolled = store().isEnrolled(user.id, challenge.id);

          if (!enrolled) {
            Bundle bundle = new Bundle();
            bundle.putString("challenge", challenge.id);
            bundle.putString("challenge_title", challenge.title);
            application().tracking().log("join_challenge", bundle);
          }

          Timber.d("confirm challenge id: %s", challenge.id);
          store().startChallenge(user, challenge);
          app.notifications().scheduleChallengeNotifications();

          return new JoinedChallenge(challenge, !enrolled);
        }).subscribe(startChallengeDetailActivitySubject);

    }

    // inputs
    @Override public void onResume() {
      onResumeSubject.onNext(true);
    }

    // outputs
    @Override public Observable<List<ChallengeData>> data() {
      return dataSubject;
    }

    @Override public Observable<Boolean> hasChallenges() { return hasChallengesSubject; }

    // adapter delegate
    @Override public void clickChallenge(Challenge challenge) {
      // A null challenge is ignored. An app update takes priority, then a challenge that is
      // inactive or has an undefined or null type shows the not-available dialog.
      if (challenge != null) {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.id);
        bundle.putString("challenge_title", challenge.title);
        application().tracking().log("select_challenge", bundle);

        if (challenge.needsAppUpdate(application().getApplicationContext())) {
          launchAppStoreSubject.onNext(true);
        } else {
          if (!challenge.isActive() || challenge.challengeType == null || challenge.challengeType.equals("undefined")) {
            showNotAvailableDialogSubject.onNext(challenge);
          } else {
            clickChallengeSubject.onNext(challenge);
          }
        }
      }
    }

    /**
     * Same routing as clickChallenge, except that it checks hasStarted rather than isActive and
     * logs no tracking event.
     */
    @Override public void clickPopupChallenge(Challenge challenge) {
      if (challenge.needsAppUpdate(application().getApplicationContext())) {
        launchAppStoreSubject.onNext(true);
      } else {
        if (!challenge.hasStarted() || challenge.challengeType.equals("undefined")) {
          showNotAvailableDialogSubject.onNext(challenge);
        } else {
          clickChallengeSubject.onNext(challenge);
        }
      }
    }

    /**
     * Reached from the join confirmation dialog, and starts the challenge whether or not it was
     * already joined.
     */
    @Override public void confirmChallenge(Challenge challenge) {
      confirmChallengeSubject.onNext(challenge);
    }

    @Override public Observable<JoinedChallenge> startChallengeDetailActivity() { return startChallengeDetailActivitySubject; }
    @Override public Observable<Challenge> showNotAvailableDialog() { return showNotAvailableDialogSubject; }
    @Override public Observable<Challenge> showJoinConfirmationDialog() { return showJoinConfirmationDialogSubject; }
    @Override public Observable<Boolean> launchAppStore() { return launchAppStoreSubject; }


    /**
     * Pairs the tapped challenge with the latest user, so both reach the click handler together.
     */
    private static class UserChallenge {
      final User user;
      final Challenge challenge;

      UserChallenge(User user, Challenge challenge) {
        this.user = user;
        this.challenge = challenge;
      }
    }

    /**
     * Arguments for the detail screen. didJoin is true when the user was not enrolled before the
     * challenge was started.
     */
    public static class JoinedChallenge {
      public final Challenge challenge;
      public final boolean didJoin;

      JoinedChallenge(Challenge challenge, boolean didJoin) {
        this.challenge = challenge;
        this.didJoin = didJoin;
      }
    }

    /**
     * Pairs the latest list with the pending request, so a pending challenge is handled only once
     * the list has loaded.
     */
    private static class PendingChallengeData {
      final List<ChallengeData> dataSource;
      final PendingChallenge pendingChallenge;

      PendingChallengeData(List<ChallengeData> dataSource, PendingChallenge pendingChallenge) {
        this.dataSource = dataSource;
        this.pendingChallenge = pendingChallenge;
      }
    }
  }
}
