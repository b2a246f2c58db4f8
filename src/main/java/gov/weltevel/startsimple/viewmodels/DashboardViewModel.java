/*
 * Runs the dashboard screen as a reactive view model. Input calls from the view go into Rx
 * subjects, and the constructor connects those subjects, the repository's user and date streams,
 * the store and the preferences to the subjects that the Output methods return. Each resume starts
 * a chain of checks in a fixed order: deep-linked quiz code, birthday popup, registration prompt,
 * quiz prompt, then the challenge popups. Each step either shows its prompt or triggers the next
 * step. Earned badges go into a shared queue so the view is asked to show one at a time. Logout
 * runs a sync tagged with a random id and signs the user out when that sync completes or fails.
 */
package gov.weltevel.startsimple.viewmodels;

import android.util.Pair;
import android.view.MenuItem;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.AuthStateManager;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.Setting;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.DrawerAdapter;
import gov.weltevel.startsimple.ui.adapters.data.MenuData;
import gov.weltevel.startsimple.viewmodels.data.BadgeEarning;
import gov.weltevel.startsimple.viewmodels.data.ConsumedEarnings;
import gov.weltevel.startsimple.viewmodels.data.OptionalString;
import gov.weltevel.startsimple.viewmodels.data.ProgressWrapper;

import io.branch.indexing.BranchUniversalObject;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.openid.appauth.AuthState;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * Splits the view model into two parts: an Input that the view calls and an Output that the view
 * subscribes to. The nested ViewModel implements both.
 */
public interface DashboardViewModel {
    // Input interface for the ViewModel. The View can use these methods to give the ViewModel inputs or trigger actions on the ViewModel logic.
    interface Input {
        /**
         * The item is passed straight back out through tab(), with nothing done to it in between.
         */
        void clickTab(MenuItem item);

        void clickDate();

        void clickPreviousDate();

        void clickNextDate();

        /**
         * Sends the picked date to the repository rather than storing it here; the view sees it
         * again when the repository emits it through date().
         */
        void date(DateTime date);

        /**
         * Marks the view active and starts the prompt chain, which is combined with the latest
         * deep-linked quiz code.
         */
        void onResume();

        /**
         * Marks the view inactive. Badges the repository reports while inactive are dropped rather
         * than queued.
         */
        void onPause();

        /**
         * Runs the start-popup, end-popup and unenrolled-count checks for the current user.
         * Results wait until a user has been loaded at least once.
         */
        void checkChallenges();

        void checkRegistrationPrompt();

        void checkQuiz();

        /**
         * Each call is paired, in order, with one delayed badge from the repository, and only then
         * is that badge processed.
         */
        void checkQuizBadge();

        /**
         * Call this after an earned-badge screen closes. It removes that badge from the head of
         * the queue and asks the view to show the next badge, if there is one.
         */
        void consumeBadge();

        /**
         * The id is looked up in the store. A badge from a challenge of type "quiz" leads to the
         * quiz goals screen; any other badge is emitted through earnBadgeDismissed().
         */
        void dismissEarnBadge(String badgeId);

        void shareBirthday();

        /**
         * Starts the logout sync. Sign-out itself happens only when that particular sync reports
         * completion or an error.
         */
        void confirmLogout();
    }

    // Output interface for the ViewModel. The View can use these methods to observe values or data from the ViewModel. These can (and most likely should) be Rx Observables to support reactive presentation.
    interface Output {
        Observable<MenuItem> tab();

        /**
         * Backed by a BehaviorSubject, so a new subscriber gets the latest repository date at
         * once.
         */
        Observable<DateTime> date();

        /**
         * Emits the current date when clickDate is called. A click made before any date has
         * arrived is dropped.
         */
        Observable<DateTime> showDatePicker();

        Observable<List<MenuData>> menu();

        Observable<Boolean> startSettingsActivity();

        Observable<Boolean> startNotificationsActivity();

        Observable<Boolean> startFavoriteTipsActivity();

        Observable<Boolean> clickMyPlate();

        Observable<Challenge> showStartChallenge();

        Observable<Challenge> showEndChallenge();

        /**
         * The number of active challenges the user is not enrolled in. It starts at 0 before the
         * first check.
         */
        Observable<Integer> challengesBadge();

        Observable<Boolean> isSignedIn();

        Observable<String> userName();

        Observable<Boolean> manageAccount();

        /**
         * Fires once the logout sync has finished or failed and the stored tokens and auth state
         * have been reset.
         */
        Observable<Boolean> signedOut();

        /**
         * Fires when the "Log out" menu entry is clicked. The actual logout waits for
         * confirmLogout.
         */
        Observable<Boolean> showLogoutPrompt();

        Observable<DateTime> lastSyncedAt();

        Observable<Boolean> showBirthday();

        Observable<Boolean> showRegistrationPrompt();

        Observable<Boolean> showQuizPrompt();

        Observable<Boolean> showQuizLevels();

        Observable<Boolean> startQuizCodeActivity();

        Observable<Boolean> startQuizSetGoalsActivity();

        /**
         * Delivered on the Android main thread, one badge at a time from the earnings queue.
         */
        Observable<Badge> startEarnBadgeActivity();

        /**
         * Emits the dismissed badge, except for badges from quiz challenges, which go to
         * startQuizSetGoalsActivity() instead.
         */
        Observable<Badge> earnBadgeDismissed();

        Observable<Boolean> startMyPlatePlanActivity();

        /**
         * Emits a share object built fresh for each shareBirthday call, with a new random
         * canonical identifier each time.
         */
        Observable<BranchUniversalObject> birthdayDeepLink();

        /**
         * True while the user has a quiz code, has no quiz score yet, and has not been prompted
         * about quiz levels. The menu's quiz entry uses the same test.
         */
        Observable<Boolean> showLevelsBadge();

        /**
         * The repository's progress-visited flag, inverted, so it is true until the progress
         * screen has been visited.
         */
        Observable<Boolean> showProgressNewTooltip();
    }

    /**
     * Implements the Input and Output interfaces plus the drawer adapter's delegate. Inputs only
     * push into subjects; all logic is wired once in the constructor. BehaviorSubjects hold state
     * the view may read late (date, menu, user fields, badge counts). PublishSubjects carry
     * one-off events such as clicks and screen starts.
     */
    final class ViewModel extends SSViewModel implements Input, Output, DrawerAdapter.Delegate {
        /**
         * Starts false and is switched by onResume (true) and onPause (false). It gates badge
         * handling and the anniversary check.
         */
        private final BehaviorSubject<Boolean> isActiveSubject = BehaviorSubject.createDefault(false);
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final PublishSubject<Boolean> onPauseSubject = PublishSubject.create();
        private final PublishSubject<MenuItem> clickTabSubject = PublishSubject.create();
        /**
         * Has to hold a value for withLatestFrom to use. Until the repository emits a date,
         * date-picker and previous/next clicks are ignored.
         */
        private final BehaviorSubject<DateTime> dateSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> clickDateSubject = PublishSubject.create();
        private final PublishSubject<Boolean> clickPreviousDateSubject = PublishSubject.create();
        private final PublishSubject<Boolean> clickNextDateSubject = PublishSubject.create();
        private final PublishSubject<DateTime> showDatePickerSubject = PublishSubject.create();
        private final PublishSubject<DateTime> changeDateSubject = PublishSubject.create();
        private final BehaviorSubject<List<MenuData>> menuSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> startSettingsActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> clickMyPlateSubject = PublishSubject.create();
        private final PublishSubject<Boolean> startNotificationsActivitySubject = PublishSubject.create();
        private final PublishSubject<Challenge> showStartChallengeSubject = PublishSubject.create();
        private final PublishSubject<Challenge> showEndChallengeSubject = PublishSubject.create();
        /**
         * Seeded with 0 so the view can show a count before checkChallenges has run.
         */
        private final BehaviorSubject<Integer> challengesBadgeSubject = BehaviorSubject.createDefault(0);
        private final PublishSubject<Boolean> showBirthdaySubject = PublishSubject.create();
        private final PublishSubject<Boolean> checkChallengesSubject = PublishSubject.create();
        /**
         * Together with the two subjects below, this replays the latest user-derived value, so a
         * view that subscribes after a user update still gets it.
         */
        private final BehaviorSubject<Boolean> isSignedInSubject = BehaviorSubject.create();
        private final BehaviorSubject<String> userNameSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> manageAccountSubject = PublishSubject.create();
        private final PublishSubject<Boolean> logoutSubject = PublishSubject.create();
        private final PublishSubject<Boolean> confirmLogoutSubject = PublishSubject.create();
        private final PublishSubject<Boolean> signedOutSubject = PublishSubject.create();
        private final BehaviorSubject<DateTime> lastSyncedAtSubject = BehaviorSubject.create();
        private final PublishSubject<Boolean> startFavoriteTipsActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> checkRegistrationPromptSubject = PublishSubject.create();
        private final PublishSubject<Boolean> showRegistrationPromptSubject = PublishSubject.create();
        private final PublishSubject<Boolean> startQuizCodeActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> checkQuizSubject = PublishSubject.create();
        private final PublishSubject<Boolean> checkQuizBadgeSubject = PublishSubject.create();
        private final PublishSubject<Boolean> showQuizPromptSubject = PublishSubject.create();
        /**
         * Fed only by clickLater, the drawer delegate callback.
         */
        private final PublishSubject<Boolean> showQuizLevelsSubject = PublishSubject.create();
        private final PublishSubject<Boolean> consumeBadgeSubject = PublishSubject.create();
        private final PublishSubject<Badge> startEarnBadgeActivitySubject = PublishSubject.create();
        private final PublishSubject<String> dismissEarnBadgeSubject = PublishSubject.create();
        private final PublishSubject<Badge> earnBadgeDismissedSubject = PublishSubject.create();
        private final PublishSubject<Boolean> checkBirthdaySubject = PublishSubject.create();
        /**
         * Set by the quiz menu entry. The handler decides between the quiz code screen and the
         * goals screen from the latest user.
         */
        private final PublishSubject<Boolean> clickQuizMenuSubject = PublishSubject.create();
        private final PublishSubject<Boolean> startQuizSetGoalsActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> startMyPlatePlanActivitySubject = PublishSubject.create();
        private final PublishSubject<Boolean> shareBirthdaySubject = PublishSubject.create();
        private final PublishSubject<BranchUniversalObject> birthdayDeepLinkSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> showLevelsBadgeSubject = BehaviorSubject.create();
        private final BehaviorSubject<Boolean> showProgressNewTooltipSubject = BehaviorSubject.create();

        /**
         * Builds every stream once. Streams whose subscriptions go through addDisposable are
         * tracked by the base class; the others subscribe directly into output subjects. Nothing
         * here triggers a check by itself: the view has to call onResume or the check methods to
         * start the chains.
         */
        public ViewModel(SSApplication application) {
            super(application);

            // set up your input and output
            input = this;
            // Both point at this instance, so the view can use the narrower interfaces as
            // properties.
            output = this;

            // The current user. Repository emissions without a user id are skipped. Each id is
            // looked up in the store, and only loaded, valid user objects pass. A new id causes
            // flatMap to add a new store lookup stream.
            Observable<User> userObservable = application()
                    .repository()
                    .output
                    .userId()
                    .filter(uid -> uid.userId != null)
                    // get user
                    .flatMap(uid -> store()
                            .user(uid.userId)
                            .filter(u -> u.isLoaded())
                            .toObservable())
                    .filter(u -> u.isValid());
            // Emits only when the user id changes. The registration and challenge checks combine
            // with this stream, so updates to the same user don't re-run them.
            Observable<User> distinctUserObservable = userObservable.distinctUntilChanged(u -> u.realmGet$id());

            // The user counts as signed in when sub is present. The same test decides whether the
            // account entries appear in the menu.
            userObservable.map(u -> u.realmGet$sub() != null)
                    .subscribe(isSignedInSubject);

            userObservable.map(u -> u.realmGet$givenName())
                    .subscribe(userNameSubject);

            userObservable.map(u -> new DateTime(u.realmGet$lastSyncedAt()))
                    .subscribe(lastSyncedAtSubject);

            // Mirrors the repository's selected date into dateSubject. The repository owns the
            // date, and this view model only requests changes.
            application()
                    .repository()
                    .output
                    .date()
                    .subscribe(dateSubject);

            // Opens the picker seeded with the latest date. The boolean from the click is
            // discarded.
            clickDateSubject
                    .withLatestFrom(dateSubject, (r, d) -> d)
                    .subscribe(showDatePickerSubject);

            // Moves one day back from the current date and snaps to midnight. For example, 15
            // March 14:30 becomes 14 March 00:00. The result is written to the repository, which
            // sends it back through dateSubject.
            addDisposable(clickPreviousDateSubject
                    .withLatestFrom(dateSubject, (r, d) -> d)
                    .map(d -> d.minusDays(1).withTimeAtStartOfDay())
                    .subscribe(d -> application()
                            .repository()
                            .input
                            .date(d)));

            // Same as the previous-day step but one day forward. For example, 15 March 14:30
            // becomes 16 March 00:00.
            addDisposable(clickNextDateSubject
                    .withLatestFrom(dateSubject, (r, d) -> d)
                    .map(d -> d.plusDays(1).withTimeAtStartOfDay())
                    .subscribe(d -> application()
                            .repository()
                            .input
                            .date(d)));

            // Dates from the picker go to the repository unchanged, without snapping to midnight.
            addDisposable(changeDateSubject
                    .subscribe(d -> application()
                            .repository()
                            .input
                            .date(d)));

            // Rebuilds the whole drawer list on every user emission, so sign-in state and quiz
            // state are reflected as soon as the user record changes.
            userObservable.map(u -> {
                        final String quizCode = u.realmGet$quizCode();
                        // The user has a quiz code, no quiz score, and has never been prompted
                        // about levels. This value is passed as the last flag of the quiz entry.
                        final boolean showQuizLevelsBadge = quizCode != null
                                && u.realmGet$quizScore() == null
                                && application.preferences().quizLevelsPromptedAt() == null;

                        // The first argument of each entry is the index that clickMenu switches
                        // on. Entries are shown in the order they are added.
                        List<MenuData> menuTypes = new ArrayList<>();
                        menuTypes.add(new MenuData(0, R.drawable.ic_favorite_tips, "Favorite Tips",
                                false, false, false, false));
                        menuTypes.add(new MenuData(1, R.drawable.ic_notifications, "Notifications",
                                false, false, false, false));
                        // Divider and header rows also carry index 2 and icon 0. The index-2
                        // branch of clickMenu sends the quiz menu click.
                        menuTypes.add(new MenuData(2, 0, null,
                                false, true, false, false));
                        menuTypes.add(new MenuData(2, 0, "MORE FROM MY PLATE",
                                false, false, true, false));
                        // The quiz entry's first boolean is true when the user has no quiz code
                        // yet.
                        menuTypes.add(new MenuData(2, R.drawable.ic_quiz_check, "MyPlate Quiz",
                                u.realmGet$quizCode() == null, false, false, showQuizLevelsBadge));

                        menuTypes.add(new MenuData(6, R.drawable.ic_myplate_plan, "MyPlate Plan",
                                false, false, false, false));

                        menuTypes.add(new MenuData(2, 0, null,
                                false, true, false, false));
                        menuTypes.add(new MenuData(3, R.drawable.ic_settings, "Settings",
                                false, false, false, false));
                        // Manage Account (index 4) and Log out (index 5) appear only for signed-in
                        // users, that is, users with a sub.
                        if (u.realmGet$sub() != null) {
                            menuTypes.add(new MenuData(4, R.drawable.ic_manage_account, "Manage Account",
                                    false, false, false, false));
                            menuTypes.add(new MenuData(5, R.drawable.ic_logout, "Log out",
                                    false, false, false, false));
                        }

                        return menuTypes;
                    })
                    .subscribe(menuSubject);

            // Relays the repository's MyPlate click events to the view unchanged.
            application()
                    .repository()
                    .output
                    .myPlateClicked()
                    .subscribe(clickMyPlateSubject);

            // a deep-linked quiz code opens the quiz code screen, otherwise check the birthday
            addDisposable(Observable.combineLatest(onResumeSubject,
                            application.repository().deepLinkQuizCode(),
                            (r, c) -> c)
                    .subscribe(c -> {
                        // Runs on every resume, using the latest deep-link code. The repository's
                        // deep-link stream must have emitted at least once before the first resume
                        // produces anything.
                        Timber.d("checking deep link code: %s", c);
                        // Only a non-null code of exactly six characters counts as a quiz code.
                        // Anything else, including null, goes on to the birthday check, which
                        // starts the rest of the prompt chain.
                        if (c.value != null && c.value.length() == 6) {
                            startQuizCodeActivitySubject.onNext(true);
                        } else {
                            checkBirthdaySubject.onNext(true);
                        }
                    }));

            // Decides whether the birthday popup is due. The window comes from four store
            // settings, each with a fallback, and the popup is shown at most once per calendar
            // year.
            addDisposable(checkBirthdaySubject
                    .map(r -> {
                        final DateTime today = new DateTime();
                        final DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");

                        DateTime birthday = null;
                        DateTime birthdayEnd = null;
                        // parse birthday settings here
                        Setting birthdayStartMonthSetting = store().setting("birthday_start_month");
                        // A missing setting falls back to the defaults, which give a window from
                        // June 2 to June 30. A setting that is present but not numeric makes
                        // parseInt throw inside this map.
                        String birthdayStartMonth = birthdayStartMonthSetting != null
                                ? birthdayStartMonthSetting.realmGet$value()
                                : "6";
                        // Pads to two digits so the string matches the yyyy-MM-dd pattern. For
                        // example, "6" becomes "06".
                        birthdayStartMonth = String.format(Locale.getDefault(), "%02d",
                                Integer.parseInt(birthdayStartMonth));

                        Setting birthdayStartDaySetting = store().setting("birthday_start_day");
                        String birthdayStartDay = birthdayStartDaySetting != null
                                ? birthdayStartDaySetting.realmGet$value()
                                : "2";
                        birthdayStartDay = String.format(Locale.getDefault(), "%02d",
                                Integer.parseInt(birthdayStartDay));

                        Setting birthdayEndMonthSetting = store().setting("birthday_end_month");
                        String birthdayEndMonth = birthdayEndMonthSetting != null
                                ? birthdayEndMonthSetting.realmGet$value()
                                : "6";
                        birthdayEndMonth = String.format(Locale.getDefault(), "%02d",
                                Integer.parseInt(birthdayEndMonth));

                        Setting birthdayEndDaySetting = store().setting("birthday_end_day");
                        String birthdayEndDay = birthdayEndDaySetting != null
                                ? birthdayEndDaySetting.realmGet$value()
                                : "30";
                        birthdayEndDay = String.format(Locale.getDefault(), "%02d",
                                Integer.parseInt(birthdayEndDay));

                        // The window is always placed in the current year, so a window that would
                        // cross New Year has its end before its start.
                        final String year = "" + LocalDate.now().getYear();
                        final String birthdayString = year + "-" + birthdayStartMonth + "-" + birthdayStartDay;
                        final String birthdayEndString = year + "-" + birthdayEndMonth + "-" + birthdayEndDay;
                        birthday = DateTime.parse(birthdayString, format).withTimeAtStartOfDay();
                        // The end is exclusive: one day is added to the end day. With the defaults
                        // the window is 2 June 00:00 up to, but not including, 1 July 00:00.
                        birthdayEnd = DateTime.parse(birthdayEndString, format).plusDays(1).withTimeAtStartOfDay();

                        // Holds the time the popup was last shown, or null if it was never shown.
                        // Only its year is compared.
                        DateTime showNineyear = application.preferences().wasShownNineYearBirthdayAt();

                        Timber.d("------ birthday: %s", showNineyear);
                        Timber.d("------ birthday date: %s", birthday);
                        Timber.d("------ birthday end date: %s", birthdayEnd);

                        // The window includes the start instant and excludes the end. The check
                        // fails if the popup was already shown this year. For example, if today is
                        // 10 June and the popup was last shown last year, the result is true.
                        return (today.isAfter(birthday) || today.isEqual(birthday))
                                && today.isBefore(birthdayEnd)
                                && !(showNineyear != null &&
                                showNineyear.getYear() == today.getYear())
                                ;
                    })
                    .subscribe(should -> {
                        Timber.d("show birthday");
                        // Emits false as well as true. A false value is what moves the chain on to
                        // the registration check.
                        showBirthdaySubject.onNext(should);
                    }));

            // Local flag recording that the birthday popup was shown during this view model's
            // lifetime. Only the code below sets it, and only ever to true, so later registration
            // and quiz checks stay blocked afterwards.
            final BehaviorSubject<Boolean> showingBirthdaySubject =
                    BehaviorSubject.createDefault(false);

            // Records the display in the flag and in preferences. The preference is what stops the
            // popup from reappearing later in the same year.
            addDisposable(showBirthdaySubject
                    .filter(should -> should)
                    .subscribe(s -> {
                        showingBirthdaySubject.onNext(true);
                        application.preferences().setShownNineYearBirthday(DateTime.now());
                    }));

            // The chain continues to the registration prompt only when the popup is neither being
            // shown now nor already showing.
            addDisposable(showBirthdaySubject
                    .withLatestFrom(showingBirthdaySubject, (show, showing) -> {
                        Timber.d("show birthday: %s, is showing birthday: %s", show, showing);
                        return show || showing;
                    })
                    .filter(show -> !show)
                    .subscribe(skip -> {
                        Timber.d("check registration");
                        checkRegistrationPromptSubject.onNext(true);
                    }));

            // see if we should show a registration prompt
            addDisposable(Observable.combineLatest(checkRegistrationPromptSubject,
                            distinctUserObservable,
                            (r, user) -> {
                                // combineLatest waits until both a check request and a user have
                                // arrived. After one request, it runs again whenever the user id
                                // changes.
                                Timber.d("check reg");
                                return user;
                            })
                    .withLatestFrom(showingBirthdaySubject, (user, showing) -> {
                        // A birthday popup shown in this session blocks the registration prompt
                        // and also ends the chain here: the false result goes on to the quiz
                        // check, which returns false for the same reason, so the challenge checks
                        // come next.
                        if (showing) {
                            return false;
                        }

                        // check criteria before prompting registration
                        // is user logged in?
                        if (!user.isValid()) {
                            return false;
                        }
                        // Only signed-in users, those with a sub, are considered.
                        if (user.realmGet$sub() == null) {
                            return false;
                        }

                        // does user have a selection?
                        if (store().activeSelections(user.realmGet$id()).isEmpty()) {
                            return false;
                        }

                        // is the registration reminder disabled?
                        if (application().preferences().isRegistrationReminderDisabled()) {
                            return false;
                        }

                        // check time between last prompts
                        final LocalDate today = new LocalDate();
                        final DateTime lastPrompt = application().preferences().registrationPromptedAt();
                        // On the first check the current time is stored and the prompt is skipped,
                        // so the earliest possible prompt falls in a later week.
                        if (lastPrompt == null) {
                            application().preferences().registrationPromptedAt(new DateTime());
                            // don't immediately show the prompt
                            return false;
                        }
                        // Finds the Monday that starts the current week. For example, on Wednesday
                        // (day 3), diff is 4, adding 5 days gives next Monday, and subtracting a
                        // week gives this Monday. On Sunday (day 7), adding 1 day and subtracting
                        // a week gives the Monday six days earlier.
                        final int day = today.getDayOfWeek();
                        // end of the week is Sunday
                        final int endOfWeek = DateTimeConstants.SUNDAY; // 7
                        final int diff = endOfWeek - day;
                        final LocalDate endOfWeekDate = today.plusDays(diff + 1);
                        final LocalDate endOfLastWeek = endOfWeekDate.minusWeeks(1);

                        // True when the last prompt came before midnight at the start of this
                        // week's Monday. This allows at most one prompt per Monday-to-Sunday week.
                        return endOfLastWeek.toDateTimeAtStartOfDay()
                                .withTime(0, 0, 0, 0)
                                .isAfter(lastPrompt);
                    })
                    .subscribe(prompt -> {
                        // Showing the prompt updates the timestamp and stops the chain. When there
                        // is no prompt, the chain goes on to the quiz check.
                        if (prompt) {
                            application().preferences().registrationPromptedAt(new DateTime());
                            showRegistrationPromptSubject.onNext(true);
                        } else {
                            checkQuizSubject.onNext(true);
                        }
                    }));

            // Looks for a quiz challenge that has already started. The quiz prompt is then allowed
            // at most once a week, unless the user has turned the quiz reminder off.
            addDisposable(checkQuizSubject
                    .withLatestFrom(showingBirthdaySubject, (r, showing) -> {
                        Timber.d("check quiz");
                        if (showing) {
                            return false;
                        }

                        // With no quiz challenge in the store, the chain goes straight to the
                        // challenge checks.
                        Challenge quizChallenge = store().quizChallenge();
                        if (quizChallenge == null) {
                            return false;
                        }
                        // has the challenge started?
                        LocalDateTime quizStartDate = quizChallenge.activeAt();
                        if (quizStartDate == null) {
                            return false;
                        }
                        // A quiz challenge whose active time is still in the future does not
                        // prompt yet.
                        if (quizStartDate.toDateTime().isAfter(new DateTime())) {
                            return false;
                        }

                        // is the quiz reminder disabled?
                        if (application.preferences().isQuizReminderDisabled()) {
                            Timber.d("quiz reminder is disabled");
                            return false;
                        }

                        DateTime today = new DateTime();
                        DateTime quizPrompted = application.preferences().quizPromptedAt();
                        // The first eligible check prompts at once, unlike the registration
                        // prompt, which waits for a later week.
                        if (quizPrompted == null) {
                            application.preferences().quizPromptedAt(today);
                            return true;
                        }

                        // Strictly more than one week since the last prompt. For example, a prompt
                        // on 1 May at 09:00 allows the next one after 8 May at 09:00.
                        return application.preferences().quizPromptedAt()
                                .plusWeeks(1)
                                .isBefore(today);
                    })
                    .subscribe(should -> {
                        // The timestamp is written again here, which also covers the first-time
                        // branch above.
                        if (should) {
                            // prompt for quiz
                            application.preferences().quizPromptedAt(new DateTime());
                            showQuizPromptSubject.onNext(true);
                        } else {
                            checkChallengesSubject.onNext(true);
                        }
                    }));

            // zip pairs the nth check call with the nth delayed badge. A check with no badge
            // waits, and badges wait in a buffer until a check arrives.
            addDisposable(Observable.zip(checkQuizBadgeSubject,
                            application.repository().delayedEarnBadge(),
                            (r, b) -> b)
                    .subscribe(b -> {
                        Timber.d("process earned quiz badge");
                        application.repository().processEarnedBadge(b);
                    }));

            // Finds the first active challenge that asks for a start popup. Challenges of type
            // "undefined" and those that can start at any time are skipped. The combine also runs
            // again when the user id changes.
            Observable.combineLatest(checkChallengesSubject,
                            distinctUserObservable,
                            (r, user) -> {
                                Timber.d("checking for new challenges");

                                List<Challenge> activeChallenges = store().activeChallenges();
                                Timber.d("we have %s active challenges", activeChallenges.size());
                                for (Challenge c : activeChallenges) {
                                    Timber.d("checking challenge: %s", c.realmGet$id());

                                    String challengeType = c.realmGet$challengeType();
                                    // These challenge kinds never get an automatic start popup.
                                    if (challengeType.equals("undefined")
                                            || c.realmGet$startAnytime()) {
                                        continue;
                                    }

                                    // This depends only on the user, so every challenge gets the
                                    // same answer. A user with no active selections gets no start
                                    // popups at all.
                                    boolean hasSelections = !store()
                                            .activeSelections(user.realmGet$id())
                                            .isEmpty();

                                    ChallengeProgress progress =
                                            store().challengeProgress(user.realmGet$id(),
                                                    c.realmGet$id());
                                    // A challenge that already has progress for this user has been
                                    // joined, so no popup is needed.
                                    if (progress != null || !hasSelections) {
                                        // challenge already in progress or tips have not started yet
                                        continue;
                                    }

                                    Timber.d("no progress yet, show start popup");

                                    // doesn't have progress, time to join the challenge
                                    ChallengeProgress starting = store().alertChallengeStart(user, c);
                                    Badge badge = store().badge(c.realmGet$badgeId());
                                    boolean didEarn = store().hasEarned(user.realmGet$id(), badge);
                                    // Returns on the first match, so each check shows at most one
                                    // start popup, chosen by the order of activeChallenges.
                                    return new ProgressWrapper(starting, c, 0, 0, badge, didEarn);
                                }
                                // Placeholder result with no challenge. The filter below removes
                                // it, so "nothing to show" produces no emission.
                                return new ProgressWrapper(null, null, 0, 0, null, false);
                            })
                    .filter(pair -> pair.challenge != null)
                    .map(pair -> pair.challenge)
                    .subscribe(showStartChallengeSubject);

            // Finds the first past challenge whose progress exists but has not yet had its end
            // alert, and shows at most one end popup per check.
            Observable.combineLatest(checkChallengesSubject, distinctUserObservable, (r, user) -> user)
                    .filter(u -> u.isValid())
                    .map(user -> {
                        List<Challenge> pastChallenges = store().pastChallenges();
                        for (Challenge c : pastChallenges) {
                            String challengeType = c.realmGet$challengeType();
                            if (challengeType.equals("undefined")
                                    || c.realmGet$startAnytime()) {
                                continue;
                            }
                            // check the progress
                            ChallengeProgress progress =
                                    store().challengeProgress(user.realmGet$id(), c.realmGet$id());
                            // Progress is required: a past challenge the user never joined gets no
                            // end popup.
                            if (progress != null && !progress.realmGet$didAlertEnd()) {
                                // haven't shown the end popup yet
                                ChallengeProgress ending = store().alertChallengeEnd(user, c);
                                Badge badge = store().badge(c.realmGet$badgeId());
                                boolean didEarn = store().hasEarned(user.realmGet$id(), badge);
                                return new ProgressWrapper(ending, c, 0, 0, badge, didEarn);
                            }
                        }
                        return new ProgressWrapper(null, null, 0, 0, null, false);
                    })
                    .filter(pair -> pair.challenge != null)
                    .map(pair -> pair.challenge)
                    .subscribe(showEndChallengeSubject);

            // Counts active challenges the user is not enrolled in. For example, three active
            // challenges with enrollment in one gives 2.
            Observable.combineLatest(checkChallengesSubject, distinctUserObservable, (r, user) -> {
                        int count = 0;
                        List<Challenge> activeChallenges = store().activeChallenges();
                        for (Challenge c : activeChallenges) {
                            boolean didEnroll = store().isEnrolled(user.realmGet$id(), c.realmGet$id());
                            if (!didEnroll) {
                                count += 1;
                            }
                        }
                        return count;
                    })
                    .subscribe(challengesBadgeSubject);

            // Carries the id of each logout sync. The completion and error handlers below act only
            // on results for the latest id.
            PublishSubject<String> syncSubject = PublishSubject.create();

            addDisposable(confirmLogoutSubject
                    .subscribe(skip -> {
                        Timber.d("sync from logout");
                        // A random id per confirmation, so sync results started elsewhere are not
                        // mistaken for the logout sync.
                        syncSubject.onNext(UUID.randomUUID().toString());
                    }));

            addDisposable(syncSubject.subscribe(c -> {
                // sync
                application.syncManager().sync(c, false);
            }));

            // Pairs each finished sync with the latest logout id and keeps it only when they are
            // equal. Syncs that finish before any logout are dropped by withLatestFrom.
            addDisposable(application.syncManager()
                    .syncComplete()
                    .withLatestFrom(syncSubject, Pair::new)
                    .filter(pair -> pair.first.equals(pair.second))
                    .subscribe(pair -> {
                        // user is signed out now
                        application.repository().input.userId(null);

                        // Clears the stored access token, its expiry and the refresh token after
                        // the user id has been cleared in the repository.
                        application.preferences().setAccessToken(null);
                        application.preferences().setTokenExpiresAt(null);
                        application.preferences().setRefreshToken(null);

                        application.notifications().scheduleNotifications();

                        // Replaces the shared auth state with a fresh empty AuthState, so the next
                        // sign-in starts from scratch.
                        AuthState authState = new AuthState();
                        AuthStateManager.getInstance(application)
                                .replace(authState);

                        signedOutSubject.onNext(true);
                    }));
            // The error path does exactly the same sign-out as the success path, so logout goes
            // through even if the final sync fails.
            addDisposable(application.syncManager()
                    .syncError()
                    .withLatestFrom(syncSubject, Pair::new)
                    .filter(pair -> pair.first.equals(pair.second))
                    .subscribe(pair -> {
                        // still sign out
                        Timber.e("could not sync, sign out anyway");
                        // user is signed out now
                        application.repository().input.userId(null);

                        application.preferences().setAccessToken(null);
                        application.preferences().setTokenExpiresAt(null);
                        application.preferences().setRefreshToken(null);

                        application.notifications().scheduleNotifications();

                        AuthState authState = new AuthState();
                        AuthStateManager.getInstance(application)
                                .replace(authState);

                        signedOutSubject.onNext(true);
                    }));

            // Queue of earned badges waiting to be shown. The head is the badge on screen. The
            // consumed flag marks a state whose head should not be re-sent to the view.
            BehaviorSubject<ConsumedEarnings> earningsSubject =
                    BehaviorSubject.createDefault(new ConsumedEarnings(new ArrayList<>(), false));
            PublishSubject<Badge> earnedBadgeSubject = PublishSubject.create();

            // Adds a badge from the repository to the queue, but only while the view is active;
            // badges earned while paused are dropped.
            Observable<ConsumedEarnings> earnedOber = application().repository()
                    .output
                    .didEarnBadge()
                    .withLatestFrom(isActiveSubject, Pair::new)
                    .filter(pair -> {
                        Timber.d("did earn badge, isActive=%s", pair.second);
                        return pair.second;
                    })
                    .map(pair -> pair.first)
                    .withLatestFrom(earningsSubject, (b, earnings) -> {
                        Timber.d("---------- repo did earn badge: %s", b.realmGet$id());
                        List<Badge> badges = new ArrayList<>(earnings.earnings);
                        badges.add(b);
                        // A badge added to an empty queue is marked not consumed, so it is shown
                        // at once. A badge added behind others is marked consumed and waits. For
                        // example, earning A gives ([A], false) and A is shown; earning B gives
                        // ([A,B], true) and B waits.
                        return new ConsumedEarnings(badges, !earnings.earnings.isEmpty());
                    });

            addDisposable(earnedOber
                    .subscribe(c -> {
                        earningsSubject.onNext(c);
                    }));

            // Sends the head badge only for states that are not consumed and not empty. In
            // practice this is a badge that arrived when the queue was empty.
            addDisposable(earningsSubject
                    .filter(s -> s.consumed == false
                            && !s.earnings.isEmpty())
                    .map(earnings -> earnings.earnings.get(0))
                    .subscribe(badge -> {
                        Timber.d("EARNINGS == 1, DID EARN BADGE: %s", badge.realmGet$id());
                        earnedBadgeSubject.onNext(badge);
                    }));

            // Drops the head, which is the badge just closed, and picks the next one. For example,
            // [A,B] becomes [B] with B next; [B] becomes [] with nothing next; an empty queue
            // stays empty.
            addDisposable(consumeBadgeSubject
                    .withLatestFrom(earningsSubject, (r, earnings) -> {
                        Timber.d("CONSUME BADGE: %s", earnings.earnings.size());
                        List<Badge> badges = new ArrayList<>(earnings.earnings);
                        if (!badges.isEmpty()) {
                            Timber.d("shift earnings");
                            badges.remove(0);
                        }
                        Badge _badge = null;
                        if (!badges.isEmpty()) {
                            _badge = badges.get(0);
                            Timber.d("found another badge: %s", _badge.realmGet$id());
                        } else {
                            Timber.d("no more badges");
                        }
                        return new BadgeEarning(_badge, badges);
                    })
                    .subscribe(badges -> {
                        // consume it by default
                        earningsSubject.onNext(new ConsumedEarnings(badges.earnings, true));
                        Timber.d("refresh earnings: %s", badges.earnings.size());
                        // The remaining list was stored as consumed, so the filter above ignores
                        // it and B is shown only through this direct emit. This prevents it from
                        // being shown twice.
                        if (badges.badge != null) {
                            Timber.d("SHOW EARN BADGE: %s", badges.badge.realmGet$id());
                            earnedBadgeSubject.onNext(badges.badge);
                        }
                    }));

            // Moves badge-screen requests onto the main thread, because earnings can arrive from
            // other threads.
            addDisposable(earnedBadgeSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(badge -> {
                        Timber.d("TELL ACTIVITY TO SHOW: %s", badge.realmGet$id());
                        startEarnBadgeActivitySubject.onNext(badge);
                    }));

            // Looks up both the badge and its challenge by id. The challenge type decides where
            // the view goes next.
            addDisposable(dismissEarnBadgeSubject
                    .subscribe(badgeId -> {
                        Badge badge = store().badge(badgeId);
                        Challenge challenge = store().challengeFromBadge(badgeId);
                        if (challenge != null && challenge.realmGet$challengeType().equals("quiz")) {
                            startQuizSetGoalsActivitySubject.onNext(true);
                        } else {
                            earnBadgeDismissedSubject.onNext(badge);
                        }
                    }));

            // Uses the latest user. A click made before any user has loaded is dropped.
            addDisposable(clickQuizMenuSubject
                    .withLatestFrom(userObservable, (r, u) -> u)
                    .subscribe(u -> {
                        String quizCode = u.realmGet$quizCode();
                        if (quizCode != null) {
                            startQuizSetGoalsActivitySubject.onNext(true);
                        } else {
                            startQuizCodeActivitySubject.onNext(true);
                        }
                    }));

            // Builds the birthday share object. The image URL comes from a store setting, and it
            // is used only if the setting is loaded and valid.
            addDisposable(shareBirthdaySubject
                    .map(s -> {
                        Timber.d("should be sharing birthday");
                        Setting imageSetting = store().setting("birthday_image_url");
                        if (imageSetting != null && imageSetting.isLoaded() && imageSetting.isValid()) {
                            return new OptionalString(imageSetting.realmGet$value());
                        }
                        return new OptionalString(null);
                    })
                    .subscribe(share -> {
                        Timber.d("share birthday url: %s", share.value);

                        BranchUniversalObject contentObject = new BranchUniversalObject()
                                .setCanonicalIdentifier("birthday/" + UUID.randomUUID().toString())
                                .setTitle("Happy Birthday to MyPlate!")
                                .setContentDescription("Help celebrate MyPlate's Birthday by joining the challenge this month!")
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        // When the birthday_enabled setting is absent, the feature counts as
                        // enabled. Any value other than "1" disables the image.
                        String enabled = "1";
                        Setting birthdaySetting = store().setting("birthday_enabled");
                        if (birthdaySetting != null) {
                            enabled = birthdaySetting.realmGet$value();
                        }
                        boolean isEnabled = enabled.equals("1");

                        // The image is attached only when there is both a URL and the feature is
                        // enabled. The share object is emitted either way, without an image when
                        // these conditions fail.
                        if (share.value != null && isEnabled) {
                            contentObject.setContentImageUrl(share.value);
                        }

                        birthdayDeepLinkSubject.onNext(contentObject);
                    }));

            // Uses the same test as the quiz menu entry's last flag, but publishes it as its own
            // stream.
            userObservable
                    .map(u -> {
                        return u.realmGet$quizCode() != null
                                && u.realmGet$quizScore() == null
                                && application.preferences().quizLevelsPromptedAt() == null;
                    })
                    .subscribe(showLevelsBadgeSubject);

            // Inverts the repository flag, so the tooltip is wanted until progress has been
            // visited.
            application.repository().output.progressVisited()
                    .map(visited -> !visited)
                    .subscribe(showProgressNewTooltipSubject);

            // onResume sends true and onPause sends false into the same subject, giving one
            // active/inactive state.
            onResumeSubject
                    .subscribe(isActiveSubject);
            onPauseSubject
                    .subscribe(isActiveSubject);

            // Each time the view becomes active, and each time the user emits while it is active,
            // an onboarded user triggers the repository's anniversary check.
            addDisposable(Observable.combineLatest(isActiveSubject,
                            userObservable, (active, user) -> {
                                if (!active) {
                                    return false;
                                }

                                // are we onboarded?
                                boolean isOnboarded = application
                                        .preferences()
                                        .isOnboarded();
                                return isOnboarded;
                            })
                    .filter(e -> e)
                    .subscribe(e -> {
                        application.repository().checkAnniversary();
                    }));
        }


        // Methods for the Input interface
        public void clickTab(MenuItem item) {
            clickTabSubject.onNext(item);
        }

        @Override
        public Observable<MenuItem> tab() {
            return clickTabSubject;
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

        /**
         * Picker results go through changeDateSubject to the repository unchanged.
         */
        public void date(DateTime date) {
            changeDateSubject.onNext(date);
        }

        @Override
        public void clickMenu(MenuData item) {
            // The menu index decides the action. Index 2 covers the quiz entry and the rows that
            // share its index, and sends the quiz menu click without logging. Index 6 opens the
            // plan screen without logging. Unknown indexes do nothing.
            switch (item.index) {
                case 0:
                    application().tracking().log("click_menu_favorites");
                    startFavoriteTipsActivitySubject.onNext(true);
                    break;
                case 1:
                    application().tracking().log("click_menu_notifications");
                    startNotificationsActivitySubject.onNext(true);
                    break;
                case 2:
                    // click quiz code
                    clickQuizMenuSubject.onNext(true);
                    break;
                case 3:
                    application().tracking().log("click_menu_settings");
                    startSettingsActivitySubject.onNext(true);
                    break;
                case 4:
                    application().tracking().log("click_menu_manage_account");
                    manageAccountSubject.onNext(true);
                    break;
                case 5:
                    application().tracking().log("click_menu_logout");
                    logoutSubject.onNext(true);
                    break;
                case 6:
                    // myplate plan
                    startMyPlatePlanActivitySubject.onNext(true);
                    break;
            }
        }

        @Override
        public void clickLater(MenuData item) {
            // Any "later" click from the drawer opens quiz levels, whatever item it came from.
            showQuizLevelsSubject.onNext(true);
        }

        @Override
        public Observable<List<MenuData>> menu() {
            return menuSubject;
        }

        @Override
        public Observable<Boolean> startSettingsActivity() {
            return startSettingsActivitySubject;
        }

        @Override
        public Observable<Boolean> clickMyPlate() {
            return clickMyPlateSubject;
        }

        @Override
        public Observable<Boolean> startNotificationsActivity() {
            return startNotificationsActivitySubject;
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public void onPause() {
            // Sends false, not true, because this subject feeds the active flag directly.
            onPauseSubject.onNext(false);
        }

        @Override
        public Observable<Challenge> showStartChallenge() {
            return showStartChallengeSubject;
        }

        @Override
        public Observable<Challenge> showEndChallenge() {
            return showEndChallengeSubject;
        }

        @Override
        public Observable<Integer> challengesBadge() {
            return challengesBadgeSubject;
        }

        @Override
        public Observable<Boolean> showBirthday() {
            return showBirthdaySubject;
        }

        @Override
        public void checkChallenges() {
            checkChallengesSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> isSignedIn() {
            return isSignedInSubject;
        }

        @Override
        public Observable<String> userName() {
            return userNameSubject;
        }

        @Override
        public Observable<Boolean> manageAccount() {
            return manageAccountSubject;
        }

        @Override
        public Observable<Boolean> showLogoutPrompt() {
            return logoutSubject;
        }

        @Override
        public void confirmLogout() {
            confirmLogoutSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> signedOut() {
            return signedOutSubject;
        }

        @Override
        public Observable<DateTime> lastSyncedAt() {
            return lastSyncedAtSubject;
        }

        @Override
        public Observable<Boolean> startFavoriteTipsActivity() {
            return startFavoriteTipsActivitySubject;
        }

        @Override
        public void checkRegistrationPrompt() {
            checkRegistrationPromptSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> showRegistrationPrompt() {
            return showRegistrationPromptSubject;
        }

        @Override
        public Observable<Boolean> startQuizCodeActivity() {
            return startQuizCodeActivitySubject;
        }

        @Override
        public void checkQuiz() {
            checkQuizSubject.onNext(true);
        }

        @Override
        public void checkQuizBadge() {
            Timber.d("check quiz badge");
            checkQuizBadgeSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> showQuizPrompt() {
            return showQuizPromptSubject;
        }

        @Override
        public Observable<Boolean> showQuizLevels() {
            return showQuizLevelsSubject;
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
        public void dismissEarnBadge(String badgeId) {
            dismissEarnBadgeSubject.onNext(badgeId);
        }

        @Override
        public Observable<Badge> earnBadgeDismissed() {
            return earnBadgeDismissedSubject;
        }

        @Override
        public Observable<Boolean> startQuizSetGoalsActivity() {
            return startQuizSetGoalsActivitySubject;
        }

        @Override
        public Observable<Boolean> startMyPlatePlanActivity() {
            return startMyPlatePlanActivitySubject;
        }

        @Override
        public void shareBirthday() {
            shareBirthdaySubject.onNext(true);
        }

        @Override
        public Observable<BranchUniversalObject> birthdayDeepLink() {
            return birthdayDeepLinkSubject;
        }

        @Override
        public Observable<Boolean> showLevelsBadge() {
            return showLevelsBadgeSubject;
        }

        @Override
        public Observable<Boolean> showProgressNewTooltip() {
            return showProgressNewTooltipSubject;
        }

        // Properties
        public final Input input;
        /**
         * Both fields refer to this instance. They are set at the start of the constructor, before
         * any stream is wired.
         */
        public final Output output;
    }
}
