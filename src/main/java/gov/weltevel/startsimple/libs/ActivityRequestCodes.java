/*
 * Names nineteen distinct int request codes, 1 through 19, one for each kind of request, such as
 * badges, challenges, quizzes, birthday, account deletion and logout.
 */
package gov.weltevel.startsimple.libs;

public final class ActivityRequestCodes {
    public static final int FOOD_GROUPS_REQUEST = 1;
    public static final int EARN_BADGE_REQUEST = 2;
    public static final int EMPTY_POPUP_REQUEST = 3;
    public static final int TIP_REQUEST = 4;
    public static final int BADGE_REQUEST = 5;
    public static final int START_CHALLENGE_REQUEST = 6;
    public static final int END_CHALLENGE_REQUEST = 7;
    public static final int CONFIRM_LEAVE_CHALLENGE_REQUEST = 8;
    public static final int CHALLENGE_REQUEST = 9;
    public static final int BIRTHDAY_REQUEST = 10;
    public static final int QUIZ_PROMPT_REQUEST = 11;
    public static final int QUIZ_CODE_REQUEST = 12;
    public static final int QUIZ_SUCCESS_REQUEST = 13;
    public static final int QUIZ_SET_GOALS_REQUEST = 14;
    public static final int QUIZ_GOALS_SUCCESS_REQUEST = 15;
    public static final int QUIZ_LEVELS_REQUEST = 16;
    public static final int MY_PLATE_101_REQUEST = 17;
    public static final int DELETE_ACCOUNT_REQUEST = 18;
    /**
     * Any new code must take an unused value, because two names sharing a number could not be told
     * apart when a returned code is compared.
     */
    public static final int LOGOUT_REQUEST = 19;
}
