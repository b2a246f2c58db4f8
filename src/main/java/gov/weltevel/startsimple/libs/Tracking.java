/*
 * Sends named user actions to two analytics back ends at once: Firebase Analytics and the app's
 * Analytics tracker. The string constants are the event names and parameter keys that callers pass
 * in, so one name reaches both back ends unchanged. Each log call reports to Firebase first and
 * then to Analytics.with(context). When parameters are given, the Bundle entries are copied into a
 * Properties object for the second tracker. The only state is the context and the Firebase handle
 * fixed in the constructor.
 */
package gov.weltevel.startsimple.libs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import gov.weltevel.startsimple.analytics.Analytics;
import gov.weltevel.startsimple.analytics.Properties;

public class Tracking {

    /**
     * Stored as passed, not reduced to the application context, and handed to Analytics.with on
     * every log call. If an Activity is passed, this object holds a reference to it for as long as
     * the object lives.
     */
    final Context context;

    /**
     * Event names passed as the first argument of log. The same string goes to both Firebase and
     * Analytics, so renaming one makes both back ends record it as a different event from then on.
     * New names should keep the lowercase snake_case form used here.
     */
    public static final String receiveNotification = "receive_notification";
    public static final String disableNotifications = "disable_notifications";
    public static final String enableNotifications = "enable_notifications";
    public static final String clickWelcomeContinue = "click_welcome_continue";
    public static final String clickOnboardNext = "click_onboard_next";
    public static final String clickOnboardSkip = "click_onboard_skip";
    public static final String clickGoalsChoose = "click_goals_choose";
    public static final String clickLoginPopupCancel = "click_login_popup_cancel";
    public static final String clickLoginPopupContinue = "click_login_popup_continue";
    public static final String clickTabMyPlate = "click_tab_my_plate";
    public static final String clickTabGoals = "click_tab_goals";
    public static final String clickTabChallenges = "click_tab_challenges";
    public static final String clickTabMyProgress = "click_tab_my_progress";
    public static final String clickTabBadges = "click_tab_badges";
    public static final String clickPickPopupYes = "click_pick_popup_yes";
    public static final String clickEmptyFoodGroupPopupYes = "click_empty_food_group_popup_yes";
    public static final String clickEmptyFoodGroupPopupNo = "click_empty_food_group_popup_no";
    public static final String clickFoodGroupLeft = "click_food_group_left";
    public static final String clickFoodGroupDone = "click_food_group_done";
    public static final String clickFoodGroupEdit = "click_food_group_edit";
    public static final String clickFoodGroupRight = "click_food_group_right";
    public static final String clickSavedTipDismiss = "click_saved_tip_dismiss";
    public static final String clickSavedTipView = "click_saved_tip_view";
    public static final String clickQuizPopupGo = "click_quiz_popup_go";
    public static final String clickQuizPopupCode = "click_quiz_popup_code";
    public static final String clickQuizPopupClose = "click_quiz_popup_close";
    public static final String clickPlateFruits = "click_plate_fruits";
    public static final String clickPlateVegetables = "click_plate_vegetables";
    public static final String clickPlateGrains = "click_plate_grains";
    public static final String clickPlateDairy = "click_plate_dairy";
    public static final String clickPlateProteinFoods = "click_plate_protein_foods";
    public static final String clickMyPlateLink = "click_my_plate_link";
    public static final String clickFavoriteTipUnheart = "click_favorite_tip_unheart";
    public static final String clickFavoriteTipUnheartCancel = "click_favorite_tip_unheart_cancel";
    public static final String clickFavoriteTipUnheartConfirm = "click_favorite_tip_unheart_confirm";
    public static final String clickFavoriteFoodGroup = "click_favorite_food_group";
    public static final String swipeTip = "swipe_tip";
    public static final String clickTipLeft = "click_tip_left";
    public static final String clickTipRight = "click_tip_right";
    public static final String clickTipShare = "click_tip_share";
    public static final String clickTipMyPlate = "click_tip_my_plate";
    public static final String clickTipClose = "click_tip_close";
    public static final String clickTipHeart = "click_tip_heart";
    public static final String clickLoginReminderNo = "click_login_reminder_no";
    public static final String clickLoginReminderYes = "click_login_reminder_yes";
    public static final String clickQuizReminderNo = "click_quiz_reminder_no";
    public static final String clickQuizReminderYes = "click_quiz_reminder_yes";
    public static final String clickGoalLimitButton = "click_goal_limit_button";
    public static final String clickSetQuizGoals = "click_set_quiz_goals";
    public static final String clickCancelQuizGoals = "click_cancel_quiz_goals";
    public static final String clickGoalTip = "click_goal_tip";
    public static final String clickTipUnheart = "click_tip_unheart";
    public static final String clickGoalsTutorialButton = "click_goals_tutorial_button";
    public static final String clickMyPlateFoodGroup = "click_my_plate_food_group";
    public static final String clickChallengeEndOk = "click_challenge_end_ok";
    public static final String clickBadgeShare = "click_badge_share";
    public static final String clickChallengeInvite = "click_challenge_invite";
    public static final String clickChallengeGoals = "click_challenge_goals";
    public static final String clickChallengeClose = "click_challenge_close";
    public static final String clickChallengeNotAvailable = "click_challenge_not_available";
    public static final String clickChallengesCurrent = "click_challenges_current";
    public static final String clickChallengesPast = "click_challenges_past";
    public static final String clickChallengeJoinNow = "click_challenge_join_now";
    public static final String clickChallengeMaybeLater = "click_challenge_maybe_later";
    public static final String clickChallengeStartGoals = "click_challenge_start_goals";
    public static final String clickChallengeStartViewProgress = "click_challenge_start_view_progress";
    public static final String clickChallengePopupStartJoin = "click_challenge_popup_start_join";
    public static final String clickChallengePopupEndViewResults = "click_challenge_popup_end_view_results";
    public static final String clickChallengePopupEndGoals = "click_challenge_popup_end_goals";
    public static final String clickChallengeShareResults = "click_challenge_share_results";
    public static final String clickChallengeEndViewResults = "click_challenge_end_view_results";
    public static final String clickEarnBadgeClose = "click_earn_badge_close";
    public static final String clickEarnBadgeProgress = "click_earn_badge_progress";
    public static final String clickDatePickerToday = "click_date_picker_today";
    public static final String clickChallengeLeave = "click_challenge_leave";
    public static final String clickChallengePopupStartNotNow = "click_challenge_popup_start_not_now";
    public static final String clickTipRecipeLink = "click_tip_recipe_link";
    public static final String clickMenuRegisterLogin = "click_menu_register_login";
    public static final String clickMenuMyPlate = "click_menu_my_plate";
    public static final String clickMenuFavorites = "click_menu_favorites";
    public static final String clickMenuNotifications = "click_menu_notifications";
    public static final String clickMenuSettings = "click_menu_settings";
    public static final String clickMenuAbout = "click_menu_about";
    public static final String clickMenuHelp = "click_menu_help";
    public static final String clickMenuManageAccount = "click_menu_manage_account";
    public static final String clickMenuLogout = "click_menu_logout";
    public static final String clickEarnBadgeShare = "click_earn_badge_share";
    public static final String earnBadge = "earn_badge";
    public static final String joinChallenge = "join_challenge";
    public static final String leaveChallenge = "leave_challenge";
    public static final String completeChallenge = "complete_challenge";
    public static final String selectChallenge = "select_challenge";
    public static final String selectFoodGroup = "select_food_group";
    public static final String selectGoal = "select_goal";
    public static final String completeGoal = "complete_goal";
    public static final String completeQuiz = "complete_quiz";
    /**
     * Login outcome events: the field names spell eAuth, while the logged strings are all
     * lowercase eauth.
     */
    public static final String eAuthLoginFailure = "eauth_login_failure";
    public static final String eAuthLoginSuccess = "eauth_login_success";

    /**
     * Parameter keys for the Bundle given to log(event, bundle). Each key becomes a Firebase
     * parameter name and, through the copy loop, a Properties key with the same value. For
     * example, putString(goalName, ...) yields goal_name in both back ends.
     */
    public static final String code = "code";
    public static final String tipText = "tip_text";
    public static final String goal = "goal";
    public static final String foodGroup = "food_group";
    public static final String goalName = "goal_name";
    public static final String badge = "badge";
    public static final String challenge = "challenge";
    public static final String challengeTitle = "challenge_title";
    public static final String completeChallengeGoal = "complete_challenge_goal";
    public static final String tip = "tip";
    public static final String setFrom = "set_from";
    public static final String url = "url";
    public static final String notification = "notification";

    /**
     * Obtained from FirebaseAnalytics.getInstance, which returns the app-wide shared instance
     * rather than a new one per Tracking.
     */
    private final FirebaseAnalytics firebaseAnalytics;


    /**
     * Firebase is looked up with the application context, so the shared instance does not depend
     * on the caller's context. The passed context itself is still stored for Analytics.
     */
    public Tracking(Context context) {
        this.context = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }


    /**
     * Logs an event with no parameters. Firebase gets a new empty Bundle, and Analytics gets the
     * one-argument track call with no Properties at all.
     */
    public void log(String event) {
        Bundle bundle = new Bundle();
        this.firebaseAnalytics.logEvent(event, bundle);
        Analytics.with(context).track(event);
    }

    /**
     * Logs an event with parameters. The bundle must not be null, because its keySet is read right
     * after Firebase has already received it. An empty bundle yields an empty Properties object.
     */
    public void log(String event, Bundle bundle) {
        this.firebaseAnalytics.logEvent(event, bundle);
        Properties properties = new Properties();
        // Copies every entry untyped through Bundle.get, so each value keeps its runtime type, and
        // a nested Bundle is passed on as a Bundle object. For example, a bundle holding
        // goal_name="Fruits" gives Properties with that one key and value.
        for (String key : bundle.keySet()) {
            properties.putValue(key, bundle.get(key));
        }
        Analytics.with(context).track(event, properties);
    }
}
