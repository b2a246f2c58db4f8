/*
 * Drives the goal list for one food group. It joins the group's goals from the store with the
 * current user and date, attaches each goal's selection and completion for that day, and publishes
 * adapter rows plus an edit mode through goalData(). Nothing is built until refreshSubject fires
 * once, which onResume(), a repository goals change, an allowed goal tap or a refused one each
 * cause. Taps from the adapter delegate pass a three-per-group selection cap before the store is
 * changed and notifications are scheduled. The edit mode, together with visibility, also drives a
 * per-group counter in preferences that raises emptyPopup().
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;
import android.util.Pair;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.DateHelper;
import gov.weltevel.startsimple.libs.Preferences;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.FoodGroupAdapter;
import gov.weltevel.startsimple.ui.adapters.data.EditGoalData;
import gov.weltevel.startsimple.ui.adapters.data.GoalData;
import gov.weltevel.startsimple.viewmodels.data.UserGoalDate;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

public interface FoodGroupViewModel {
	interface Output {
		Observable<FoodGroup> foodGroup();

		Observable<EditGoalData> goalData();

		Observable<Goal> showTip();

		Observable<FoodGroup> emptyPopup();

		Observable<Goal> goalLimit();
	}

	interface Input {
		void onResume();

		void edit();

		void onVisible();

		void onHidden();
	}

	/**
	 * Acts as its own Input, Output and adapter delegate; every stream is wired once in the
	 * constructor, and the public methods only push events into subjects.
	 */
	final class ViewModel extends SSViewModel implements Input, Output, FoodGroupAdapter.Delegate {
		private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
		private final BehaviorSubject<FoodGroup> foodGroupSubject = BehaviorSubject.create();
		private final BehaviorSubject<EditGoalData> goalDataSubject;
		/**
		 * Holds the last edit mode (0, 1 or 2) so the row builder and the empty-popup counter read
		 * the same value.
		 */
		private final BehaviorSubject<Integer> editModeSubject = BehaviorSubject.create();
		/**
		 * Gate for the goal list: combineLatest waits for a first value here, and each later value
		 * rebuilds the list from the store even when the goals, user and date are unchanged.
		 */
		private final PublishSubject<Boolean> refreshSubject = PublishSubject.create();
		private final PublishSubject<Goal> selectGoalSubject = PublishSubject.create();
		private final PublishSubject<Goal> goalLimitSubject = PublishSubject.create();
		private final PublishSubject<Goal> completeGoalSubject = PublishSubject.create();
		private final PublishSubject<Goal> clickTipSubject = PublishSubject.create();
		private final PublishSubject<FoodGroup> emptyPopupSubject = PublishSubject.create();
		/**
		 * Starts false so the empty-popup counter does nothing until onVisible() is called.
		 */
		private final BehaviorSubject<Boolean> onVisibleSubject = BehaviorSubject.createDefault(false);

		public ViewModel(SSApplication application, FoodGroup foodGroup) {
			super(application);

			goalDataSubject = BehaviorSubject.create();

			// Only loaded Realm results pass, so an unloaded query never reaches the list builder.
			Observable<RealmResults<Goal>> goalsObservable = store().goals(foodGroup)
			.filter(RealmResults::isLoaded)
			.toObservable();

			// Each non-null user id is looked up in the store; only users that are loaded and
			// valid pass on.
			Observable<User> userObservable = application().repository().output.userId()
			.filter(userId -> userId.userId != null)
			.flatMap(userId -> store().user(userId.userId)
			.filter(User::isLoaded)
			.toObservable())
			.filter(User::isValid);

			Observable<DateTime> dateObservable = application().repository().output.date();

			// Emits a fresh goal list whenever any of the four sources emits; the refresh value
			// itself is ignored.
			Observable<List<Goal>> goalsWithRelationsObservable =
			Observable.combineLatest(refreshSubject, goalsObservable, userObservable,
			dateObservable,
			(ignore, selectedGoals, user, date) -> {
				List<UserGoalDate> userGoalDates = new ArrayList<>();

				for (Goal goal : selectedGoals) {
					userGoalDates.add(new UserGoalDate(user, goal, date));
				}

				return userGoalDates;
			})
			.map(userGoalDates -> {
				List<Goal> goals = new ArrayList<>();

				for (UserGoalDate userGoalDate : userGoalDates) {
					Selection selection = store().selection(userGoalDate.user.realmGet$id(),
					userGoalDate.goal.realmGet$id(), userGoalDate.date);

					Completion completion = store().completion(userGoalDate.user.realmGet$id(),
					userGoalDate.goal.realmGet$id(), userGoalDate.date);

					Goal goal = userGoalDate.goal;
					goal.selection = selection;
					goal.completion = completion;

					goals.add(goal);
				}

				return goals;
			});

			// Edit modes: 0 = editing, 1 = has selected goals, 2 = no selected goals
			Observable.combineLatest(application().repository().output.isEditing(),
			goalsWithRelationsObservable, (isEditing, goals) -> {
				List<Goal> selectedGoals = new ArrayList<>();

				// Selected goals are only counted outside edit mode, since editing yields 0
				// regardless. Example: not editing with two of five goals selected gives 1; with
				// none selected, 2.
				if ( ! isEditing) {
					for (final Goal goal : goals) {
						if (goal.selection != null && goal.selection.realmGet$isSelected()) {
							selectedGoals.add(goal);
						}
					}
				}

				boolean hasSelectedGoal = selectedGoals.size() > 0;

				if (isEditing) {
					return 0;
				} else if (hasSelectedGoal) {
					return 1;
				} else {
					return 2;
				}
			})
			.subscribe(editModeSubject);

			// Builds the adapter payload: in mode 0 every goal is listed, otherwise only goals
			// whose selection exists and is marked selected.
			Observable.combineLatest(userObservable, dateObservable, goalsWithRelationsObservable,
			editModeSubject,
			(user, date, goalsWithRelations, editMode) -> {
				List<Goal> dataGoals = new ArrayList<>();
				boolean isEditing = editMode == 0;

				for (final Goal goal : goalsWithRelations) {
					if (isEditing) {
						dataGoals.add(goal);
					} else {
						if (goal.selection != null && goal.selection.realmGet$isSelected()) {
							dataGoals.add(goal);
						}
					}
				}

				List<GoalData> adapterGoals = new ArrayList<>();

				for (Goal goal : dataGoals) {
					boolean isSelected =
					goal.selection != null && goal.selection.realmGet$isSelected();
					// Outside edit mode a goal counts as completed only from that day's
					// completion, which must exist, be valid and be completed.
					boolean isCompleted =
					goal.completion != null && goal.completion.isValid() &&
					goal.completion.realmGet$isCompleted();

					// In edit mode completion covers the whole week of the date: each day from
					// DateHelper.week becomes a date string, and the goal counts as completed if
					// any finished completion for this user and goal falls on one of them.
					if (isEditing) {
						List<DateTime> daysOfWeek = DateHelper.week(date);
						List<String> stringDates = new ArrayList<>();

						for (DateTime dayOfWeek : daysOfWeek) {
							stringDates.add(DateHelper.dateString(dayOfWeek));
						}

						String[] dates = stringDates.toArray(new String[daysOfWeek.size()]);
						RealmResults<Completion> completions =
						store().finishedCompletionsBetween(user.realmGet$id(),
						goal.realmGet$id(), dates);
						isCompleted = completions.size() > 0;
					}

					adapterGoals.add(new GoalData(goal, isSelected, isEditing, isCompleted));
				}

				// The edit mode goes in as the only element of EditGoalData's first list.
				List<Object> editModes = new ArrayList<>();
				editModes.add(editMode);

				return new EditGoalData(editModes, adapterGoals);
			})
			.subscribe(goalDataSubject);

			// Resuming the screen is one of the refresh triggers.
			onResumeSubject.subscribe(refreshSubject);

			// Pairs each tapped goal with the latest user and date and decides whether it may be
			// selected: allowed if the goal is already selected on that date, or if the group has
			// fewer than 3 active selections. Example: with 3 active, tapping a fourth unselected
			// goal gives false; tapping one of the 3 selected gives true.
			Observable<CanSelectGoal> headerObservable =
			selectGoalSubject.withLatestFrom(userObservable, dateObservable,
			(goal, user, day) -> new UserGoalDate(user, goal, day))
			.map(g -> {
				List<Selection> recentSelections =
				store().activeSelections(g.user.realmGet$id(),
				new FoodGroup(g.goal.realmGet$foodGroupType()), g.date);

				Selection selection =
				store().selection(g.user.realmGet$id(), g.goal.realmGet$id(), g.date);

				boolean canSelect = (selection != null && selection.realmGet$isSelected()) ||
											recentSelections.size() < 3;

				return new CanSelectGoal(g.goal, canSelect);
			});

			// Refused taps are published on goalLimit(), and each one also triggers a refresh.
			headerObservable.filter(goal -> ! goal.canSelect)
			.map(goal -> goal.goal)
			.subscribe(goalLimitSubject);

			goalLimitSubject.map(ignore -> true).subscribe(refreshSubject);

			// Allowed taps write through store().select, then schedule the general, idle and
			// two-week notifications; the yesterday and three-day notifications are scheduled only
			// when the first returned selection is marked selected. Every allowed tap ends with a
			// refresh, even when select returns an empty list.
			headerObservable.filter(goal -> goal.canSelect)
			.map(goal -> goal.goal)
			.withLatestFrom(userObservable, dateObservable, (goal, user, date) -> {
				List<Selection> selections = store().select(user, goal, date);

				application().notifications().scheduleNotifications();

				application().notifications().scheduleIdleNotification();

				application().notifications().scheduleTwoWeeksNotification();

				if ( ! selections.isEmpty()) {
					Timber.d("CREATED SELECTIONS: %s", selections.size());

					Selection firstSelection = selections.get(0);

					Timber.d("SELECTION id=%s updatedAt=%s", firstSelection.realmGet$id(),
					firstSelection.realmGet$updatedAt());

					boolean didAddNewSelection = firstSelection.realmGet$isSelected();

					if (didAddNewSelection) {
						application().notifications().scheduleYesterdayNotification();
						application().notifications().scheduleThreeDaysNotification(goal);
					}
				}

				return true;
			})
			.subscribe(refreshSubject);

			// Completion is handed to the repository rather than written here.
			addDisposable(completeGoalSubject.subscribe(goal -> {
				Timber.d("COMPLETE GOAL: %s", goal.realmGet$name());

				application().repository().input.completeGoal(goal.realmGet$id());
			}));

			// Any goals change the repository reports triggers a refresh.
			application.repository().output.goalsChanged().subscribe(refreshSubject);

			// Counts how often this group is seen with no selected goals: each emission where the
			// screen is visible and the mode is 2 adds one to the group's counter in preferences.
			// combineLatest emits on every change of either source, so a refresh that yields mode
			// 2 again while visible also counts. At 5 the counter resets to 0 and emptyPopup()
			// fires; example: a stored 4 becomes 5, is reset, and the popup shows. A food group
			// type outside the five cases changes nothing.
			addDisposable(Observable.combineLatest(onVisibleSubject, editModeSubject,
			(isVisible, editMode) -> new Pair<>(isVisible, editMode))
			.map(data -> {
				Timber.d("---- isVisible: %s, editMode: %s", data.first, data.second);

				return data;
			})
			.filter(data -> data.first && data.second == 2)
			.subscribe(data -> {
				Preferences preferences = application().preferences();

				Timber.d("---- INCREMENT FOOD GROUP: %s", foodGroup.foodGroupType);

				switch (foodGroup.foodGroupType) {
					case "grains":
						preferences.setEmptyGrains(preferences.emptyGrains() + 1);

						if (preferences.emptyGrains() >= 5) {
							preferences.setEmptyGrains(0);

							emptyPopupSubject.onNext(foodGroup);
						}
						break;
					case "protein_foods":
						preferences.setEmptyProteinFoods(preferences.emptyProteinFoods() + 1);

						if (preferences.emptyProteinFoods() >= 5) {
							preferences.setEmptyProteinFoods(0);

							emptyPopupSubject.onNext(foodGroup);
						}
						break;
					case "dairy":
						preferences.setEmptyDairy(preferences.emptyDairy() + 1);

						if (preferences.emptyDairy() >= 5) {
							preferences.setEmptyDairy(0);

							emptyPopupSubject.onNext(foodGroup);
						}
						break;
					case "vegetables":
						preferences.setEmptyVegetables(preferences.emptyVegetables() + 1);

						if (preferences.emptyVegetables() >= 5) {
							preferences.setEmptyVegetables(0);

							emptyPopupSubject.onNext(foodGroup);
						}
						break;
					case "fruits":
						preferences.setEmptyFruit(preferences.emptyFruit() + 1);

						if (preferences.emptyFruit() >= 5) {
							preferences.setEmptyFruit(0);

							emptyPopupSubject.onNext(foodGroup);
						}
						break;
				}
			}));

			// Emitted last; the BehaviorSubject replays the group to subscribers that attach after
			// construction.
			foodGroupSubject.onNext(foodGroup);
		}

		@Override
		public Observable<FoodGroup> foodGroup() {
			return foodGroupSubject;
		}

		@Override
		public void onResume() {
			Timber.d("ON RESUME FOOD GROUP");

			onResumeSubject.onNext(true);
		}

		@Override
		public Observable<EditGoalData> goalData() {
			return goalDataSubject;
		}

		/**
		 * Views reach the two interfaces through these fields; both are this instance.
		 */
		public final Input input = this;
		public final Output output = this;

		/**
		 * Logs a select_goal tracking event with the goal's id, name and food group before the tap
		 * enters the selection-cap pipeline.
		 */
		@Override
		public void selectGoal(final Goal goal) {
			Timber.d("select goal: %s", goal.realmGet$name());

			Bundle bundle = new Bundle();
			bundle.putString("goal", goal.realmGet$id());
			bundle.putString("goal_name", goal.realmGet$name());
			bundle.putString("food_group", goal.realmGet$foodGroupType());

			application().tracking().log("select_goal", bundle);

			selectGoalSubject.onNext(goal);
		}

		/**
		 * Logs complete_goal, then forwards the goal to the repository through the completion
		 * subscription.
		 */
		@Override
		public void completeGoal(final Goal goal) {
			Timber.d("complete goal: %s", goal.realmGet$name());

			Bundle bundle = new Bundle();
			bundle.putString("goal", goal.realmGet$id());
			bundle.putString("goal_name", goal.realmGet$name());
			bundle.putString("food_group", goal.realmGet$foodGroupType());

			application().tracking().log("complete_goal", bundle);

			completeGoalSubject.onNext(goal);
		}

		/**
		 * Logs click_goal_tip; the goal is re-emitted unchanged on showTip().
		 */
		@Override
		public void clickTip(final Goal goal) {
			Bundle bundle = new Bundle();
			bundle.putString("goal", goal.realmGet$id());
			bundle.putString("goal_name", goal.realmGet$name());
			bundle.putString("food_group", goal.realmGet$foodGroupType());

			application().tracking().log("click_goal_tip", bundle);

			clickTipSubject.onNext(goal);
		}

		@Override
		public Observable<Goal> showTip() {
			return clickTipSubject;
		}

		@Override
		public Observable<Goal> goalLimit() {
			return goalLimitSubject;
		}

		/**
		 * Like edit(), switches the shared repository edit state on, which makes the mode here 0.
		 */
		@Override
		public void clickCta() {
			application().repository().input.isEditing(true);
		}

		@Override
		public Observable<FoodGroup> emptyPopup() {
			return emptyPopupSubject;
		}

		@Override
		public void edit() {
			application().repository().input.isEditing(true);
		}

		/**
		 * Visibility feeds only the empty-popup counter.
		 */
		@Override
		public void onVisible() {
			onVisibleSubject.onNext(true);
		}

		@Override
		public void onHidden() {
			onVisibleSubject.onNext(false);
		}

		/**
		 * Result of the selection-cap check, split by the two filters on canSelect.
		 */
		private class CanSelectGoal {
			final Goal goal;
			final boolean canSelect;

			CanSelectGoal(Goal goal, boolean canSelect) {
				this.goal = goal;
				this.canSelect = canSelect;
			}
		}
	}
}
