package gov.weltevel.startsimple.ui.activities;

import gov.weltevel.startsimple.R;

/**
 * A newly available pop-up challenge: join it (OK, to the Challenges tab) or not now.
 */
public class StartPopupChallengeActivity extends StartChallengeActivity {

    @Override
    protected int layout() {
        return R.layout.activity_start_popup_challenge;
    }

    @Override
    protected String progressEvent() {
        return "click_challenge_popup_start_join";
    }

    @Override
    protected String dashboardEvent() {
        return "click_challenge_popup_start_not_now";
    }
}
