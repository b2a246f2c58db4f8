/*
 * Coordinates the food-group dashboard: edit state and the current date live in the repository,
 * and this view model writes user actions into it and mirrors its outputs back to the screen. The
 * date arrows read the last known date, move it one day and write it back, so the shown date
 * changes only through the repository. Earned badges wait in a queue so that one earn-badge screen
 * is started at a time, with consumeBadge() advancing to the next. Goal completions, challenge
 * progress and challenge views are relayed on the main thread, and onResume()/onPause() decide
 * whether earned badges are accepted at all.
 */
package gov.weltevel.startsimple.viewmodels;

import android.util.Pair;
import android.view.MenuItem;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.viewmodels.data.BadgeEarning;
import gov.weltevel.startsimple.viewmodels.data.ConsumedEarnings;
import gov.weltevel.startsimple.viewmodels.data.PendingChallenge;
import gov.weltevel.startsimple.viewmodels.data.ProgressWrapper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public interface FoodGroupsDashboardViewModel {
	interface Input {
		void clickTab(MenuItem item);

		void clickDate();

		void clickPreviousDate();

		void clickNextDate();

		void date(DateTime date);

		void done();

		void edit();

		void viewChallenge(Challenge challenge);

		void consumeBadge();

		void dismissEarnBadge(String activityName);

		void onResume();

		void onPause();
	}

	interface Output {
		Observable<MenuItem> tab();

		Observable<DateTime> date();

		Observable<DateTime> showDatePicker();

		Observable<Boolean> isEditing();

		Observable<Boolean> completedGoal();

		Observable<ProgressWrapper> progressedChallenge();

		Observable<Challenge> queuedChallenge();

		Observable<Badge> startEarnBadgeActivity();

		Observable<Badge> earnBadgeDismissed();
	}

	final class ViewModel extends SSViewModel implements Input, Output {
		/**
		 * True after onResume() and false after onPause(); it starts false, so badges earned
		 * before the first resume are dropped, not queued.
		 */
		private final BehaviorSubject<Boolean> isActiveSubject = BehaviorSubject.createDefault(
		false);
		private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
		private final PublishSubject<Boolean> onPauseSubject = PublishSubject.create();
		private final PublishSubject<MenuItem> clickTabSubject = PublishSubject.create();
		private final BehaviorSubject<Boolean> isEditingSubject = BehaviorSubject.create();
		private final PublishSubject<Boolean> editSubject = PublishSubject.create();
		private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();
		private final PublishSubject<Boolean> clickDateSubject = PublishSubject.create();
		private final PublishSubject<Boolean> clickPreviousDateSubject = PublishSubject.create();
		private final PublishSubject<Boolean> clickNextDateSubject = PublishSubject.create();
		private final PublishSubject<DateTime> showDatePickerSubject = PublishSubject.create();
		private final PublishSubject<DateTime> changeDateSubject = PublishSubject.create();
		private final PublishSubject<Badge> startEarnBadgeActivitySubject =
		PublishSubject.create();
		private final PublishSubject<Boolean> completedGoalSubject = PublishSubject.create();
		private final PublishSubject<ProgressWrapper> progressedChallengeSubject =
		PublishSubject.create();
		private final PublishSubject<Challenge> viewChallengeSubject = PublishSubject.create();
		private final PublishSubject<Challenge> queuedChallengeSubject = PublishSubject.create();
		private final PublishSubject<Boolean> consumeBadgeSubject = PublishSubject.create();
		private final PublishSubject<String> dismissEarnBadgeSubject = PublishSubject.create();
		private final PublishSubject<Badge> earnBadgeDismissedSubject = PublishSubject.create();

		public ViewModel(SSApplication application, boolean isEditing) {
			super(application);

			// The mirror is subscribed before the constructor's isEditing value is written, and
			// edit()/done() write through the same repository input.
			application().repository().output.isEditing().subscribe(isEditingSubject);
			addDisposable(editSubject.subscribe(isEditing1 -> application().repository().input
			.isEditing(isEditing1)));
			application().repository().input.isEditing(isEditing);

			application().repository().output.date().subscribe(dateSubject);
			clickDateSubject.withLatestFrom(dateSubject, (o, date) -> date)
			.subscribe(showDatePickerSubject);
			// Previous and next take the latest date, shift it one day and move it to the start of
			// that day; example: an afternoon time becomes midnight of the day before or after.
			addDisposable(clickPreviousDateSubject.withLatestFrom(dateSubject,
			(o, date) -> date)
			.map(date -> date.minusDays(1)
			.withTimeAtStartOfDay())
			.subscribe(date -> application().repository().input.date(date)));
			addDisposable(clickNextDateSubject.withLatestFrom(dateSubject, (o, date) -> date)
			.map(date -> date.plusDays(
											  1)
			.withTimeAtStartOfDay())
			.subscribe(date -> application().repository().input.date(date)));
			// A date from the picker is written as given, without moving it to the start of the
			// day.
			addDisposable(changeDateSubject.subscribe(date -> application().repository().input
			.date(date)));

			// Badge queue state: earnings lists waiting badges head first, and consumed tells
			// whether the head has already gone to the screen or must wait for consumeBadge().
			BehaviorSubject<ConsumedEarnings>
			consumedEarningsSubject =
			BehaviorSubject.createDefault(new ConsumedEarnings(new ArrayList<>(), false));
			PublishSubject<Badge> showEarnBadgeSubject = PublishSubject.create();

			// Each accepted badge is appended to a copy of the queue; consumed is true when the
			// queue was already non-empty, so the new badge waits behind the one shown. Example:
			// an empty queue gets A, giving [A] with false, and A is shown; then B gives [A, B]
			// with true, and nothing is shown.
			Observable<ConsumedEarnings> earnBadgeObservable =
			application().repository().output.didEarnBadge()
			.withLatestFrom(isActiveSubject, Pair::new)
			.filter(data -> {
				Timber.d("did earn badge, isActive=%s", data.second);

				return data.second;
			})
			.map(data -> data.first)
			.withLatestFrom(consumedEarningsSubject,
			(badge, consumedEarnings) -> {
				Timber.d("---------- repo did earn badge: %s",
				badge.realmGet$id());

				List<Badge> earnings = new ArrayList<>(consumedEarnings.earnings);
				earnings.add(badge);

				return new ConsumedEarnings(earnings,
				consumedEarnings.earnings.size() > 0);
			});

			addDisposable(earnBadgeObservable.subscribe(consumedEarningsSubject::onNext));

			// Starts the screen for the head only when it has not been handed off yet, which
			// happens when a badge arrives on an empty queue.
			addDisposable(consumedEarningsSubject.filter(earnings -> ! earnings.consumed &&
																			 earnings.earnings
																			 .size() >
																			 0)
			.map(earnings -> earnings.earnings.get(0))
			.subscribe(badge -> {
				Timber.d("EARNINGS == 1, DID EARN BADGE: %s", badge.realmGet$id());

				showEarnBadgeSubject.onNext(badge);
			}));

			// consumeBadge() drops the head and, if a badge remains, shows it and keeps consumed
			// true. Continuing the example: [A, B] becomes [B] and B is shown; the next call
			// leaves [] and shows nothing, so a later badge C arrives with consumed false and is
			// shown at once.
			addDisposable(consumeBadgeSubject.withLatestFrom(consumedEarningsSubject,
			(ignore, consumedEarnings) -> {
				Timber.d("CONSUME BADGE: %s", consumedEarnings.earnings.size());

				List<Badge> earnings = new ArrayList<>(consumedEarnings.earnings);
				if ( ! earnings.isEmpty()) {
					Timber.d("shift earnings");

					earnings.remove(0);
				}

				Badge badge = null;
				if ( ! earnings.isEmpty()) {
					badge = earnings.get(0);

					Timber.d("found another badge: %s", badge.realmGet$id());
				} else {
					Timber.d("no more badges");
				}

				return new BadgeEarning(badge, earnings);
			})
			.subscribe(badgeEarning -> {
				consumedEarningsSubject.onNext(new ConsumedEarnings(badgeEarning.earnings, true));

				Timber.d("refresh earnings: %s", badgeEarning.earnings.size());

				if (badgeEarning.badge != null) {
					Timber.d("SHOW EARN BADGE: %s", badgeEarning.badge.realmGet$id());

					showEarnBadgeSubject.onNext(badgeEarning.badge);
				}
			}));

			// Earn-badge screens are started on the main thread whichever thread emitted.
			addDisposable(showEarnBadgeSubject.observeOn(AndroidSchedulers.mainThread())
			.subscribe(badge -> {
				Timber.d("TELL ACTIVITY TO SHOW: %s", badge.realmGet$id());

				startEarnBadgeActivitySubject.onNext(badge);
			}));

			// Goal completion events are reduced to whether the streak's completion is completed.
			application.repository()
			.output.showCompleteGoal()
			.observeOn(AndroidSchedulers.mainThread())
			.map(streak -> streak.completion.realmGet$isCompleted())
			.subscribe(completedGoalSubject);

			application.repository()
			.output.showProgressChallenge()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(progressedChallengeSubject);

			// Viewing a challenge records it as pending in the repository with its flag false
			// before the screen is told to open it.
			addDisposable(viewChallengeSubject.observeOn(AndroidSchedulers.mainThread())
			.subscribe(challenge -> {
				application.repository().input.pendingChallenge(new PendingChallenge(challenge
				.realmGet$id(), false));

				queuedChallengeSubject.onNext(challenge);
			}));

			// The dismissed activity's name is used to look up the badge in the store, which is
			// re-emitted.
			dismissEarnBadgeSubject.map(activityName -> {
				Timber.d("dismiss earn badge");

				return store().badge(activityName);
			})
			.subscribe(earnBadgeDismissedSubject);

			// Both lifecycle subjects feed the same flag the badge filter reads.
			onResumeSubject.subscribe(isActiveSubject);
			onPauseSubject.subscribe(isActiveSubject);
		}

		@Override
		public void clickTab(final MenuItem item) {
			clickTabSubject.onNext(item);
		}

		@Override
		public Observable<MenuItem> tab() {
			return clickTabSubject;
		}

		@Override
		public Observable<Boolean> isEditing() {
			return isEditingSubject;
		}

		@Override
		public void edit() {
			application().tracking().log("click_food_group_edit");

			editSubject.onNext(true);
		}

		@Override
		public void done() {
			application().tracking().log("click_food_group_done");

			editSubject.onNext(false);
		}

		@Override
		public Observable<DateTime> date() {
			return dateSubject;
		}

		@Override
		public void clickDate() {
			clickDateSubject.onNext(true);
		}

		@Override
		public void clickPreviousDate() {
			clickPreviousDateSubject.onNext(true);
		}

		@Override
		public void clickNextDate() {
			clickNextDateSubject.onNext(true);
		}

		@Override
		public Observable<DateTime> showDatePicker() {
			return showDatePickerSubject;
		}

		@Override
		public void date(final DateTime date) {
			changeDateSubject.onNext(date);
		}

		@Override
		public Observable<Badge> startEarnBadgeActivity() {
			return startEarnBadgeActivitySubject;
		}

		@Override
		public Observable<Boolean> completedGoal() {
			return completedGoalSubject;
		}

		@Override
		public Observable<ProgressWrapper> progressedChallenge() {
			return progressedChallengeSubject;
		}

		@Override
		public void viewChallenge(final Challenge challenge) {
			viewChallengeSubject.onNext(challenge);
		}

		@Override
		public Observable<Challenge> queuedChallenge() {
			return queuedChallengeSubject;
		}

		@Override
		public void consumeBadge() {
			consumeBadgeSubject.onNext(true);
		}

		@Override
		public void dismissEarnBadge(final String earnBadgeActivityName) {
			dismissEarnBadgeSubject.onNext(earnBadgeActivityName);
		}

		@Override
		public Observable<Badge> earnBadgeDismissed() {
			return earnBadgeDismissedSubject;
		}

		@Override
		public void onResume() {
			onResumeSubject.onNext(true);
		}

		@Override
		public void onPause() {
			// Sends false, unlike the other trigger subjects, because its value becomes the active
			// flag.
			onPauseSubject.onNext(false);
		}

		/**
		 * Both point at this instance.
		 */
		public final Input input = this;
		public final Output output = this;
	}
}
