/*
 * Builds the goals screen state: for the signed-in user and the current date it turns each food
 * group into a row holding its completed and selected goal counts and its highlight flags. View
 * events enter through the Input methods, which push into subjects, and the constructor wires
 * those subjects to store queries. The results go out through the Output observables, most of them
 * BehaviorSubjects so a late subscriber still gets the latest value. Every store-backed stream is
 * combined with refreshSubject, so nothing is computed until the first onResume. Pick-for-me,
 * keep-last-week and later resumes re-run the queries.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.GoalsAdapter;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupData;
import gov.weltevel.startsimple.viewmodels.data.PendingFoodGroup;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import timber.log.Timber;

public interface GoalsViewModel {

    interface Input {
        void onResume();
        void pickForMe();
        void keepLastWeek();
        void dismissDairyDisclaimer();
        void onPause();
        void clickPlateFoodGroup(FoodGroup foodGroup);
    }

    interface Output {
       Observable<List<FoodGroupData>> dataSource();
       Observable<FoodGroupData> startFoodGroupsDashboardActivity();
       Observable<Boolean> hasSelections();
       Observable<List<FoodGroup>> completedFoodGroups();
       Observable<Boolean> showTutorial();
       Observable<Boolean> didPick();
       Observable<Boolean> showEmptyView();
       Observable<Boolean> dairyDisclaimerDismissed();
    }

    /**
     * Acts as its own Input, Output and GoalsAdapter delegate, so one instance receives view
     * events and adapter clicks and also publishes the screen state.
     */
    final class ViewModel extends SSViewModel implements Input, Output, GoalsAdapter.Delegate {

        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final PublishSubject<Boolean> onPauseSubject = PublishSubject.create();
        /**
         * Holds the latest row list so that plate clicks and pending navigation can look up a row
         * by position without running the queries again.
         */
        private final BehaviorSubject<List<FoodGroupData>> dataSourceSubject = BehaviorSubject.create();
        private final PublishSubject<FoodGroupData> startFoodGroupsDashboardActivitySubject = PublishSubject.create();
        private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();
        /**
         * A PublishSubject with no initial value, so every combineLatest that includes it stays
         * silent until onResume or a pick first pushes into it.
         */
        private final PublishSubject<Boolean> refreshSubject = PublishSubject.create();
        private final PublishSubject<Boolean> pickForMeSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> hasSelectionsSubject = BehaviorSubject.create();
        private final PublishSubject<FoodGroup> clickPlateFoodGroupSubject = PublishSubject.create();
        private final BehaviorSubject<List<FoodGroup>> completedFoodGroupsSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> showTutorialSubject = PublishSubject.create();
        private final PublishSubject<Boolean> didPickSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> showEmptyViewSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> keepLastWeekSubject = PublishSubject.create();
        private final PublishSubject<Boolean> dismissDairyDisclaimerSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> dairyDisclaimerDismissedSubject = BehaviorSubject.create();

        public ViewModel(SSApplication application) {
            super(application);
            // Each date the repository publishes is replayed to later subscribers, and a new date
            // recomputes every combined stream that uses dateSubject.
            application().repository().output.date().subscribe(dateSubject);
            // Starts with the full food group list, so the withLatestFrom calls below always have
            // a list to take.
            BehaviorSubject<List<FoodGroup>> foodGroupListSubject = BehaviorSubject.createDefault(FoodGroup.foodGroups());

            // Emits only when there is a user id and that user has loaded and is valid, so the
            // queries below never run for a missing or deleted user.
            Observable<User> userObservable = application()
                    .repository()
                    .output
                    .userId()
                    .filter(userId -> userId.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(user -> user.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // The refresh value is ignored; refreshSubject is here only to make the list rebuild
            // on demand. Each emission pairs every food group with the same user and date.
            Observable<List<FoodGroupUserDate>> foodGroupUserDateObservable = Observable.combineLatest(
                refreshSubject,
                foodGroupListSubject,
                userObservable,
                dateSubject,
                (foo, list, user, date) -> {
                    List<FoodGroupUserDate> foodGroupsUserDates = new ArrayList<>();

                    Timber.d("getting food groups for user: %s", user.realmGet$id());
                    for (FoodGroup foodGroup : list) {
                        Timber.d("adding food group: %s", foodGroup.foodGroupType);
                        foodGroupsUserDates.add(new FoodGroupUserDate(foodGroup, user, date));
                    }
                    return foodGroupsUserDates;
                }
            );

            // Replaces each triple with a FoodGroupData row, keeping the order of
            // FoodGroup.foodGroups(), so a row's position is the food group's position in that
            // list.
            Observable<List<FoodGroupData>> foodGroupDataObservable = foodGroupUserDateObservable.map(foodGroupUserDateList -> {
                List<FoodGroupData> foodGroupDataList = new ArrayList<>();

                for (FoodGroupUserDate foodGroupUserDate: foodGroupUserDateList) {
                    // Both counts are the sizes of store query results for this user, group and
                    // date. The completed count is clamped just below, so 3 finished against 2
                    // selected shows as 2 of 2.
                    int completedGoals = store().finishedCompletions(foodGroupUserDate.user.realmGet$id(), foodGroupUserDate.foodGroup, foodGroupUserDate.date).size();
                    int totalGoals = store().activeSelections(foodGroupUserDate.user.realmGet$id(), foodGroupUserDate.foodGroup, foodGroupUserDate.date).size();

                    Timber.d("adding %s completed, %s total goals to food group %s", completedGoals, totalGoals, foodGroupUserDate.foodGroup.foodGroupType);

                    // Never report more completed goals than selected goals
                    if (completedGoals > totalGoals) completedGoals = totalGoals;

                    // Determine if this food group should be highlighted
                    boolean shouldHighlight = false;
                    // The log labels and the switch below both treat the five slots in the order
                    // fruits, vegetables, grains, protein foods, dairy.
                    boolean[] highlightGoals = application().repository().highlightGoals;
                    Timber.d("highlight goals fruits=%s vegetables=%s grains=%s protein=%s dairy=%s",
                            highlightGoals[0],
                            highlightGoals[1],
                            highlightGoals[2],
                            highlightGoals[3],
                            highlightGoals[4]);

                    // highlightIndex counts how many groups earlier in that order are also
                    // highlighted. With flags {true, false, true, false, false}, fruits gets index
                    // 0 and grains gets 1. Unless startGoalsHighlight is set, every row gets false
                    // and 0.
                    int highlightIndex = 0;
                    if (application().repository().startGoalsHighlight) {
                        Timber.d("SHOULD BE HIGHLIGHTING!!!");
                        switch(foodGroupUserDate.foodGroup.foodGroupType) {
                            case "fruits" :
                                shouldHighlight =  highlightGoals[0];
                                break;
                            case "vegetables" :
                                shouldHighlight =  highlightGoals[1];
                                if (highlightGoals[0]) highlightIndex++;
                                break;
                            case "grains" :
                                shouldHighlight =  highlightGoals[2];
                                if (highlightGoals[0]) highlightIndex++;
                                if (highlightGoals[1]) highlightIndex++;
                                break;
                            case "protein_foods" :
                                shouldHighlight =  highlightGoals[3];
                                if (highlightGoals[0]) highlightIndex++;
                                if (highlightGoals[1]) highlightIndex++;
                                if (highlightGoals[2]) highlightIndex++;
                                break;
                            case "dairy" :
                                shouldHighlight =  highlightGoals[4];
                                if (highlightGoals[0]) highlightIndex++;
                                if (highlightGoals[1]) highlightIndex++;
                                if (highlightGoals[2]) highlightIndex++;
                                if (highlightGoals[3]) highlightIndex++;
                                break;
                            // Any other food group is not highlighted.
                        }
                    }

                    // Rows are added in list order, and the plate-click and pending lookups
                    // further down depend on that order.
                    foodGroupDataList.add(new FoodGroupData(foodGroupUserDate.foodGroup, completedGoals, totalGoals, shouldHighlight, highlightIndex));
                }
                return foodGroupDataList;
            });
            foodGroupDataObservable.subscribe(dataSourceSubject);


            // Clear the highlights a while after resuming
            Observable<Boolean> onResumeObservable = onResumeSubject.delay(5500, TimeUnit.MILLISECONDS);
            // Runs 5.5 seconds after each resume. If highlighting was started and at least one
            // flag is set, it resets all three repository highlight fields. The rows on screen
            // keep their highlight until the next refresh rebuilds them.
            addDisposable(onResumeObservable.subscribe(o -> {
                boolean isShouldHighlight = application().repository().startGoalsHighlight;
                if (isShouldHighlight) {
                    boolean[] highlightGoals = application().repository().highlightGoals;
                    for(boolean shouldShow: highlightGoals) {
                        if (shouldShow) {
                            Timber.d("CLEARING HIGHLIGHTS!!!!");
                            application().repository().highlightGoals = new boolean[] {false, false, false, false, false};
                            application().repository().shouldHighlightGoals = false;
                            application().repository().startGoalsHighlight = false;
                            return;
                        }
                    }
                }
            }));
            // Each resume forwards into refreshSubject, which recomputes the rows, hasSelections,
            // showEmptyView and the tutorial check.
            onResumeSubject.subscribe(refreshSubject);



            // Only emits once the goals query has loaded, so pick-for-me events that arrive before
            // then are dropped by withLatestFrom.
            Observable<RealmResults<Goal>> goalsObservable = store().goals().filter(RealmResults::isLoaded).toObservable();

            // Pick-for-me takes the current food group list and all goals, picks at most one
            // random goal per group, and stores those picks as selections for the current user and
            // date. The event is dropped if the user, date or goals have not yet emitted.
            addDisposable(
                pickForMeSubject
                    .withLatestFrom(
                        foodGroupListSubject,
                        goalsObservable,
                        (isChecked, foodGroupList, goals) -> {
                            Timber.d("PICK FOR ME WAS CLICKED!!!");
                            List<Goal> goalSelections = new ArrayList<>();
                            for (FoodGroup foodGroup : foodGroupList) {
                                List<Goal> goalsForGroup = new ArrayList<>();
                                for (Goal goal : goals) {
                                    if (goal.realmGet$foodGroupType().equals(foodGroup.foodGroupType)) {
                                        goalsForGroup.add(goal);
                                    }
                                }

                                // Caps the number of picks at one. A group with no goals gives 0
                                // and contributes nothing, so nextInt is never called with a bound
                                // of zero.
                                int selectableGoalCount = Math.min(goalsForGroup.size(), 1);

                                for (int j = 0; j < selectableGoalCount; j++) {
                                    Random rn = new Random();
                                    int goalIndex = rn.nextInt(goalsForGroup.size());
                                    goalSelections.add(goalsForGroup.remove(goalIndex));
                                }
                            }
                            return goalSelections;
                        }
                    )
                    .withLatestFrom(
                        userObservable,
                        dateSubject,
                        goalsObservable,
                        (goalSelections, user, date, goalsResponse) -> store().select(user, goalSelections, date)
                    ).subscribe(goalSelections -> {
                        // Runs after the selections are stored, so the refresh recounts with the
                        // new picks before didPick tells the view.
                        application().notifications().scheduleNotifications();
                        refreshSubject.onNext(true);
                        didPickSubject.onNext(true);
                    })
            );

            // Has Selections
            Observable.combineLatest(
                refreshSubject,
                userObservable,
                dateSubject,
                (foo, user, date) -> {
                    // True when the user has any active selection for the date, across all food
                    // groups.
                    List<Selection> selections = store().activeSelections(user.realmGet$id(), date);
                    return (selections.size() > 0);
                }
            ).subscribe(hasSelectionsSubject);

            Observable.combineLatest(
                refreshSubject,
                userObservable,
                dateSubject,
                (foo, user, date) -> {
                    // True only when the week before had selections and this week has none. This
                    // is the case where the view can offer to keep last week's goals.
                    boolean hasSelections;
                    List<Selection> currentSelections = store().activeSelections(user.realmGet$id(), date);
                    hasSelections = (currentSelections.size() > 0);

                    List<Selection> selections = store().activeSelections(user.realmGet$id(), date.minusWeeks(1));
                    return (selections.size() > 0) && !hasSelections;
                }
            ).subscribe(showEmptyViewSubject);

            clickPlateFoodGroupSubject
               .withLatestFrom(
                   dataSourceSubject,
                   (foodGroup, dataSource) -> {
                        // Assumes foodGroup.index() is that group's position in the row list,
                        // because rows are built in FoodGroup.foodGroups() order.
                        int index = foodGroup.index();
                        return dataSource.get(index);
                   }
               )
               .subscribe(startFoodGroupsDashboardActivitySubject);


            // Pairs the latest rows with the repository's pending food group. Delivery happens on
            // the main thread, because the subscriber starts navigation.
            Observable<PendingFoodGroupData> pendingFoodGroupDataObservable = Observable
                    .combineLatest(
                            dataSourceSubject,
                            application().repository().output.pendingFoodGroup(),
                            PendingFoodGroupData::new
                    )
                    .observeOn(AndroidSchedulers.mainThread());

            this.addDisposable(
                pendingFoodGroupDataObservable
                    .filter(pendingFoodGroupData ->  (pendingFoodGroupData.pendingFoodGroup.foodGroup != null))
                    .map(pendingFoodGroupData -> {
                            FoodGroup foodGroup = pendingFoodGroupData.pendingFoodGroup.foodGroup;
                            List<FoodGroupData> dataSource = pendingFoodGroupData.dataSource;
                            int index = foodGroup.index();
                            Timber.d("pending with data: %s", index);
                            return dataSource.get(index);
                    })
                    .subscribe(foodGroupData -> {
                        Timber.d("clear pending food group");
                        // Writes an empty pending value before navigating, so this request is
                        // consumed once. The next combined value has a null group and is filtered
                        // out.
                        application().repository().input.pendingFoodGroup(new PendingFoodGroup(null));
                        startFoodGroupsDashboardActivitySubject.onNext(foodGroupData);
                    })
            );

            dataSourceSubject
                .map(dataSource -> {
                    // A group counts as completed only when it has selections and every one of
                    // them is finished.
                    List<FoodGroup> completedFoodGroups = new ArrayList<>();

                    for (FoodGroupData data : dataSource) {
                        // The totalGoals > 0 test keeps a group with no selections, which would
                        // otherwise pass as 0 >= 0, out of the completed list.
                        if (data.totalGoals > 0 && data.completedGoals >= data.totalGoals) {
                            completedFoodGroups.add(data.foodGroup);
                        }
                    }

                    return completedFoodGroups;
                })
                .subscribe(completedFoodGroupsSubject);

            // Shows the tutorial on a refresh where the user has no selections and is not yet
            // onboarded.
            addDisposable(Observable.combineLatest(
                refreshSubject,
                hasSelectionsSubject,
                (aBoolean, hasSomeSelections) -> hasSomeSelections)
                .filter(hasSomeSelections -> !hasSomeSelections)
                .filter(hasSomeSelections -> !application().preferences().isOnboarded())
                .subscribe(bool -> {
                    // Marks the user as onboarded before emitting, so later refreshes fail the
                    // isOnboarded filter and the tutorial is not shown again.
                    application().preferences().setOnboarded(true);
                    showTutorialSubject.onNext(true);
                }));


            addDisposable(
                keepLastWeekSubject
                    .withLatestFrom(
                        userObservable,
                        dateSubject,
                        (aBoolean, user, date) -> {
                            // Copies the goals of last week's active selections into new
                            // selections for the current date. If last week had none, an empty
                            // list is passed to select.
                            List<Selection> previousWeekSelections = store().activeSelections(user.realmGet$id(), date.minusWeeks(1));
                            List<Goal> selectedGoals = new ArrayList<>();
                            for (Selection selection : previousWeekSelections)
                                selectedGoals.add(selection.realmGet$goal());
                            List<Selection> createdSelections = store().select(user, selectedGoals, date);
                            return createdSelections;
                        }
                    )
                    .subscribe(selections -> {
                        // Pushes into onResumeSubject instead of refreshSubject, so the rows
                        // recompute and the delayed highlight clear is also scheduled.
                        onResumeSubject.onNext(true);
                    })
            );

            // Saves the dismissal in preferences and then emits true to the view.
            dismissDairyDisclaimerSubject
                    .map(foo -> {
                        application().preferences().setDairyDisclaimerDismissed(true);
                        return true;
                    })
                    .subscribe(dairyDisclaimerDismissedSubject);

            // default (first load)
            dairyDisclaimerDismissedSubject.onNext(application().preferences().isDairyDisclaimerDismissed());

        }



        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public void clickPlateFoodGroup(FoodGroup foodGroup) {
            // Logs a tracking event for the five known group types. Any other type logs nothing,
            // but the click is still forwarded.
            switch (foodGroup.foodGroupType) {
                case "fruits":
                    this.application().tracking().log("click_plate_fruits");
                    break;
                case "vegetables":
                    this.application().tracking().log("click_plate_vegetables");
                    break;
                case "grains":
                    this.application().tracking().log("click_plate_grains");
                    break;
                case "protein_foods":
                    this.application().tracking().log("click_plate_protein_foods");
                    break;
                case "dairy":
                    this.application().tracking().log("click_plate_dairy");
                    break;
            }
            clickPlateFoodGroupSubject.onNext(foodGroup);
        }

        @Override
        public Observable<List<FoodGroupData>> dataSource() {
            return this.dataSourceSubject;
        }

        @Override
        public Observable<FoodGroupData> startFoodGroupsDashboardActivity() {
            return this.startFoodGroupsDashboardActivitySubject;
        }

        @Override
        public void clickFoodGroup(FoodGroupData foodGroupData) {
            Bundle params = new Bundle();
            params.putString("food_group", foodGroupData.foodGroup.foodGroupType);
            this.application().tracking().log("select_food_group", params);
            this.startFoodGroupsDashboardActivitySubject.onNext(foodGroupData);
        }

        @Override
        public void pickForMe() {
            this.application().tracking().log("click_goals_choose");
            pickForMeSubject.onNext(true);
        }

        public Observable<Boolean> hasSelections() {
            return hasSelectionsSubject;
        }

        public Observable<List<FoodGroup>> completedFoodGroups() { return completedFoodGroupsSubject; }

        public Observable<Boolean> showTutorial() { return showTutorialSubject; }

        @Override
        public Observable<Boolean> didPick() { return didPickSubject; }

        @Override
        public Observable<Boolean> showEmptyView() { return showEmptyViewSubject; }

        @Override
        public void keepLastWeek() { keepLastWeekSubject.onNext(true);}

        @Override
        public void dismissDairyDisclaimer() {dismissDairyDisclaimerSubject.onNext(true);}

        @Override
        public Observable<Boolean> dairyDisclaimerDismissed() {return dairyDisclaimerDismissedSubject;}

        @Override
        public void onPause() {
            onPauseSubject.onNext(true);
        }

        private Single<List<Goal>> listGoals() {
            // Errors from the goals API call are routed through ErrorHandlerFunction instead of
            // reaching the subscriber as an error.
            return this.application().apiClient().listGoals()
                .onErrorResumeNext(new ErrorHandlerFunction<>());
        }

        /**
         * Holds one combineLatest result, so the filter and map steps can reach both the rows and
         * the pending request.
         */
        private static class PendingFoodGroupData {
            final List<FoodGroupData> dataSource;
            final PendingFoodGroup pendingFoodGroup;
            PendingFoodGroupData(List<FoodGroupData> dataSource, PendingFoodGroup pendingFoodGroup){
                this.dataSource = dataSource;
                this.pendingFoodGroup = pendingFoodGroup;
            }
        }

        /**
         * Holds one food group together with the user and date its counts are queried for.
         */
        private static class FoodGroupUserDate {
            final FoodGroup foodGroup;
            final User user;
            final DateTime date;

            FoodGroupUserDate(FoodGroup foodGroup, User user, DateTime date) {
                this.foodGroup = foodGroup;
                this.user = user;
                this.date = date;
            }
        }

        /**
         * Exposes this instance through the two narrower interfaces. Field initializers run before
         * the constructor body even though they are written last.
         */
        public final Input input = this;
        public final Output output = this;
    }
}
