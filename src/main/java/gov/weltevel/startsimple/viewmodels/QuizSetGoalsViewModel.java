/*
 * Shows quiz results per food group and, on request, picks goals for the groups the quiz marked as
 * weak. The signed-in user's stored quiz code drives both. Its first five digits map in order to
 * fruits, vegetables, grains, protein foods and dairy, and a digit below 5 marks that group.
 * dataSource rebuilds the marked list whenever the code changes. setGoals reads the latest goals,
 * user and code, stores at most one new goal per marked group and emits a five-character flag
 * string; the results title and needsToSetGoals come straight from the user record.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.data.QuizFoodGroupData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmResults;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;

public interface QuizSetGoalsViewModel {

    interface Input {
        void setGoals();
        void onResume();
    }

    interface Output {
        Observable<String> success();
        Observable<List<QuizFoodGroupData>> dataSource();
        Observable<Boolean> hideAgain();
        Observable<Boolean> needsToSetGoals();
        Observable<String> resultsTitle();
    }

    final class ViewModel extends SSViewModel implements Input, Output {

        private final PublishSubject<Boolean> setGoalsSubject = PublishSubject.create();
        private final PublishSubject<String> successSubject = PublishSubject.create();
        /**
         * These are behaviour subjects, so a view that subscribes after the constructor still
         * receives the latest list, flags and title.
         */
        private final BehaviorSubject<List<QuizFoodGroupData>> dataSourceSubject = BehaviorSubject.create();
        private final BehaviorSubject<Boolean> hideAgainSubject = BehaviorSubject.create();
        private final BehaviorSubject<Boolean> needsToSetGoalsSubject = BehaviorSubject.create();
        private final BehaviorSubject<String> resultsTitleSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();

        public ViewModel(final SSApplication application, boolean hideAgain) {
            super(application);

            // Emits only after the goal query has loaded, so setGoals cannot act on a partial goal
            // set.
            Observable<RealmResults<Goal>> goals = store().goals().filter(RealmResults::isLoaded).toObservable();

            Observable<User> currentUser = application()
            .repository()
            .output
            .userId()
            .filter(id -> id.userId != null)
            .flatMap(id -> store().user(id.userId).filter(user -> user.isLoaded()).toObservable())
            .filter(ManageableObject::isValid);

            // Holds the latest non-null quiz code. A user without a code never reaches the data
            // source or the goal selection.
            BehaviorSubject<String> code = BehaviorSubject.create();
            currentUser
            .filter(user -> user.realmGet$quizCode() != null)
            .map(user -> user.realmGet$quizCode())
            .subscribe(code);

            // The food group list is one fixed value, so the list below is rebuilt each time the
            // code changes. Only the first five characters are read, so the code must have at
            // least five.
            Observable.combineLatest(
                BehaviorSubject.createDefault(FoodGroup.foodGroups()),
                code,
                (foodGroups, pin) -> {
                    List<QuizFoodGroupData> data = new ArrayList<>();
                    int A = pin.charAt(0) - 48;
                    int B = pin.charAt(1) - 48;
                    int C = pin.charAt(2) - 48;
                    int D = pin.charAt(3) - 48;
                    int E = pin.charAt(4) - 48;

                    // Each recognised group is paired with whether its digit is below 5, and
                    // groups of any other type are left out of the list. For example, code 382917
                    // marks fruits (3), grains (2) and dairy (1), but not vegetables (8) or
                    // protein foods (9).
                    for (FoodGroup group : foodGroups) {
                        switch(group.foodGroupType) {
                            case "fruits":
                                data.add(
                                    new QuizFoodGroupData(
                                        group,
                                        A < 5
                                    )
                                );
                                break;
                            case "vegetables":
                                data.add(
                                    new QuizFoodGroupData(
                                        group,
                                        B < 5
                                    )
                                );
                                break;
                            case "grains":
                                data.add(
                                    new QuizFoodGroupData(
                                        group,
                                        C < 5
                                    )
                                );
                                break;
                            case "protein_foods":
                                data.add(
                                    new QuizFoodGroupData(
                                        group,
                                        D < 5
                                    )
                                );
                                break;
                            case "dairy":
                                data.add(
                                    new QuizFoodGroupData(
                                        group,
                                        E < 5
                                    )
                                );
                                break;
                        }
                    }

                    return data;
                }
            ).subscribe(dataSourceSubject);

            /*
            For each food group that needs help (digit below 5), pick a random goal that is not
            already actively selected, as long as fewer than 3 are active.
            */

            setGoalsSubject
            .withLatestFrom(
                goals,
                currentUser,
                code,
                (unit, goals1, user, pin) -> {
                    int A = pin.charAt(0) - 48;
                    int B = pin.charAt(1) - 48;
                    int C = pin.charAt(2) - 48;
                    int D = pin.charAt(3) - 48;
                    int E = pin.charAt(4) - 48;

                    List<Goal> fruits = new ArrayList<>();
                    List<Goal> vegetables = new ArrayList<>();
                    List<Goal> grains = new ArrayList<>();
                    List<Goal> protein_foods = new ArrayList<>();
                    List<Goal> dairy = new ArrayList<>();
                    // Buckets every goal by its food group type so that each marked group draws
                    // only from its own goals; goals of any other type are never picked.
                    for (Goal goal : goals1) {
                        switch(goal.realmGet$foodGroupType()) {
                            case "fruits":
                                fruits.add(goal);
                                break;
                            case "vegetables":
                                vegetables.add(goal);
                                break;
                            case "grains":
                                grains.add(goal);
                                break;
                            case "protein_foods":
                                protein_foods.add(goal);
                                break;
                            case "dairy":
                                dairy.add(goal);
                                break;
                        }
                    }

                    List<Goal> selectedGoals = new ArrayList<>();

                    // Active selections are checked as of the start of today rather than the
                    // current moment.
                    DateTime today = new DateTime().withTimeAtStartOfDay();
                    // One flag per food group, in digit order, marking groups that need help.
                    boolean[] setGoals = new boolean[5];

                    if (A < 5) {
                        List<Selection> selections = store().activeSelections(
                            user.realmGet$id(),
                            new FoodGroup("fruits"),
                            today
                        );

                        // A group that already holds three or more active selections gets no new
                        // goal, but it is still flagged below.
                        if (selections.size() < 3) {
                            List<Goal> options = new ArrayList<>();
                            for (Goal goal : fruits) {
                                boolean add = true;
                                // A goal stays an option only if no active selection refers to its
                                // id.
                                for (Selection selection: selections) {
                                    if (!goal.realmGet$id().equals(selection.realmGet$goalId())) {
                                        continue;
                                    }
                                    add = false;
                                    break;
                                }
                                if (add) {
                                    options.add(goal);
                                }
                            }
                            // If every goal in the group is already active, nothing is added for
                            // it; otherwise one option is chosen uniformly at random.
                            if (options.size() > 0) {
                                selectedGoals.add(options.get(new Random().nextInt(options.size())));
                            }
                        }

                        // The flag is set whenever the digit is below 5, whether or not a goal was
                        // actually added.
                        setGoals[0] = true;
                    }

                    // Vegetables, grains, protein foods and dairy repeat the fruit steps, using
                    // digits B to E and flag slots 1 to 4.
                    if (B < 5) {
                        List<Selection> selections = store().activeSelections(
                            user.realmGet$id(),
                            new FoodGroup("vegetables"),
                            today
                        );

                        if (selections.size() < 3) {
                            List<Goal> options = new ArrayList<>();
                            for (Goal goal : vegetables) {
                                boolean add = true;
                                for (Selection selection: selections) {
                                    if (!goal.realmGet$id().equals(selection.realmGet$goalId())) {
                                        continue;
                                    }
                                    add = false;
                                    break;
                                }
                                if (add) {
                                    options.add(goal);
                                }
                            }
                            if (options.size() > 0) {
                                selectedGoals.add(options.get(new Random().nextInt(options.size())));
                            }
                        }

                        setGoals[1] = true;
                    }

                    if (C < 5) {
                        List<Selection> selections = store().activeSelections(
                            user.realmGet$id(),
                            new FoodGroup("grains"),
                            today
                        );

                        if (selections.size() < 3) {
                            List<Goal> options = new ArrayList<>();
                            for (Goal goal : grains) {
                                boolean add = true;
                                for (Selection selection: selections) {
                                    if (!goal.realmGet$id().equals(selection.realmGet$goalId())) {
                                        continue;
                                    }
                                    add = false;
                                    break;
                                }
                                if (add) {
                                    options.add(goal);
                                }
                            }
                            if (options.size() > 0) {
                                selectedGoals.add(options.get(new Random().nextInt(options.size())));
                            }
                        }

                        setGoals[2] = true;
                    }

                    if (D < 5) {
                        List<Selection> selections = store().activeSelections(
                            user.realmGet$id(),
                            new FoodGroup("protein_foods"),
                            today
                        );

                        if (selections.size() < 3) {
                            List<Goal> options = new ArrayList<>();
                            for (Goal goal : protein_foods) {
                                boolean add = true;
                                for (Selection selection: selections) {
                                    if (!goal.realmGet$id().equals(selection.realmGet$goalId())) {
                                        continue;
                                    }
                                    add = false;
                                    break;
                                }
                                if (add) {
                                    options.add(goal);
                                }
                            }
                            if (options.size() > 0) {
                                selectedGoals.add(options.get(new Random().nextInt(options.size())));
                            }
                        }


                        setGoals[3] = true;
                    }

                    if (E < 5) {
                        List<Selection> selections = store().activeSelections(
                            user.realmGet$id(),
                            new FoodGroup("dairy"),
                            today
                        );

                        if (selections.size() < 3) {
                            List<Goal> options = new ArrayList<>();
                            for (Goal goal : dairy) {
                                boolean add = true;
                                for (Selection selection: selections) {
                                    if (!goal.realmGet$id().equals(selection.realmGet$goalId())) {
                                        continue;
                                    }
                                    add = false;
                                    break;
                                }
                                if (add) {
                                    options.add(goal);
                                }
                            }
                            if (options.size() > 0) {
                                selectedGoals.add(options.get(new Random().nextInt(options.size())));
                            }
                        }


                        setGoals[4] = true;
                    }

                    // Stores the picked goals for the user. The list can be empty when no marked
                    // group had an option, or when no group was marked.
                    store().setQuizGoals(user, selectedGoals);

                    // The quiz reminder is turned off on every set, whatever was picked.
                    application.preferences().setQuizReminderDisabled(true);

                    StringBuilder set = new StringBuilder();
                    // Builds one character per group in digit order, 1 if marked and 0 otherwise;
                    // code 382917 gives 10101.
                    for(int i =  0; i < 5; i++) {
                        set.append(setGoals[i] ? "1" : 0);
                    }

                    application.repository().startGoalsHighlight = false;
                    application.repository().shouldHighlightGoals = false;
                    // The repository keeps this same array as its record of which groups to
                    // highlight.
                    application.repository().highlightGoals = setGoals;

                    return set.toString();
                }
            ).subscribe(successSubject);

            // True until the user record shows the quiz code has been applied.
            currentUser.map(user -> !user.realmGet$hasAppliedQuizCode()).subscribe(needsToSetGoalsSubject);

            // Scores map to titles in steps of ten from 50. For example, 45 gives Beginner, 65
            // gives Apprentice and anything from 90 up gives Hall of Famer; a user with no score
            // gets the generic subtitle resource instead.
            currentUser.map(user -> {
                if (user.realmGet$quizScore() != null) {
                    if (user.realmGet$quizScore() < 50) {
                        return "You're a\nMyPlate Beginner!";
                    }
                    else if (user.realmGet$quizScore() < 60) {
                        return "You're a\nMyPlate Rookie!";
                    }
                    else if (user.realmGet$quizScore() < 70) {
                        return "You're a\nMyPlate Apprentice!";
                    }
                    else if (user.realmGet$quizScore() < 80) {
                        return "You're a\nMyPlate Pro!";
                    }
                    else if (user.realmGet$quizScore() < 90) {
                        return "You're a\nMyPlate All Star!";
                    }
                    return "You're a\nMyPlate Hall of Famer!";
                }

                return application.getApplicationContext().getString(R.string.quiz_set_goals_subtitle);
            }).subscribe(resultsTitleSubject);

            this.addDisposable(
                onResumeSubject.subscribe(aBoolean -> {
                    // Record when the quiz levels prompt was first reached
                    if (application.preferences().quizLevelsPromptedAt() == null) {
                        application.preferences().quizLevelsPromptedAt(
                            new DateTime()
                        );
                    }
                })
            );

            // Emitted into a behaviour subject so the view gets the constructor's value whenever
            // it subscribes.
            hideAgainSubject.onNext(hideAgain);
        }

        @Override
        public void setGoals() {
            setGoalsSubject.onNext(true);
        }

        @Override
        public Observable<String> success() {
            return successSubject;
        }

        @Override
        public Observable<List<QuizFoodGroupData>> dataSource() {
            return dataSourceSubject;
        }

        @Override
        public Observable<Boolean> hideAgain() {
            return hideAgainSubject;
        }

        @Override
        public Observable<Boolean> needsToSetGoals() {
            return needsToSetGoalsSubject;
        }

        @Override
        public Observable<String> resultsTitle() {
            return resultsTitleSubject;
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        public final Input input = this;
        public final Output output = this;

    }
}
