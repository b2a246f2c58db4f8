/*
 * Drives the detail screen for a single challenge: each Input method pushes into a PublishSubject,
 * and the constructor wires those subjects into streams that end in the Output subjects the view
 * observes. The challenge is read from the store again on every onResume into challengeSubject.
 * Most actions read it through withLatestFrom, so any click made before the first onResume is
 * dropped. Progress is recomputed whenever the user or the challenge emits. The reload
 * subscription on onResumeSubject is registered before the joined-popup chain, so on a resume the
 * popup check sees the freshly loaded challenge.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.viewmodels.data.ProgressWrapper;

import io.branch.indexing.BranchUniversalObject;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import timber.log.Timber;

public interface ChallengeDetailViewModel {

  interface Input {
    void onResume();
    void leave();
    void confirmLeave();
    void clickBadge();
    void clickPickGoals();
    void clickClose();
    void share();
    void invite();
    void completeShare();
  }

  interface Output {
    Observable<Challenge> challenge();
    Observable<ProgressWrapper> progress();
    Observable<ChallengeProgress> leftChallenge();
    Observable<Boolean> showJoinedPopup();
    Observable<Challenge> showConfirmLeavePrompt();
    Observable<BranchUniversalObject> deepLink();
    Observable<List<LocalDateTime>> countdown();
    Observable<Badge> startBadgeActivity();
    Observable<Badge> startEarnBadgeActivity();
    Observable<Boolean> hasSelections();
    Observable<Challenge> pickGoals();
    Observable<Challenge> close();
  }

  final class ViewModel extends SSViewModel implements Input, Output {

    /**
     * BehaviorSubject, so late subscribers and every withLatestFrom read the challenge loaded on
     * the most recent resume.
     */
    private final BehaviorSubject<Challenge> challengeSubject = BehaviorSubject.create();
    private final BehaviorSubject<ProgressWrapper> progressWrapperSubject = BehaviorSubject.create();

    private final PublishSubject<Boolean> clickLeaveSubject = PublishSubject.create();
    private final PublishSubject<Challenge> showConfirmLeavePromptSubject = PublishSubject.create();
    private final PublishSubject<Boolean> confirmLeaveSubject = PublishSubject.create();
    private final PublishSubject<ChallengeProgress> leftChallengeSubject = PublishSubject.create();

    private final PublishSubject<Boolean> shareSubject = PublishSubject.create();
    private final PublishSubject<BranchUniversalObject> deepLinkSubject = PublishSubject.create();
    private final PublishSubject<Boolean> inviteSubject = PublishSubject.create();

    private final BehaviorSubject<List<LocalDateTime>> countdownSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> showJoinedPopupSubject = PublishSubject.create();

    private final PublishSubject<Boolean> clickBadgeSubject = PublishSubject.create();
    private final PublishSubject<Badge> startBadgeActivitySubject = PublishSubject.create();

    private final BehaviorSubject<Boolean> hasSelectionsSubject = BehaviorSubject.create();
    private final PublishSubject<Boolean> clickPickGoalsSubject = PublishSubject.create();
    private final PublishSubject<Challenge> pickGoalsSubject = PublishSubject.create();

    private final PublishSubject<Boolean> clickCloseSubject = PublishSubject.create();
    private final PublishSubject<Challenge> closeSubject = PublishSubject.create();

    private final PublishSubject<Boolean> completeShareSubject = PublishSubject.create();
    private final PublishSubject<Badge> startEarnBadgeActivitySubject = PublishSubject.create();

    /**
     * Both fields are this same instance, exposed under the narrower Input and Output types.
     */
    public final Input input = this;
    public final Output output = this;

    /**
     * challengeId is looked up again on each resume. didJoin only decides whether a resume may
     * raise the joined popup.
     */
    public ViewModel(final SSApplication app, final String challengeId, final boolean didJoin) {
      super(app);

      Timber.d("did join challenge: %s", didJoin);

      // reload the challenge on every resume
      onResumeSubject
        .map(__ -> store().challenge(challengeId))
        .subscribe(challengeSubject);

      // Each subscriber to user$ runs its own filter and store lookup. Emissions are dropped while
      // userId is null, and also when the user is not loaded or no longer valid.
      Observable<User> user$ = application().repository().output.userId()
        .filter(d -> (d.userId != null))
        .flatMap(d -> store().user(d.userId).filter(User::isLoaded).toObservable())
        .filter(ManageableObject::isValid);

      // progress
      Observable.combineLatest(user$, challengeSubject, (user, challenge) -> {
        // progress is null when the store has none for this pair, and every use below checks for
        // that.
        ChallengeProgress progress = store().challengeProgress(user.id, challenge.id);
        boolean hasCompletedChallenge = store().hasCompletedChallenge(user.id, challenge.id);

        // What counts as the streak depends on challengeType. For required_goals it is the number
        // of completion ids, for required_streak_days the store computes it, and any other type
        // keeps 0.
        int streak = 0;
        if (challenge.challengeType.equals("required_goals")) {
          if (progress != null) {
            streak = progress.completionIds.size();
          }
        } else if (challenge.challengeType.equals("required_streak_days")) {
          streak = store().streak(user.id, challenge);
        }

        int foodGroupProgressPercent = 0;
        if (hasCompletedChallenge) {
          foodGroupProgressPercent = 100;
        } else if (progress != null && progress.challenge.challengeType.equals("required_food_group_badges")) {
          // best is the largest food-group streak below 4, so streaks of 4 or more are skipped.
          // Example: streaks 2, 3 and 5 give best 3, and (3 / 4.0) * 100 gives 75. Because best is
          // at most 3, this branch tops out at 75.
          int best = 0;
          for (FoodGroup fg : FoodGroup.foodGroups()) {
            int s = store().streak(user.id, new DateTime(), fg);
            if (s < 4 && s > best) {
              best = s;
            }
          }
          foodGroupProgressPercent = (int) ((best / 4.0) * 100);
        }

        // The badge and its earned state are looked up on every recompute, so the wrapper always
        // carries the current earned flag.
        Badge badge = store().badge(challenge.badgeId);
        boolean hasEarned = store().hasEarned(user.id, badge);
        Timber.d("HAS EARNED BADGE: %s, %s", progress, hasEarned);

        return new ProgressWrapper(progress, challenge, foodGroupProgressPercent, streak, badge, hasEarned);
      }).subscribe(progressWrapperSubject);

      // leave challenge
      clickLeaveSubject.withLatestFrom(challengeSubject, (__, challenge) -> challenge).subscribe(showConfirmLeavePromptSubject);

      // Nothing happens until user$ and the challenge have both emitted. The event is logged, the
      // store leaves the challenge, notifications are rescheduled, and the resulting
      // ChallengeProgress goes to the view.
      confirmLeaveSubject.withLatestFrom(user$, challengeSubject, (__, user, challenge) -> {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.id);
        bundle.putString("challenge_title", challenge.title);
        application().tracking().log("leave_challenge", bundle);

        ChallengeProgress challengeProgress = store().leaveChallenge(user, challenge);
        app.notifications().scheduleChallengeNotifications();

        return challengeProgress;
      }).subscribe(leftChallengeSubject);

      // Logs the share, then builds the deep link content. Quiz challenges get a fixed quiz
      // message, and every other type quotes the challenge title.
      shareSubject.withLatestFrom(challengeSubject, (b, challenge) -> {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.id);
        bundle.putString("challenge_title", challenge.title);
        application().tracking().log("click_challenge_share_results", bundle);

        String description;
        if (challenge.challengeType.equals("quiz")) {
          description = "I completed the MyPlate Quiz and earned a badge on the Start Simple with MyPlate app! Check it out here:";
        } else {
          description = "I participated in the " + challenge.title + " Challenge on the Start Simple with MyPlate app! Check it out here:";
        }

        // The random UUID gives each share its own canonical identifier, even for the same
        // challenge.
        return new BranchUniversalObject()
          .setCanonicalIdentifier("challenge/" + challenge.id + "/" + UUID.randomUUID().toString())
          .setTitle("Start Simple with MyPlate")
          .setContentDescription(description)
          .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
          .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
      }).subscribe(deepLinkSubject);


      // Invite is moved to the main thread before reading the challenge. It feeds the same
      // deepLinkSubject as share, so the view gets both as one kind of event.
      inviteSubject.observeOn(AndroidSchedulers.mainThread()).withLatestFrom(challengeSubject, (b, challenge) -> {
        Bundle bundle = new Bundle();
        bundle.putString("challenge", challenge.id);
        bundle.putString("challenge_title", challenge.title);
        application().tracking().log("click_challenge_invite", bundle);

        return new BranchUniversalObject()
          .setCanonicalIdentifier("challenge/" + challenge.id + "/" + UUID.randomUUID().toString())
          .setTitle("Start Simple with MyPlate")
          .setContentDescription("I'm doing a challenge in the Start Simple with MyPlate app. Join me to create healthy eating habits!")
          .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
          .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
      }).subscribe(deepLinkSubject);

      // countdown
      Observable.interval(1, TimeUnit.SECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .withLatestFrom(challengeSubject, (l, challenge) -> challenge)
      .filter(challenge -> challenge.endsAt() != null)
      .filter(challenge -> !challenge.hasEnded())
      .map(challenge -> {
        // Every second, while the challenge has an end time that has not passed, this emits [now,
        // endsAt]. Otherwise nothing is emitted and the BehaviorSubject keeps its last pair.
        LocalDateTime now = new LocalDateTime();
        LocalDateTime endsAt = challenge.endsAt();
        List<LocalDateTime> range = new ArrayList<>();
        range.add(now);
        range.add(endsAt);
        return range;
      }).subscribe(countdownSubject);

      // did join
      onResumeSubject.map(__ -> didJoin)
      .filter(d -> d)
      .withLatestFrom(challengeSubject, (c, challenge) -> challenge)
      .filter(challenge -> (challenge.isPopup)).map(challenge -> true)
      .subscribe(showJoinedPopupSubject);

      // The badge is looked up by the challenge's badgeId at click time.
      clickBadgeSubject.withLatestFrom(challengeSubject, (b, challenge) -> challenge.badgeId)
        .map(badgeId -> store().badge(badgeId))
        .subscribe(startBadgeActivitySubject);

      // True when the user has at least one active selection as of the start of today. It updates
      // only when user$ emits, not on resume.
      user$.map(user -> {
          return store().activeSelections(user.id, new DateTime().withTimeAtStartOfDay());
        }).map(selections -> selections.size() > 0)
        .subscribe(hasSelectionsSubject);

      // pick click
      addDisposable(clickPickGoalsSubject
        .withLatestFrom(challengeSubject, (b, challenge) -> challenge)
        .subscribe(challenge -> {
          // Logs the goals click before telling the view to open goal picking.
          Bundle bundle = new Bundle();
          bundle.putString("challenge", challenge.id);
          bundle.putString("challenge_title", challenge.title);
          application().tracking().log("click_challenge_goals", bundle);

          pickGoalsSubject.onNext(challenge);
        }));

      // close
      addDisposable(clickCloseSubject
        .withLatestFrom(challengeSubject, (b, challenge) -> challenge)
        .subscribe(challenge -> {
          // Logs the close click, then hands the challenge to the view.
          Bundle bundle = new Bundle();
          bundle.putString("challenge", challenge.id);
          bundle.putString("challenge_title", challenge.title);
          application().tracking().log("click_challenge_close", bundle);

          closeSubject.onNext(challenge);
        }));

      addDisposable(completeShareSubject
        .subscribe(b -> {
          // A finished share is reported to the repository. Nothing here checks which share it
          // was.
          app.repository().shareSomething();
        }));

      // Every badge the repository reports as earned is forwarded, without comparing it to this
      // challenge's badge.
      addDisposable(app.repository().output.didEarnBadge()
        .subscribe(badge -> {
          startEarnBadgeActivitySubject.onNext(badge);
        }));
    }

    // inputs
    @Override public void onResume() {
      // Reloads the challenge and, when didJoin is true and the challenge is a popup, raises the
      // joined popup.
      onResumeSubject.onNext(true);
    }

    /**
     * Only asks for confirmation. The challenge is left in confirmLeave.
     */
    @Override public void leave() {
      clickLeaveSubject.onNext(true);
    }

    @Override public void confirmLeave() {
      confirmLeaveSubject.onNext(true);
    }

    @Override public void clickBadge() { clickBadgeSubject.onNext(true); }

    @Override public void clickPickGoals() { clickPickGoalsSubject.onNext(true); }

    @Override public void clickClose() { clickCloseSubject.onNext(true); }

    @Override public void share() {
      shareSubject.onNext(true);
    }

    @Override public void invite() {
      inviteSubject.onNext(true);
    }

    @Override public void completeShare() {
      completeShareSubject.onNext(true);
    }

    // outputs
    @Override public Observable<Challenge> challenge() {
      return challengeSubject;
    }

    @Override public Observable<ProgressWrapper> progress() {
      return progressWrapperSubject;
    }

    @Override public Observable<ChallengeProgress> leftChallenge() {
      return leftChallengeSubject;
    }

    @Override public Observable<BranchUniversalObject> deepLink() { return deepLinkSubject; }

    @Override public Observable<List<LocalDateTime>> countdown() { return countdownSubject; }

    @Override public Observable<Boolean> showJoinedPopup() { return showJoinedPopupSubject; }

    @Override public Observable<Challenge> showConfirmLeavePrompt() { return showConfirmLeavePromptSubject; }

    @Override public Observable<Badge> startBadgeActivity() { return startBadgeActivitySubject; }

    @Override public Observable<Boolean> hasSelections() { return hasSelectionsSubject; }

    @Override public Observable<Challenge> pickGoals() { return pickGoalsSubject; }

    @Override public Observable<Challenge> close() { return closeSubject; }

    @Override public Observable<Badge> startEarnBadgeActivity() { return startEarnBadgeActivitySubject; }

  }
}
