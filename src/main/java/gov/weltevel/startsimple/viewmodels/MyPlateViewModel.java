/*
 * Queues badges earned while the screen is active, shows them one at a time, and records user
 * interactions. isActiveSubject follows resume and pause, and badges earned while it is true are
 * appended to a queue held in earningsSubject. The head is shown when it lands in an empty queue,
 * and each consumeBadge call drops the shown badge and shows the next one, so badges appear in
 * arrival order. When trackInteractions is true, every resume also counts as an interaction.
 */
package gov.weltevel.startsimple.viewmodels;

import android.util.Pair;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.data.BadgeEarning;
import gov.weltevel.startsimple.viewmodels.data.ConsumedEarnings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public interface MyPlateViewModel {

  interface Input {
    void onResume();
    void onPause();
    void userInteraction();
    void consumeBadge();
  }

  interface Output {
    Observable<Badge> startEarnBadgeActivity();
  }

  final class ViewModel extends SSViewModel implements Input, Output {
    /**
     * Starts false, so badges earned before the first resume are dropped; onResume pushes true and
     * onPause pushes false.
     */
    private final BehaviorSubject<Boolean> isActiveSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> onPauseSubject = PublishSubject.create();
    private final PublishSubject<Boolean> userInteractionSubject = PublishSubject.create();
    private final PublishSubject<Boolean> consumeBadgeSubject = PublishSubject.create();
    private final PublishSubject<Badge> startEarnBadgeActivitySubject = PublishSubject.create();

    public final Input input = this;
    public final Output output = this;

    public ViewModel(SSApplication application, boolean trackInteractions) {
      super(application);

      Observable<User> user = application().repository().output.userId()
          .filter(data -> data.userId != null)
          .flatMap(data -> store().user(data.userId).filter(loaded -> loaded.isLoaded()).toObservable())
          .filter(ManageableObject::isValid);

      // Uses the repository's latest user id at the moment of interaction; interactions before any
      // id has arrived are dropped by withLatestFrom.
      addDisposable(userInteractionSubject
          .withLatestFrom(application.repository().output.userId(), (a,b) -> b)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(userIdData -> {
            User currentUser = store().userSync(userIdData.userId);
            store().userInteracted(currentUser);
            application.repository().input.myPlateInteracted();
          }));

      // earnings is the badge queue in arrival order, and consumed marks a state whose head must
      // not be shown by the filter below, because it is already on screen or is shown directly by
      // the consume path.
      BehaviorSubject<ConsumedEarnings> earningsSubject = BehaviorSubject.createDefault(new ConsumedEarnings(new ArrayList<>(), false));
      PublishSubject<Badge> showABadgeSubject = PublishSubject.create();

      addDisposable(application().repository().output.didEarnBadge()
          .withLatestFrom(isActiveSubject, Pair::new)
          .filter(data -> {
            Timber.d("did earn badge, isActive=%s", data.second);
            return data.second;
          })
          .map(data -> data.first)
          .withLatestFrom(earningsSubject, (newBadge, consumedEarnings) -> {
            Timber.d("---------- repo did earn badge: %s", newBadge.realmGet$id());
            List<Badge> newBadges = new ArrayList<>(consumedEarnings.earnings);
            newBadges.add(newBadge);
            // Example: queue [A] is on screen and B arrives; the new state is [A, B] with consumed
            // true, because the queue already held one entry, so A is not shown again and B waits.
            return new ConsumedEarnings(newBadges, consumedEarnings.earnings.size() > 0);
          })
          .subscribe(earningsSubject::onNext));

      addDisposable(earningsSubject
          .filter(data -> !data.consumed && data.earnings.size() > 0)
          .map(data -> data.earnings.get(0))
          .subscribe(badge -> {
            Timber.d("EARNINGS == 1, DID EARN BADGE: %s", badge.realmGet$id());
            showABadgeSubject.onNext(badge);
          }));

      addDisposable(consumeBadgeSubject
          .withLatestFrom(earningsSubject, (a, b) -> {
            Timber.d("CONSUME BADGE: %s", b.earnings.size());
            List<Badge> consumedEarnings = new ArrayList<>(b.earnings);
            if (!consumedEarnings.isEmpty()) {
              Timber.d("shift earnings");
              consumedEarnings.remove(0);
            }

            // if there is another badge to earn, queue it up
            Badge nextBadge = null;
            if (!consumedEarnings.isEmpty()) {
              nextBadge = consumedEarnings.get(0);
              Timber.d("found another badge: %s", nextBadge.realmGet$id());
            } else {
              Timber.d("no more badges");
            }
            return new BadgeEarning(nextBadge, consumedEarnings);
          })
          .subscribe(a -> {
            // Marked consumed so the filter above does not show the new head; it is shown
            // explicitly below instead.
            earningsSubject.onNext(new ConsumedEarnings(a.earnings, true));
            Timber.d("refresh earnings: %s", a.earnings.size());
            // if there is another badge to earn, queue it up
            if (a.badge != null) {
              Timber.d("SHOW EARN BADGE: %s", a.badge.realmGet$id());
              showABadgeSubject.onNext(a.badge);
            }
          }));

      addDisposable(showABadgeSubject
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(showTheEarnedBadge -> {
            Timber.d("TELL ACTIVITY TO SHOW: %s", showTheEarnedBadge.realmGet$id());
            startEarnBadgeActivitySubject.onNext(showTheEarnedBadge);
        }));

      // Both lifecycle streams feed the same subject, with resume supplying true and pause
      // supplying false.
      onResumeSubject.subscribe(isActiveSubject);
      onPauseSubject.subscribe(isActiveSubject);

      // Counts each resume as an interaction, which is then recorded against the latest user id
      // like a manual one.
      if (trackInteractions) {
        addDisposable(onResumeSubject
            .subscribe(action -> {
              userInteractionSubject.onNext(true);
            }));
      }
    }

    @Override
    public void userInteraction() {
      userInteractionSubject.onNext(true);
    }

    @Override
    public void consumeBadge() {
      consumeBadgeSubject.onNext(true);
    }

    @Override
    public Observable<Badge> startEarnBadgeActivity() {
      return startEarnBadgeActivitySubject;
    }

    @Override
    public void onResume() {
      onResumeSubject.onNext(true);
    }

    @Override
    public void onPause() {
      onPauseSubject.onNext(false);
    }
  }
}
